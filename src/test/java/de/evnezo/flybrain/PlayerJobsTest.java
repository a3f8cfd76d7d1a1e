/*
 * Each test starts the client launcher in a fresh directory, types lines for the player and waits
 * for the printed replies, and reads or changes world state on the tick thread through onTick and
 * until. Most tests write a config with natural spawning off before the start, so the only flies
 * are the ones the test makes and flies().get(0) is the single fly it created. Positions are
 * checked with tolerances and averages, because flies keep moving between samples.
 */
package de.evnezo.flybrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evnezo.flybrain.entity.FlyEntity;
import de.evnezo.flybrain.entity.ModEntities;
import de.evnezo.flybrain.item.FlyBottleItem;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fly in a bottle, spawn egg, natural spawning, lures and the level of detail, through the client launcher and its player. */
class PlayerJobsTest {
    /**
     * With natural spawning off, no wild fly can appear and be picked up by flies().get(0).
     */
    private static final String NO_NATURAL_SPAWNS = "[spawning]\nnaturalSpawning = false\n";

    /**
     * JUnit gives each test method its own directory, so worlds and config never carry over
     * between tests.
     */
    @TempDir
    Path dir;

    @Test
    void glassBottleCatchesAFlyAndReleasesItOnABlock() throws Exception {
        // Written before the launch, because the launch reads the file as it starts.
        Launch.config(dir, NO_NATURAL_SPAWNS);
        try (Launch l = Launch.client(dir)) {
            l.send("/give @s minecraft:glass_bottle 2");
            // send only queues input, so awaiting the reply makes sure the give ran before the
            // next line is typed.
            l.await("^Gave 2 \\[Glass Bottle\\] to Player");
            l.send("/flybrain spawn 1");
            l.await("^Spawned 1 fly");
            // The fly's id is returned so it can be typed into the "use" line.
            int id = l.onTick(() -> {
                FlyEntity fly = l.flies().get(0);
                // "Bob" is expected later in the filled bottle's tooltip and on the released fly.
                fly.m_6593_(Component.m_237113_("Bob"));
                return fly.m_19879_();
            });
            l.send("use " + id);
            l.await("^use: CONSUME");
            // The same object is read again after later commands without being fetched anew.
            Inventory inv = l.onTick(() -> Minecraft.m_91087_().serverPlayer().m_150109_());
            assertTrue(l.onTick(() -> l.flies().isEmpty()));
            // One of the two glass bottles is used up (2 to 1 in slot 0), and slot 1 now holds the
            // filled bottle.
            assertTrue(inv.items[0].m_150930_(Items.f_42590_) && inv.items[0].getCount() == 1);
            assertTrue(inv.items[1].m_150930_(ModEntities.FLY_IN_A_BOTTLE.get()));
            // The tag stored under FLY_TAG must lack the UUID, Pos and Motion keys, and its
            // NaturalSpawn must read false.
            CompoundTag fields = inv.items[1].m_41783_().m_128469_(FlyBottleItem.FLY_TAG);
            assertFalse(fields.m_128441_("UUID") || fields.m_128441_("Pos") || fields.m_128441_("Motion"));
            assertFalse(fields.m_128471_("NaturalSpawn"));

            // Selects slot 1 so that "tooltip" prints the filled bottle's name line and its hint
            // line.
            l.send("select 1");
            l.send("tooltip");
            l.await("^Bob$");
            l.await("^Use on a block to release the fly$");
            // Targets block (3, 63, 3); the released fly is expected within 0.3 of 3.5, the block
            // center, on the two compared fields.
            l.send("useon 3 63 3");
            l.await("^useon: CONSUME");
            FlyEntity released = l.onTick(() -> l.flies().get(0));
            assertEquals("Bob", released.m_7770_().getString());
            assertEquals(3.5, released.f_19790_, 0.3);
            assertEquals(3.5, released.f_19792_, 0.3);
            // The emptied bottle returns to slot 0 (1 to 2) and slot 1 is cleared.
            assertTrue(inv.items[0].m_150930_(Items.f_42590_) && inv.items[0].getCount() == 2 && inv.items[1].isEmpty());

            // A creative player keeps the empty bottle.
            l.onTick(() -> Minecraft.m_91087_().serverPlayer().m_150110_().f_35937_ = true);
            // Slot 0 holds the glass bottles again, so this use catches the released fly.
            l.send("select 0");
            l.send("use " + released.m_19879_());
            l.await("^use: CONSUME");
            // Slot 0 stays at 2 while slot 1 gets a filled bottle, so this catch cost no glass
            // bottle.
            assertTrue(inv.items[0].getCount() == 2 && inv.items[1].m_150930_(ModEntities.FLY_IN_A_BOTTLE.get()));
        }
    }

