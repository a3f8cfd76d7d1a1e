package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * Stand-in for the host type Level, not the real one: one flat plains world. Every block at
 * y &lt;= 63 is solid (grass at 63, dirt below), air above, plus the blocks that commands set; every
 * block but air is a solid full cube. Entities live in a list with their ids.
 */
public abstract class Level {
    public static final int GROUND = 63;
    public static final int MIN_Y = -64;

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.create();
    /** Placed blocks by packed position; shared by a client level with its server level. */
    protected final Map<Long, Block> placed;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final WorldBorder border = new WorldBorder();
    private int topPlaced = GROUND;
    protected long dayTime = 1000;

    protected Level(boolean clientSide, Map<Long, Block> placed) {
        this.f_46443_ = clientSide;
        this.placed = placed;
    }

    protected Level(boolean clientSide) {
        this(clientSide, new HashMap<>());
    }

    public boolean m_5776_() { return f_46443_; }

    // ------------------------------------------------------------------ blocks

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | ((long) y & 0xFFF);
    }

    public Block blockAt(int x, int y, int z) {
        Block b = placed.get(key(x, y, z));
        if (b != null) return b;
        return y > GROUND || y < MIN_Y ? Blocks.AIR : y == GROUND ? Blocks.f_50440_ : Blocks.DIRT;
    }

    public boolean isSolid(int x, int y, int z) { return blockAt(x, y, z).solid(); }
    public boolean isSolid(BlockPos p) { return isSolid(p.m_123341_(), p.m_123342_(), p.m_123343_()); }

    public BlockState m_8055_(BlockPos p) {
        return blockAt(p.m_123341_(), p.m_123342_(), p.m_123343_()).defaultBlockState();
    }

    public void setBlock(BlockPos p, Block block) {
        placed.put(key(p.m_123341_(), p.m_123342_(), p.m_123343_()), block);
        if (block.solid()) topPlaced = Math.max(topPlaced, p.m_123342_());
    }

    /** One above the highest solid block of the column. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = Math.max(topPlaced(), GROUND); y >= MIN_Y; y--) {
            if (isSolid(x, y, z)) return y + 1;
        }
        return MIN_Y;
    }

    public int m_141937_() { return MIN_Y; }

    public int topPlaced() { return topPlaced; }

    public Map<Long, Block> placed() { return placed; }

    /** Steps the ray through the cells it crosses and stops at the first solid one. */
    public BlockHitResult m_45547_(ClipContext c) {
        Vec3 a = c.from;
        Vec3 d = c.to.m_82546_(a);
        double[] from = {a.f_82479_, a.f_82480_, a.f_82481_};
        double[] dir = {d.f_82479_, d.f_82480_, d.f_82481_};
        int[] cell = new int[3];
        int[] step = new int[3];
        double[] next = new double[3];
        double[] delta = new double[3];
        for (int i = 0; i < 3; i++) {
            cell[i] = (int) Math.floor(from[i]);
            step[i] = dir[i] > 0 ? 1 : dir[i] < 0 ? -1 : 0;
            delta[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dir[i]);
            next[i] = step[i] == 0 ? Double.POSITIVE_INFINITY
                    : (step[i] > 0 ? cell[i] + 1 - from[i] : from[i] - cell[i]) * delta[i];
        }
        while (true) {
            int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            double t = next[axis];
            if (t > 1) break;
            cell[axis] += step[axis];
            next[axis] += delta[axis];
            if (isSolid(cell[0], cell[1], cell[2])) {
                return new BlockHitResult(a.m_82549_(d.m_82490_(t)), Direction.entered(axis, step[axis]),
                        new BlockPos(cell[0], cell[1], cell[2]), false);
            }
        }
        return new BlockHitResult(c.to, Direction.UP, BlockPos.containing(c.to.f_82479_, c.to.f_82480_, c.to.f_82481_), true);
    }

    /** How far the box may move along an axis (0 x, 1 y, 2 z) before it touches a solid cell. */
    public double collide(AABB box, int axis, double d) {
        if (d == 0) return 0;
        double[] min = {box.f_82288_, box.f_82289_, box.f_82290_};
        double[] max = {box.f_82291_, box.f_82292_, box.f_82293_};
        double[] lo = min.clone();
        double[] hi = max.clone();
        if (d > 0) hi[axis] += d;
        else lo[axis] += d;
        double eps = 1e-7;
        for (int x = (int) Math.floor(lo[0]); x <= (int) Math.floor(hi[0] - eps); x++) {
            for (int y = (int) Math.floor(lo[1]); y <= (int) Math.floor(hi[1] - eps); y++) {
                for (int z = (int) Math.floor(lo[2]); z <= (int) Math.floor(hi[2] - eps); z++) {
                    if (!isSolid(x, y, z)) continue;
                    int c = axis == 0 ? x : axis == 1 ? y : z;
                    if (d > 0 && c >= max[axis] - eps) d = Math.min(d, c - max[axis]);
                    else if (d < 0 && c + 1 <= min[axis] + eps) d = Math.max(d, c + 1 - min[axis]);
                }
            }
        }
        return d;
    }

    // ------------------------------------------------------------------ light and time

    /** 15 under open sky, 0 in or under a solid block; there is no block light. */
    public int m_45517_(LightLayer layer, BlockPos p) {
        if (isSolid(p)) return 0;
        for (int y = p.m_123342_() + 1; y <= Math.max(topPlaced(), GROUND); y++) {
            if (isSolid(p.m_123341_(), y, p.m_123343_())) return 0;
        }
        return 15;
    }

    /** Sky light by day, at most 4 at night. */
    public int m_46803_(BlockPos p) {
        int sky = m_45517_(LightLayer.SKY, p);
        return m_46461_() ? sky : Math.min(sky, 4);
    }

    public boolean m_46461_() { return Math.floorMod(getDayTime(), 24000L) < 12000L; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { this.dayTime = time; }

    public WorldBorder m_6857_() { return border; }

    /** Sounds are accepted; the stand-in has no audio. */
    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    // ------------------------------------------------------------------ entities

    /** Adds the entity; the join event may cancel it. */
    public boolean m_7967_(Entity e) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, this))) return false;
        entities.put(e.m_19879_(), e);
        return true;
    }

    public void removeEntity(Entity e) {
        entities.remove(e.m_19879_(), e);
    }

    public Entity m_6815_(int id) { return entities.get(id); }

    /** A copy of the entity list, safe to change the level while walking it. */
    public List<Entity> allEntities() { return new ArrayList<>(entities.values()); }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> p) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e != except && e.m_20191_().intersects(box) && p.test(e)) out.add(e);
        }
        return out;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> p) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && e.m_20191_().intersects(box) && p.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> m_142425_(EntityType<T> type, AABB box, Predicate<? super T> p) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e.getType() == type && e.m_20191_().intersects(box) && p.test((T) e)) out.add((T) e);
        }
        return out;
    }

    /** The nearest living player; a negative range means no limit. */
    public Player m_45930_(Entity from, double range) {
        Player best = null;
        double bestD = range < 0 ? Double.MAX_VALUE : range * range;
        for (Entity e : entities.values()) {
            if (e instanceof Player p && p.m_6084_() && from.m_20280_(p) < bestD) {
                best = p;
                bestD = from.m_20280_(p);
            }
        }
        return best;
    }

    public List<Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p) out.add(p);
        return out;
    }
}
