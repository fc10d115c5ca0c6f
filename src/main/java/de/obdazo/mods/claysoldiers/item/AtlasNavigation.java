/*
 * Pure helpers for the atlas: page counting, an eight-point compass bearing between two block
 * positions, a translated "location plus direction" message built from that bearing, and a
 * one-item copy of a stack tagged with a lodestone target.
 */
package de.obdazo.mods.claysoldiers.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Small pure helpers for paging, bearings and lodestone compass binding. */
public final class AtlasNavigation
{
    public static final int PAGE_SIZE = 8;

    private AtlasNavigation() { }

    /**
     * Rounds up to whole pages of PAGE_SIZE and never returns less than 1. For example, 0 entries
     * gives 1, 9 gives (9+7)/8 = 2 and 16 gives 2.
     */
    public static int pageCount( int entries ) {
        return Math.max(1, (entries + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /**
     * Ignores height and compares only the first and third coordinates. Negative dz counts as
     * north.
     */
    public static String bearing( BlockPos fromPos, BlockPos toPos ) {
        double dx = (double) toPos.m_123341_() - fromPos.m_123341_();
        double dz = (double) toPos.m_123343_() - fromPos.m_123343_();
        if( dx == 0.0D && dz == 0.0D ) return "here";

        String[] names = { "north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest" };
        // atan2(dx, -dz) is 0 when the target lies straight at negative dz. Each 45-degree step
        // moves one name clockwise, so dx=5, dz=0 gives pi/2 / (pi/4) = 2, which is "east".
        int slice = (int) Math.round( Math.atan2(dx, -dz) / (Math.PI / 4.0D) );
        // floorMod folds negative slices onto the array. For example, dx=-5, dz=0 gives -2, which
        // maps to 6, "west".
        return names[Math.floorMod(slice, names.length)];
    }

    /**
     * The bearing word becomes part of a translation key, so every name, "here" included, needs a
     * matching direction entry.
     */
    public static MutableComponent location( BlockPos fromPos, BlockPos toPos ) {
        return Component.m_237110_("message.claysoldiers.atlas_location", toPos.m_123341_(), toPos.m_123342_(), toPos.m_123343_(),
                         Component.m_237115_("direction.claysoldiers." + bearing(fromPos, toPos)));
    }

    /**
     * The stack is written to under the key names that lodestone compasses read. LodestoneTracked
     * false keeps the target from depending on a lodestone block existing there.
     */
    public static ItemStack bindCompass( ItemStack rawMap, BlockPos target, ResourceKey<Level> dimension ) {
        ItemStack compass = rawMap.m_255036_(1);
        CompoundTag nbt = compass.m_41784_();
        nbt.m_128365_("LodestonePos", NbtUtils.m_129224_(target));
        nbt.m_128359_("LodestoneDimension", dimension.m_135782_().toString());
        nbt.m_128379_("LodestoneTracked", false);
        return compass;
    }
}
