// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

/** A fluid and its amount (8 for a source). */
public final class FluidState {
    private final Fluid type;
    private final int amount;

    FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Fluid getType() {
        return type;
    }

    public boolean m_76178_() {
        return type == Fluids.EMPTY;
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        return type == Fluids.WATER && tag.equals(FluidTags.f_13131_);
    }

    /** Height of the fluid surface inside its block: a full block when the same fluid lies above. */
    public float m_76155_(BlockGetter level, BlockPos pos) {
        if (m_76178_()) return 0.0F;
        if (level.m_6425_(pos.m_7494_()).getType() == type) return 1.0F;
        return amount / 9.0F;
    }
}
