package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Stand-in for the host type Player, not the real one: inventory, abilities and dropping items; moved by its client. */
public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final String name;
    private boolean spectator;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public ItemStack getMainHandItem() { return inventory.getSelected(); }
    public String getPlayerName() { return name; }

    /** A spectator (gamemode spectator): mobs' senses skip it; nothing collides with a player here. */
    @Override
    public boolean m_5833_() { return spectator; }
    public void setSpectator(boolean spectator) { this.spectator = spectator; }

    @Override
    public Component getName() { return Component.m_237113_(name); }

    /** A player's position comes from its client, so the server runs no AI step or travel for it. */
    @Override
    protected void aiStep() {
    }

    /** Throws the stack forward from eye height as an item entity. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_() + m_20192_() - 0.3, m_20189_(), stack);
        item.m_20256_(Vec3.m_82498_(getXRot(), m_146908_()).m_82490_(0.3));
        m_9236_().m_7967_(item);
        return item;
    }
}
