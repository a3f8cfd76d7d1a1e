/*
 * Mob spawning and despawning follow far fewer rules than in Minecraft. Each plains spawner gets a
 * group every second, with no mob cap or spawn weights, and only the 128-block despawn rule
 * applies.
 */
package net.minecraft.server.level;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Stand-in for the host type ServerLevel, not the real one: the overworld. Each tick advances the
 * day time, ticks the entities, spawns mobs naturally once a second near a random player from the
 * mods' forge:add_spawns biome modifiers that list minecraft:plains, and despawns far-away mobs.
 * The gamerule doDaylightCycle false stops the day time; doMobSpawning false stops natural spawning.
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private record Spawner(EntityType<?> type, int minCount, int maxCount) {}

    private final MinecraftServer server;
    private List<Spawner> spawners;
    private long ticks;
    /** Game rules set by the gamerule command; a rule never set is true. */
    private final Map<String, Boolean> gameRules = new HashMap<>();

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    public void setGameRule(String rule, boolean value) { gameRules.put(rule, value); }

    private boolean gameRule(String rule) { return gameRules.getOrDefault(rule, true); }

    @Override public ServerLevel m_6018_() { return this; }

    /**
     * Gives a default-constructed instance for any position, whereas Minecraft derives it from the
     * world difficulty, day time and the chunk's inhabited time.
     */
    public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(); }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<? extends T> m_143280_(EntityType<T> type, Predicate<? super T> p) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntities()) if (e.getType() == type && p.test((T) e)) out.add((T) e);
        return out;
    }

    /** Collects matching entities into out until it holds limit of them. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> void m_261178_(EntityType<T> type, Predicate<? super T> p, List<? super T> out, int limit) {
        for (Entity e : allEntities()) {
            if (out.size() >= limit) return;
            if (e.getType() == type && p.test((T) e)) out.add((T) e);
        }
    }

    public void tick() {
        if (gameRule("doDaylightCycle")) dayTime++;
        ticks++;
        if (ticks % 20 == 0 && gameRule("doMobSpawning")) spawnNaturally();
        for (Entity e : allEntities()) {
            if (e.m_213877_()) continue;
            e.m_8119_();
            if (e instanceof Mob m && !m.m_213877_()) checkDespawn(m);
        }
    }

    /** A mob that may despawn is discarded once no player is within 128 blocks. */
    private void checkDespawn(Mob m) {
        if (m.isPersistenceRequired()) return;
        Player p = m_45930_(m, -1.0);
        if (p == null) return;
        double d2 = m.m_20280_(p);
        // Minecraft also discards such mobs at random beyond 32 blocks after a while; that rule
        // does not apply here.
        if (d2 > 128 * 128 && m.m_6785_(d2)) m.m_146870_();
    }

    private void spawnNaturally() {
        List<Player> players = players();
        if (players.isEmpty()) return;
        for (Spawner s : spawners()) {
            Player p = players.get(f_46441_.m_188503_(players.size()));
            double angle = f_46441_.m_188500_() * Math.PI * 2;
            double dist = 24 + f_46441_.m_188500_() * 104;
            int cx = (int) Math.floor(p.m_20185_() + Math.cos(angle) * dist);
            int cz = (int) Math.floor(p.m_20189_() + Math.sin(angle) * dist);
            int n = s.minCount + f_46441_.m_188503_(Math.max(1, s.maxCount - s.minCount + 1));
            for (int i = 0; i < n; i++) {
                int x = cx + f_46441_.m_188503_(5) - 2;
                int z = cz + f_46441_.m_188503_(5) - 2;
                BlockPos pos = new BlockPos(x, m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
                if (!SpawnPlacements.checkSpawnRules(s.type, this, MobSpawnType.NATURAL, pos, f_46441_)) continue;
                if (!(s.type.m_20615_(this) instanceof Mob mob)) continue;
                mob.m_7678_(x + 0.5, pos.m_123342_(), z + 0.5, f_46441_.m_188501_() * 360F, 0);
                mob.m_6518_(this, m_6436_(pos), MobSpawnType.NATURAL, null, null);
                m_7967_(mob);
            }
        }
    }

    /** The spawners of every forge:add_spawns biome modifier of the mods whose biomes hold minecraft:plains. */
    private List<Spawner> spawners() {
        if (spawners != null) return spawners;
        spawners = new ArrayList<>();
        for (Path root : ModLoader.modRoots()) {
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> files = Files.walk(data)) {
                for (Path f : (Iterable<Path>) files.filter(f -> f.getParent().endsWith("forge/biome_modifier")
                        && f.toString().endsWith(".json"))::iterator) {
                    try (Reader r = Files.newBufferedReader(f)) {
                        readModifier(JsonParser.parseReader(r).getAsJsonObject());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return spawners;
    }

    private void readModifier(JsonObject o) {
        if (!o.get("type").getAsString().equals("forge:add_spawns")) return;
        JsonElement biomes = o.get("biomes");
        List<String> ids = new ArrayList<>();
        if (biomes.isJsonArray()) biomes.getAsJsonArray().forEach(b -> ids.add(b.getAsString()));
        else ids.add(biomes.getAsString());
        // Only a literal minecraft:plains id matches; biome tags such as #minecraft:is_overworld,
        // which Forge accepts, are ignored here.
        if (!ids.contains("minecraft:plains")) return;
        JsonElement sp = o.get("spawners");
        for (JsonElement e : sp.isJsonArray() ? sp.getAsJsonArray() : List.of(sp)) {
            JsonObject s = e.getAsJsonObject();
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(s.get("type").getAsString()));
            if (type != null) {
                spawners.add(new Spawner(type, s.get("minCount").getAsInt(), s.get("maxCount").getAsInt()));
            }
        }
    }
}
