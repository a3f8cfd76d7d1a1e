package net.minecraft.client;

/** Stand-in for the host type Options, not the real one: the options the mod touches. */
public class Options {
    /** Pause when the window loses focus. */
    public boolean f_92126_ = true;
    /** Hide the GUI (overlays are not drawn). */
    public boolean f_92062_;
    /** The F3 debug screen is shown. */
    public boolean f_92063_;
    private final OptionInstance<Integer> fov = new OptionInstance<>();
    private final OptionInstance<Integer> guiScale = new OptionInstance<>();

    public OptionInstance<Integer> m_231837_() { return fov; }
    public OptionInstance<Integer> m_231928_() { return guiScale; }
}
