package net.minecraftforge.api.distmarker;

/** Stand-in for the host type Dist, not the real one: the physical side that runs. */
public enum Dist {
    CLIENT, DEDICATED_SERVER;

    /** The side this process was started as. */
    public static volatile Dist current = DEDICATED_SERVER;
}
