/*
 * Gives a ClayBuildingEntity a set of part entities, each covering one solid piece of the
 * building. create picks hand-placed boxes by building kind, in sixteenths of a block with y
 * counted down from 24. shell and posts are composites built from box. Each part keeps its fixed
 * local box, and update rotates it by the parent's yaw and places the part's bounding box around
 * the parent's position. The parts carry no data or saved state of their own; m_5829_ follows the
 * parent's m_213877_ state and the other two checks report false.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.entity.PartEntity;

public final class BuildingCollision extends PartEntity<ClayBuildingEntity> {
    /**
     * Local box in blocks relative to the parent's position at zero yaw. It never changes; update
     * derives the world box from it.
     */
    private final AABB local;

    private BuildingCollision(ClayBuildingEntity parent, AABB local) {
        super(parent);
        this.local = local;
    }

    /**
     * Empty data and save hooks: a part's state comes only from its parent, and it is rebuilt by
     * create and update.
     */
    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public boolean m_5829_() {
        return !this.getParent().m_213877_();
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    /**
     * Rotates the four XZ corners of the local box by the negated yaw and keeps their axis-aligned
     * hull, which grows at non-right angles. At yaw 90, rx is -z and rz is x, so a local x of 0..1
     * and z of 0..2 become rx -2..0 and rz 0..1.
     */
    public void update() {
        ClayBuildingEntity p = this.getParent();
        double angle = Math.toRadians(-p.m_146908_());
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double minX = Double.POSITIVE_INFINITY;
        double minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxZ = maxX;
        for(double x : new double[] { this.local.f_82288_, this.local.f_82291_ }) {
            for(double z : new double[] { this.local.f_82290_, this.local.f_82293_ }) {
                double rx = x * cos + z * sin;
                double rz = z * cos - x * sin;
                minX = Math.min(minX, rx);
                maxX = Math.max(maxX, rx);
                minZ = Math.min(minZ, rz);
                maxZ = Math.max(maxZ, rz);
            }
        }
        // The position goes at the hull's XZ centre and the box's bottom. The box is assigned
        // afterwards so it is the last value written.
        this.m_6034_(p.m_20185_() + (minX + maxX) / 2, p.m_20186_() + this.local.f_82289_,
                p.m_20189_() + (minZ + maxZ) / 2);
        this.m_20011_(new AABB(p.m_20185_() + minX, p.m_20186_() + this.local.f_82289_, p.m_20189_() + minZ,
                p.m_20185_() + maxX, p.m_20186_() + this.local.f_82292_, p.m_20189_() + maxZ));
    }

    /**
     * Building kinds without a case add no boxes and yield an empty array. Within a case, each
     * call appends one or more boxes in the same coordinate scheme.
     */
    public static BuildingCollision[] create(ClayBuildingEntity parent) {
        List<AABB> boxes = new ArrayList<>();
        switch(parent.kind()) {
            case ACORN_COTTAGE -> {
                shell(boxes, -7, 6, -12, 14, 17, 18);
                box(boxes, -11, 5, -5, 22, 18, 15);
            }
            case MUSHROOM_DUPLEX -> {
                shell(boxes, -17, 2, -6, 14, 21, 16);
                shell(boxes, 3, -5, -6, 14, 28, 16);
            }
            case TIMBER_COTTAGE -> {
                shell(boxes, -12, 4, -10, 24, 19, 22);
                box(boxes, -14, -10, -11, 28, 14, 24);
            }
            case BURROW_HOUSE -> {
                shell(boxes, -9, 9, -15, 18, 14, 6);
                box(boxes, -17, 7, -9, 34, 16, 22);
            }
            case STILT_HOUSE -> {
                shell(boxes, -12, -7, -7, 24, 19, 21);
                box(boxes, -17, 12, -12, 34, 1, 29);
                // Four stilts at x -14 and 14 and z -10 and 14, each 2 wide.
                for(int x : new int[] { -14, 14 }) {
                    for(int z : new int[] { -10, 14 }) box(boxes, x, 12, z, 2, 11, 2);
                }
            }
            case TOWN_HALL -> {
                shell(boxes, -18, 0, -10, 36, 23, 24);
                box(boxes, -5, -19, -7, 10, 18, 12);
            }
            case INN -> {
                shell(boxes, -17, 2, -11, 25, 21, 25);
                shell(boxes, 7, 9, -6, 12, 14, 20);
                box(boxes, -19, -12, -12, 29, 14, 27);
            }
            case BAKERY -> {
                shell(boxes, -16, 3, -9, 23, 20, 23);
                box(boxes, 8, 8, -4, 10, 15, 15);
            }
            case POTTER -> {
                shell(boxes, -16, 5, 0, 21, 18, 15);
                box(boxes, 7, 5, 1, 10, 18, 12);
            }
            case FORGE -> {
                box(boxes, 3, 3, 2, 14, 20, 13);
                box(boxes, -14, 15, -8, 11, 8, 7);
                posts(boxes, 17, -12, 4, 19);
            }
            case CARPENTER -> {
                box(boxes, -17, 2, 12, 34, 21, 2);
                posts(boxes, 17, -10, 2, 21);
                box(boxes, -12, 15, -7, 23, 8, 8);
            }
            case GREENHOUSE -> shell(boxes, -17, 3, -12, 34, 20, 27);
            case MARKET -> {
                for(int x : new int[] { -17, 16 }) {
                    for(int z : new int[] { -14, 14 }) box(boxes, x, 3, z, 1.5, 20, 1.5);
                }
                box(boxes, -18, 17, -9, 12, 6, 21);
                box(boxes, 6, 17, -9, 12, 6, 21);
            }
            case WAREHOUSE -> shell(boxes, -17, -2, -12, 34, 25, 27);
            case POST_OFFICE -> {
                shell(boxes, -14, 3, -8, 23, 20, 22);
                shell(boxes, 8, 13, 0, 10, 10, 14);
            }
            case STABLE -> {
                box(boxes, -18, 3, 14, 36, 20, 2);
                for(int x : new int[] { -18, -6, 6, 17 }) box(boxes, x, 3, -12, 1.5, 20, 1.5);
            }
            case BARRACKS -> shell(boxes, -17, 2, -8, 34, 21, 24);
            case WATCHTOWER -> {
                box(boxes, -9, 19, -9, 18, 4, 18);
                for(int x : new int[] { -9, 8 }) {
                    // Legs of height 40 from y -20 span (24+20-40)/16 = 0.25 to 44/16 = 2.75
                    // blocks above the parent.
                    for(int z : new int[] { -9, 8 }) box(boxes, x, -20, z, 2, 40, 2);
                }
                box(boxes, -13, -15, -13, 26, 1, 26);
            }
            case SHIPYARD -> {
                box(boxes, -12, 11, -12, 24, 12, 27);
                box(boxes, 17, -5, 9, 2, 28, 2);
            }
            case HANGAR -> {
                box(boxes, -20, 3, 16, 40, 20, 2);
                box(boxes, -20, 8, -13, 2, 15, 30);
                box(boxes, 18, 8, -13, 2, 15, 30);
                box(boxes, -13, 16, 0, 26, 7, 6);
            }
            case MINI_CASTLE -> {
                shell(boxes, -17, 5, -13, 34, 18, 27);
                for(int x : new int[] { -18, 10 }) {
                    for(int z : new int[] { -16, 10 }) box(boxes, x, -10, z, 8, 33, 8);
                }
            }
            case GRAND_MARKET -> {
                for(int x : new int[] { -18, 16 }) {
                    for(int z : new int[] { -14, 0, 14 }) box(boxes, x, 1, z, 2, 22, 2);
                }
                for(int x : new int[] { -16, 7 }) {
                    for(int z : new int[] { -9, 5 }) box(boxes, x, 17, z, 9, 6, 8);
                }
            }
            case LIGHTHOUSE -> {
                box(boxes, -9, 5, -9, 18, 18, 18);
                box(boxes, -7, -19, -7, 14, 24, 14);
                box(boxes, -12, -21, -12, 24, 2, 24);
                box(boxes, -8, -29, -8, 16, 8, 16);
            }
            case MONUMENT -> {
                box(boxes, -14, 20, -14, 28, 3, 28);
                box(boxes, -10, 14, -10, 20, 6, 20);
                box(boxes, -5, 3, -5, 10, 11, 10);
                box(boxes, -4, -15, -2.5, 8, 18, 6);
            }
            case GUILDHALL -> {
                shell(boxes, -17, 0, -9, 34, 23, 26);
                for(int x : new int[] { -5, 4 }) box(boxes, x, 9, -17, 1, 14, 1);
                for(int x : new int[] { -17, 8 }) box(boxes, x, 17, -18, 9, 6, 5);
            }
            case GRANARY -> {
                box(boxes, -17, -3, -14, 34, 17, 30);
                for(int x : new int[] { -15, 13 }) {
                    for(int z : new int[] { -12, 12 }) box(boxes, x - 1, 12, z - 1, 4, 11, 4);
                }
            }
            case WAYSTATION -> {
                box(boxes, 4, 3, -6, 15, 20, 24);
                for(int x : new int[] { -18, 1, 18 }) {
                    for(int z : new int[] { -15, 16 }) box(boxes, x, 3, z, 1.5, 20, 1.5);
                }
                box(boxes, -17, 17, 10, 16, 6, 4);
            }
            case SCHOOLHOUSE -> {
                box(boxes, -17, 2, 12, 34, 21, 4);
                box(boxes, -17, 1, -11, 2, 22, 26);
                box(boxes, 15, 1, -11, 2, 22, 26);
                box(boxes, -6, 17, 8, 12, 6, 4);
                for(int x : new int[] { -11, 4 }) {
                    for(int z : new int[] { -4, 4 }) box(boxes, x, 16, z - 3, 7, 7, 7);
                }
            }
            case TREASURY -> {
                shell(boxes, -17, 2, -12, 34, 21, 29);
                for(int x : new int[] { -20, 14 }) box(boxes, x, 8, -18, 6, 15, 7);
            }
            case EXCHANGE -> {
                for(int x : new int[] { -18, 17 }) {
                    for(int z : new int[] { -16, 0, 15 }) box(boxes, x, 2, z, 1.5, 21, 1.5);
                }
                for(int x : new int[] { -17, 7 }) box(boxes, x, 17, -9, 10, 6, 20);
                box(boxes, -4, 17, 12, 8, 6, 5);
            }
        }
        return boxes.stream().map(b -> new BuildingCollision(parent, b)).toArray(BuildingCollision[]::new);
    }

    /**
     * Mirrored pair of 2-wide posts. The left one starts at -x, so for x 17 they span -17..-15 and
     * 17..19.
     */
    private static void posts(List<AABB> out, double x, double z, double y, double h) {
        box(out, -x, y, z, 2, h, 2);
        box(out, x, y, z, 2, h, 2);
    }

    /**
     * Produces a solid block from z+2 back, plus a 2-deep front wall split around a 7-wide doorway
     * with a lintel over it. For the acorn cottage (x -7, w 14), the side pieces are 3.5 wide,
     * covering -7..-3.5 and 3.5..7. The lintel is 17-11 = 6 tall and occupies the top of the wall,
     * leaving an 11-high opening.
     */
    private static void shell(List<AABB> out, double x, double y, double z, double w, double h, double d) {
        box(out, x, y, z + 2, w, h, d - 2);
        box(out, x, y, z, (w - 7) / 2, h, 2);
        box(out, x + (w + 7) / 2, y, z, (w - 7) / 2, h, 2);
        box(out, x + (w - 7) / 2, y, z, 7, Math.max(1, h - 11), 2);
    }

    /**
     * The x and z values give the minimum corner. y is distance below a top line at 24, so the top
     * edge is (24-y)/16 and the bottom is (24-y-h)/16. The town hall's box(-5,-19,-7,10,18,12)
     * becomes x -0.3125..0.3125, y 1.5625..2.6875 and z -0.4375..0.3125.
     */
    private static void box(List<AABB> out, double x, double y, double z, double w, double h, double d) {
        out.add(new AABB(x / 16, (24 - y - h) / 16, z / 16, (x + w) / 16, (24 - y) / 16, (z + d) / 16));
    }
}
