/*
 * Client-side looping sound tied to one fly entity. A new instance is queued each time a fly joins
 * a client level. Every tick it follows the fly's position and rescales from the wing values until
 * the fly is removed.
 */
package de.evnezo.flybrain.client;

import de.evnezo.flybrain.entity.FlyEntity;
import de.evnezo.flybrain.entity.ModEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Zumbido em loop que acompanha a mosca: a média de wingL/wingR define
 * volume e pitch. Para quando a entidade é removida.
 */
public final class FlyBuzzSound extends AbstractTickableSoundInstance {

    private final FlyEntity fly;

    private FlyBuzzSound(FlyEntity fly) {
        super(ModEntities.BUZZ.get(), SoundSource.NEUTRAL, SoundInstance.m_235150_());
        this.fly = fly;
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119573_ = 0.0F;
        this.f_119575_ = fly.m_20185_();
        this.f_119576_ = fly.m_20186_();
        this.f_119577_ = fly.m_20189_();
    }

    @Override
    public void m_7788_() {
        // Once the fly is removed, the instance stops itself and performs no further updates.
        if (fly.m_213877_()) {
            m_119609_();
            return;
        }
        f_119575_ = fly.m_20185_();
        f_119576_ = fly.m_20186_();
        f_119577_ = fly.m_20189_();
        // amplitude média das asas, limitada a [0, 1]
        float amp = Math.max(0.0F, Math.min(1.0F, (fly.wingL() + fly.wingR()) / 2.0F));
        // amp from 0 to 1 maps these two values to 0.15..0.5 and 0.9..1.15. For example, wingL 0.8
        // and wingR 0.4 give amp 0.6, hence 0.36 and 1.05.
        f_119573_ = 0.15F + 0.35F * amp;
        f_119574_ = 0.9F + 0.25F * amp;
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    /** Inicia o zumbido de cada mosca que entra no mundo do cliente. */
    @Mod.EventBusSubscriber(modid = "flybrain", value = Dist.CLIENT)
    public static final class Events {
        @SubscribeEvent
        public static void onJoin(EntityJoinLevelEvent event) {
            // Acts only on a level whose f_46443_ is true. Each join starts a new instance, so a
            // fly that joins again gets another.
            if (event.getLevel().f_46443_
                    && event.getEntity() instanceof FlyEntity fly) {
                Minecraft.m_91087_().m_91106_().m_120367_(new FlyBuzzSound(fly));
            }
        }
    }
}
