package net.minecraft.core;

/** Stand-in for the host type Direction, not the real one: the six block faces. */
public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final Vec3i normal;

    Direction(int x, int y, int z) {
        this.normal = new Vec3i(x, y, z);
    }

    public Vec3i m_122436_() { return normal; }

    /** The face a ray enters through when it steps along an axis (0 = x, 1 = y, 2 = z) in that sign. */
    public static Direction entered(int axis, int step) {
        return switch (axis) {
            case 0 -> step > 0 ? WEST : EAST;
            case 1 -> step > 0 ? DOWN : UP;
            default -> step > 0 ? NORTH : SOUTH;
        };
    }
}