    @Test
    void spawnEggSpawnsAFlyOnTheBlock() throws Exception {
        Launch.config(dir, NO_NATURAL_SPAWNS);
        try (Launch l = Launch.client(dir)) {
            l.send("/give @s flybrain:fly_spawn_egg");
            l.await("^Gave 1 \\[Fly Spawn Egg\\]");
            l.send("useon 5 63 5");
            l.await("^useon: CONSUME");
            FlyEntity fly = l.onTick(() -> l.flies().get(0));
            assertEquals(5.5, fly.f_19790_, 0.3);
            assertEquals(5.5, fly.f_19792_, 0.3);
            // The single egg is used up, so the main hand ends empty.
            assertTrue(l.onTick(() -> Minecraft.m_91087_().serverPlayer().getMainHandItem().isEmpty()));
        }
    }

    @Test
    void fliesSpawnNaturallyByDayUpToTheCapAndDespawnFarAway() throws Exception {
        // Natural spawning keeps its default here, and only the cap is lowered to 3.
        Launch.config(dir, "[spawning]\nnaturalSpawnMax = 3\n");
        try (Launch l = Launch.client(dir)) {
            // Counts only flies flagged as natural spawns, and waits until exactly three exist.
            l.until("three wild flies", () -> l.flies().stream().filter(FlyEntity::naturalSpawn).count() == 3);
            Launch.sleep(2000);
            // Two seconds later there are still three, so spawning stopped at the cap.
            assertEquals(3, l.onTick(() -> l.flies().size()));
            l.send("/summon flybrain:fly 200 70 0");
            l.await("^Summoned new Fly");
            l.send("/flybrain stats");
            // The summoned fly counts as kept, not wild, giving 4 in total with 3 wild.
            l.await("^Flies now: 4 \\(3 wild of max 3, 1 kept\\)");

            // A natural fly beyond 128 blocks of the player despawns; the flag survives save and load.
            FlyEntity far = l.onTick(() -> {
                ServerLevel level = l.server().overworld();
                FlyEntity f = ModEntities.FLY.get().m_20615_(level);
                f.m_7678_(0, 70, 300, 0, 0);
                // Passes MobSpawnType.NATURAL; the copy check below expects this to set
                // naturalSpawn.
                f.m_6518_(level, level.m_6436_(f.m_20183_()), MobSpawnType.NATURAL, null, null);
                FlyEntity copy = ModEntities.FLY.get().m_20615_(level);
                // The copy is loaded from f's saved tag before f joins the world, so the flag has
                // to survive that round trip.
                copy.m_20258_(f.m_20240_(new CompoundTag()));
                assertTrue(copy.naturalSpawn());
                level.m_7967_(f);
                return f;
            });
            // The method reference is checked on the tick thread at every poll.
            l.until("the far natural fly despawned", far::m_213877_);
            // Only the summoned fly has naturalSpawn false, and it must still be there.
            assertTrue(l.onTick(() -> l.flies().stream().anyMatch(f -> !f.naturalSpawn())), "the kept fly stays");

            // By night no fly spawns.
            l.send("/time set 13000");
            // Killing every fly means any fly counted after the wait came from spawning at night.
            l.send("/kill @e[type=flybrain:fly]");
            l.await("^Killed");
            Launch.sleep(3000);
            assertTrue(l.onTick(() -> l.flies().isEmpty()));
        }
        // The second launch reuses the same directory and its saved world, with natural spawning
        // now off in the rewritten config.
        Launch.config(dir, "[spawning]\nnaturalSpawning = false\n");
        try (Launch l = Launch.client(dir)) {
            Launch.sleep(3000);
            assertTrue(l.onTick(() -> l.flies().isEmpty()));
        }
    }

