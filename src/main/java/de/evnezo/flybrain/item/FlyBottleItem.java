package de.evnezo.flybrain.item;

import de.evnezo.flybrain.FlyBrainMod;
import de.evnezo.flybrain.entity.FlyEntity;
import de.evnezo.flybrain.entity.ModEntities;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/**
 * The fly in a bottle.
 *
 * <ul>
 *   <li>glass bottle right-click a fly  &rarr; fly in a bottle (fly despawns)</li>
 *   <li>fly in a bottle on a block      &rarr; the fly is released (keeps its saved state)</li>
 * </ul>
 */
public final class FlyBottleItem extends Item {

    /**
     * Key for the fly's saved fields in the bottle's tag. Bottling writes it and release reads it,
     * so both must use this same name.
     */
    public static final String FLY_TAG = "Fly";

    public FlyBottleItem(Properties properties) {
        super(properties);
    }

    // -------- bottling a fly ---------------------------------------------------------------------------------------

    public static void onEntityInteract(PlayerInteractEvent.EntityInteract e) {
        // Any other target is left to normal interaction handling.
        if (!(e.getTarget() instanceof FlyEntity fly)) {
            return;
        }
        // This is the same item that release hands back as the empty bottle.
        if (!e.getItemStack().m_150930_(Items.f_42590_)) {
            return;
        }

        // Claim the interaction on both sides.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.m_19078_(e.getLevel().m_5776_()));
        // One side stops here after claiming the interaction. The bottle is built, the stack
        // changed and the fly removed only past this check, so none of it happens twice.
        if (e.getLevel().m_5776_()) {
            return;
        }

        Player player = e.getEntity();
        ItemStack bottled = new ItemStack(ModEntities.FLY_IN_A_BOTTLE.get());

        // The copied fields drop identity, position and motion. Release then sets the placement
        // itself, and no stale motion carries over.
        CompoundTag fields = fly.m_20240_(new CompoundTag());
        fields.m_128473_("UUID");       // never carry the old UUID into a new entity
        fields.m_128473_("Pos");
        fields.m_128473_("Motion");
        fields.m_128379_("NaturalSpawn", false);
        bottled.m_41784_().m_128365_(FLY_TAG, fields);

        if (fly.m_8077_()) {
            bottled.m_41714_(fly.m_7770_());
        }

        if (!player.m_150110_().f_35937_) { // not creative
            e.getItemStack().m_41774_(1); // consume the one bottle, keep the rest of the stack
        }
        if (!player.m_150109_().m_36054_(bottled)) {
            player.m_36176_(bottled, false);
        }

        fly.m_5496_(ModEntities.ESCAPE.get(), 0.4f, 1.6f);
        e.getLevel().m_5594_(null, player.m_20183_(), SoundEvents.f_11770_, SoundSource.PLAYERS, 0.8F, 1.4F);
        // Removal comes last, after the fields were copied and the sounds were played at the fly.
        fly.m_146870_(); // the bottled fly is removed from the world
    }

    // -------- releasing a fly --------------------------------------------------------------------------------------

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        // Past this check the level is cast to ServerLevel, so only that side spawns the fly.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }

        // The fly goes to the centre of the cell, 0.3 above its base. For example, a cell at (10,
        // 64, 5) gives (10.5, 64.3, 5.5).
        BlockPos above = ctx.m_8083_().m_121945_(ctx.m_43719_());
        FlyEntity fly = release((ServerLevel) level, ctx.m_43722_(), above.m_123341_() + 0.5,
                above.m_123342_() + 0.3, above.m_123343_() + 0.5);
        // On failure the bottle stays as it is and no sound plays.
        if (fly == null) {
            return InteractionResult.FAIL;
        }

        Player player = ctx.m_43723_();
        level.m_5594_(null, above, SoundEvents.f_11769_, SoundSource.PLAYERS, 0.8F, 1.2F);
        // A null player, or one with the creative flag set, keeps the filled bottle. Otherwise one
        // filled bottle is traded for one empty one.
        if (player != null && !player.m_150110_().f_35937_) {
            ItemStack empty = new ItemStack(Items.f_42590_);
            ctx.m_43722_().m_41774_(1);
            if (!player.m_150109_().m_36054_(empty)) {
                player.m_36176_(empty, false);
            }
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Spawns a fly from the bottle's stored state (if any) at the given position and returns it,
     * or null if the fly could not be created or added to the level. Inventory handling and
     * sounds are left to the caller.
     */
    public static FlyEntity release(ServerLevel level, ItemStack bottle, double x, double y, double z) {
        // Creation can fail; the caller treats null as nothing released.
        FlyEntity fly = ModEntities.FLY.get().m_20615_(level);
        if (fly == null) {
            return null;
        }

        CompoundTag tag = bottle.m_41783_();
        // A bottle with no stored state still releases a fresh fly.
        if (tag != null && tag.m_128441_(FLY_TAG)) {
            fly.m_20258_(tag.m_128469_(FLY_TAG));
        }
        // Position and a random facing of up to 360 degrees are applied after loading, so they
        // override anything in the stored fields.
        fly.m_7678_(x, y, z, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        fly.m_21530_();
        // This mirrors the name copy done when bottling.
        if (bottle.m_41788_()) {
            fly.m_6593_(bottle.m_41786_());
        }

        // If adding fails, the created fly is discarded and null tells the caller to keep the
        // bottle.
        if (!level.m_7967_(fly)) {
            FlyBrainMod.LOG.warn("could not release the fly at {} {} {}", x, y, z);
            return null;
        }
        return fly;
    }

    // -------- tooltip ----------------------------------------------------------------------------------------------

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("item.flybrain.fly_in_a_bottle.tip").m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Always PASS; this item does nothing itself on this call.
     */
    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }
}
