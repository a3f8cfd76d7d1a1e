/*
 * Registers Brigadier trees for a small set of vanilla commands, all at permission level 2, and
 * applies them directly to the level. Unlike Minecraft, block positions are never checked against
 * the world's build height. Block states, NBT and most selector options are not parsed.
 */
package net.minecraft.server.commands;

import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.word;
import static net.minecraft.commands.Commands.m_82127_;
import static net.minecraft.commands.Commands.m_82129_;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Stand-in for the vanilla commands the mod's own code sends, not the real ones: summon, setblock,
 * fill, time set, kill with an {@code @e[type=...]} selector, give, and what the screenshot
 * director sends: gamemode spectator, three gamerules, weather clear and place feature (a plain
 * oak or birch tree). Absolute coordinates only.
 */
public final class VanillaCommands {
    private static final ArgumentType<Double> COORD = t -> {
        try {
            return Double.parseDouble(t);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected a number, found '" + t + "'");
        }
    };
    private static final ArgumentType<Integer> BLOCK_COORD = IntegerArgumentType.integer(-30_000_000, 30_000_000);

    private VanillaCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(m_82127_("summon").requires(s -> s.m_6761_(2))
                .then(m_82129_("entity", word())
                        .executes(c -> summon(c, c.getSource().m_81371_()))
                        .then(m_82129_("x", COORD).then(m_82129_("y", COORD).then(m_82129_("z", COORD)
                                .executes(c -> summon(c, new Vec3(c.getArgument("x", Double.class),
                                        c.getArgument("y", Double.class), c.getArgument("z", Double.class)))))))));
        d.register(m_82127_("setblock").requires(s -> s.m_6761_(2))
                .then(m_82129_("x", BLOCK_COORD).then(m_82129_("y", BLOCK_COORD).then(m_82129_("z", BLOCK_COORD)
                        .then(m_82129_("block", word()).executes(c -> {
                            BlockPos p = pos(c, "");
                            // Minecraft's setblock fails with an error when the position already
                            // holds that block; here it always reports a change.
                            c.getSource().m_81372_().setBlock(p, Blocks.byName(getString(c, "block")));
                            c.getSource().m_288197_(() -> Component.m_237113_("Changed the block at "
                                    + p.m_123341_() + ", " + p.m_123342_() + ", " + p.m_123343_()), true);
                            return 1;
                        }))))));
        d.register(m_82127_("fill").requires(s -> s.m_6761_(2))
                .then(m_82129_("x1", BLOCK_COORD).then(m_82129_("y1", BLOCK_COORD).then(m_82129_("z1", BLOCK_COORD)
                        .then(m_82129_("x2", BLOCK_COORD).then(m_82129_("y2", BLOCK_COORD).then(m_82129_("z2", BLOCK_COORD)
                                .then(m_82129_("block", word()).executes(c -> fill(c, false))
                                        .then(m_82127_("hollow").executes(c -> fill(c, true)))))))))));
        d.register(m_82127_("time").requires(s -> s.m_6761_(2))
                .then(m_82127_("set").then(m_82129_("time", IntegerArgumentType.integer(0, Integer.MAX_VALUE))
                        .executes(c -> {
                            int t = getInteger(c, "time");
                            for (ServerLevel l : c.getSource().m_81377_().m_129785_()) l.setDayTime(t);
                            c.getSource().m_288197_(() -> Component.m_237113_("Set the time to " + t), true);
                            // Returns the value that was set, whereas Minecraft returns the
                            // resulting time of day modulo 24000.
                            return t;
                        }))));
        d.register(m_82127_("kill").requires(s -> s.m_6761_(2))
                .then(m_82129_("targets", word()).executes(VanillaCommands::kill)));
        d.register(m_82127_("give").requires(s -> s.m_6761_(2))
                .then(m_82129_("target", word()).then(m_82129_("item", word())
                        .executes(c -> give(c, 1))
                        .then(m_82129_("count", IntegerArgumentType.integer(1, 6400))
                                .executes(c -> give(c, getInteger(c, "count")))))));
        d.register(m_82127_("gamemode").requires(s -> s.m_6761_(2))
                .then(m_82127_("spectator").executes(c -> {
                    ServerPlayer p = c.getSource().m_230896_();
                    if (p == null) {
                        c.getSource().m_81352_(Component.m_237113_("No player was found"));
                        return 0;
                    }
                    p.setSpectator(true);
                    c.getSource().m_288197_(() -> Component.m_237113_("Set own game mode to Spectator Mode"), true);
                    return 1;
                })));
        // doWeatherCycle is only accepted: the stand-in world has no weather.
        LiteralArgumentBuilder<CommandSourceStack> gamerule = m_82127_("gamerule").requires(s -> s.m_6761_(2));
        for (String rule : List.of("doDaylightCycle", "doWeatherCycle", "doMobSpawning")) {
            LiteralArgumentBuilder<CommandSourceStack> node = m_82127_(rule);
            for (boolean value : new boolean[] {true, false}) {
                node.then(m_82127_(String.valueOf(value)).executes(c -> {
                    for (ServerLevel l : c.getSource().m_81377_().m_129785_()) l.setGameRule(rule, value);
                    c.getSource().m_288197_(() -> Component.m_237113_("Gamerule " + rule + " is now set to: " + value), true);
                    return 1;
                }));
            }
            gamerule.then(node);
        }
        d.register(gamerule);
        d.register(m_82127_("weather").requires(s -> s.m_6761_(2))
                .then(m_82127_("clear").executes(c -> {
                    c.getSource().m_288197_(() -> Component.m_237113_("Set the weather to clear"), true);
                    return 1;
                })));
        d.register(m_82127_("place").requires(s -> s.m_6761_(2))
                .then(m_82127_("feature").then(m_82129_("feature", word())
                        .then(m_82129_("x", BLOCK_COORD).then(m_82129_("y", BLOCK_COORD).then(m_82129_("z", BLOCK_COORD)
                                .executes(VanillaCommands::placeTree)))))));
    }

    private static BlockPos pos(CommandContext<CommandSourceStack> c, String suffix) {
        return new BlockPos(getInteger(c, "x" + suffix), getInteger(c, "y" + suffix), getInteger(c, "z" + suffix));
    }

    private static int summon(CommandContext<CommandSourceStack> c, Vec3 at) {
        CommandSourceStack src = c.getSource();
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(getString(c, "entity")));
        Entity e = type == null ? null : type.m_20615_(src.m_81372_());
        if (e == null) {
            src.m_81352_(Component.m_237113_("Unable to summon entity " + getString(c, "entity")));
            return 0;
        }
        e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, src.m_81372_().f_46441_.m_188501_() * 360F, 0);
        if (e instanceof Mob m) {
            m.m_6518_(src.m_81372_(), src.m_81372_().m_6436_(e.m_20183_()), MobSpawnType.COMMAND, null, null);
        }
        src.m_81372_().m_7967_(e);
        src.m_288197_(() -> Component.m_237113_("Summoned new " + e.getName().getString()), true);
        return 1;
    }

    /**
     * Unlike Minecraft, which refuses areas over 32768 blocks, this has no volume cap. The
     * reported count also includes blocks that already held the target block, where Minecraft
     * counts only the blocks it changed.
     */
    private static int fill(CommandContext<CommandSourceStack> c, boolean hollow) {
        BlockPos a = pos(c, "1");
        BlockPos b = pos(c, "2");
        Block block = Blocks.byName(getString(c, "block"));
        int n = 0;
        int x0 = Math.min(a.m_123341_(), b.m_123341_()), x1 = Math.max(a.m_123341_(), b.m_123341_());
        int y0 = Math.min(a.m_123342_(), b.m_123342_()), y1 = Math.max(a.m_123342_(), b.m_123342_());
        int z0 = Math.min(a.m_123343_(), b.m_123343_()), z1 = Math.max(a.m_123343_(), b.m_123343_());
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    boolean shell = x == x0 || x == x1 || y == y0 || y == y1 || z == z0 || z == z1;
                    c.getSource().m_81372_().setBlock(new BlockPos(x, y, z), hollow && !shell ? Blocks.AIR : block);
                    n++;
                }
            }
        }
        int filled = n;
        c.getSource().m_288197_(() -> Component.m_237113_("Successfully filled " + filled + " block(s)"), true);
        return n;
    }

    /**
     * A plain tree standing on the given spot: a trunk of logs (7 high for fancy_oak, 5 for birch)
     * under a crown of leaves, two layers 5 wide around its top and two 3 wide above, corners cut.
     */
    private static int placeTree(CommandContext<CommandSourceStack> c) {
        String feature = getString(c, "feature");
        // Minecraft accepts any configured feature and grows it with that feature's own randomised
        // generator.
        String wood = feature.equals("minecraft:fancy_oak") ? "oak" : feature.equals("minecraft:birch") ? "birch" : null;
        if (wood == null) {
            c.getSource().m_81352_(Component.m_237113_("Unknown feature " + feature));
            return 0;
        }
        BlockPos p = pos(c, "");
        ServerLevel level = c.getSource().m_81372_();
        int height = wood.equals("oak") ? 7 : 5;
        Block log = Blocks.byName(wood + "_log");
        Block leaves = Blocks.byName(wood + "_leaves");
        for (int dy = height - 2; dy <= height + 1; dy++) {
            int r = dy < height ? 2 : 1;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) == r && Math.abs(dz) == r) continue;
                    level.setBlock(new BlockPos(p.m_123341_() + dx, p.m_123342_() + dy, p.m_123343_() + dz), leaves);
                }
            }
        }
        for (int dy = 0; dy < height; dy++) {
            level.setBlock(new BlockPos(p.m_123341_(), p.m_123342_() + dy, p.m_123343_()), log);
        }
        c.getSource().m_288197_(() -> Component.m_237113_("Placed feature " + feature + " at "
                + p.m_123341_() + ", " + p.m_123342_() + ", " + p.m_123343_()), true);
        return 1;
    }

    /** {@code @e}, {@code @e[type=<id>]} or {@code @e[type=!<id>]}. */
    private static int kill(CommandContext<CommandSourceStack> c) {
        String sel = getString(c, "targets");
        Predicate<Entity> match;
        if (sel.equals("@e")) {
            match = e -> true;
        } else if (sel.startsWith("@e[type=") && sel.endsWith("]")) {
            String t = sel.substring(8, sel.length() - 1);
            boolean not = t.startsWith("!");
            ResourceLocation id = new ResourceLocation(not ? t.substring(1) : t);
            match = e -> e.getType().id().equals(id) != not;
        } else {
            c.getSource().m_81352_(Component.m_237113_("Unsupported selector " + sel));
            return 0;
        }
        List<Entity> killed = new ArrayList<>();
        for (ServerLevel l : c.getSource().m_81377_().m_129785_()) {
            for (Entity e : l.allEntities()) {
                // Players are never killed here, unlike Minecraft's @e, which selects them too.
                if (!(e instanceof Player) && match.test(e)) killed.add(e);
            }
        }
        killed.forEach(Entity::m_6074_);
        c.getSource().m_288197_(() -> Component.m_237113_("Killed " + killed.size() + " entities"), true);
        return killed.size();
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) {
        CommandSourceStack src = c.getSource();
        String target = getString(c, "target");
        ServerPlayer p = target.equals("@s") ? src.m_230896_()
                : src.m_81377_().m_6846_().getPlayers().stream()
                        .filter(pl -> target.equals("@p") || pl.getPlayerName().equals(target)).findFirst().orElse(null);
        Item item = Items.byName(new ResourceLocation(getString(c, "item")));
        if (p == null || item == null) {
            src.m_81352_(Component.m_237113_(p == null ? "No player was found" : "Unknown item " + getString(c, "item")));
            return 0;
        }
        ItemStack stack = new ItemStack(item, count);
        String name = stack.m_41786_().getString();
        if (!p.m_150109_().m_36054_(stack)) p.m_36176_(stack, false);
        src.m_288197_(() -> Component.m_237113_("Gave " + count + " [" + name + "] to " + p.getPlayerName()), true);
        return count;
    }
}