    @Test
    void droppedLureDrawsAFlyToHoverAboveIt() throws Exception {
        Launch.config(dir, NO_NATURAL_SPAWNS);
        try (Launch l = Launch.client(dir)) {
            // A glass box keeps the fly within lure range of the items the player drops.
            l.send("/fill -5 63 -2 6 70 9 glass hollow");
            // Summoned inside the glass box at (4, 67, 7).
            l.send("/summon flybrain:fly 4 67 7");
            l.await("^Summoned new Fly");
            l.send("/give @s minecraft:glass_bottle");
            l.send("drop");
            l.await("^Dropped 1 minecraft:glass_bottle");
            Launch.sleep(1500);
            // After 1.5 s a dropped glass bottle has not lured the fly.
            assertFalse(l.onTick(() -> l.flies().get(0).flight().lured()));

            l.send("/give @s minecraft:apple");
            l.send("drop");
            l.await("^Dropped 1 minecraft:apple");
            // Finds the apple item within 20 blocks around the fly's box, filtering item entities
            // by their stack being an apple.
            ItemEntity apple = l.onTick(() -> l.server().overworld().m_6443_(ItemEntity.class,
                    l.flies().get(0).m_20191_().m_82400_(20), i -> i.m_32055_().m_150930_(Items.byName(
                            new net.minecraft.resources.ResourceLocation("apple")))).get(0));
            // Both must hold at once: within 1.5 blocks horizontally and in the lured state.
            l.until("the fly reached the apple", () -> horizontal(l.flies().get(0), apple) < 1.5
                    && l.flies().get(0).flight().lured());
            // Hovering: it circles above the item and stays close.
            double sum = 0;
            // Ten samples 200 ms apart (about 2 s): each must be under 4 blocks away horizontally
            // and at or above the apple.
            for (int i = 0; i < 10; i++) {
                Launch.sleep(200);
                FlyEntity fly = l.onTick(() -> l.flies().get(0));
                sum += horizontal(fly, apple);
                assertTrue(horizontal(fly, apple) < 4 && fly.f_19791_ >= apple.f_19791_, fly + " vs " + apple);
            }
            // The mean of the ten distances must stay below 2 blocks.
            assertTrue(sum / 10 < 2, "mean distance " + sum / 10);
        }
    }

    @Test
    void distantFliesRunInSlowTimeOrPause() throws Exception {
        Launch.config(dir, NO_NATURAL_SPAWNS);
        try (Launch l = Launch.client(dir)) {
            // The flies are summoned at x 60.5 and 200.5; the filters below split them at x 100.
            l.send("/summon flybrain:fly 60.5 70 0.5");
            l.send("/summon flybrain:fly 200.5 70 0.5");
            l.await("^Summoned new Fly");
            l.await("^Summoned new Fly");
            FlyEntity slow = l.onTick(() -> l.flies().stream().filter(f -> f.m_20185_() < 100).findFirst().orElseThrow());
            FlyEntity paused = l.onTick(() -> l.flies().stream().filter(f -> f.m_20185_() > 100).findFirst().orElseThrow());
            // Counting starts only once the slow fly has decoded a window.
            l.until("the slow fly decoded", () -> slow.decodedWindows() > 0);
            int windows = l.onTick(slow::decodedWindows);
            int tick = l.onTick(() -> l.server().m_129921_());
            Launch.sleep(2000);
            int ticks = l.onTick(() -> l.server().m_129921_()) - tick;
            int done = l.onTick(slow::decodedWindows) - windows;
            assertEquals(FlyEntity.Lod.SLOW, slow.lod());
            // One window every lodInterval (4) ticks.
            assertTrue(done >= ticks / 4 - 2 && done <= ticks / 4 + 1, done + " windows in " + ticks + " ticks");
            assertEquals(FlyEntity.Lod.PAUSED, paused.lod());
            // The paused fly decodes nothing and stays exactly at its summon point (200.5, 70).
            assertEquals(0, paused.decodedWindows());
            assertEquals(200.5, paused.m_20185_());
            assertEquals(70.0, paused.m_20186_());
        }
    }

    /**
     * Horizontal distance from the two compared fields via hypot; the third field is left out.
     */
    private static double horizontal(FlyEntity fly, ItemEntity item) {
        return Math.hypot(fly.f_19790_ - item.f_19790_, fly.f_19792_ - item.f_19792_);
    }
}
