/*
 * Builds and animates block-style models for four village entity kinds (snail, windmill, musician
 * and tinker) out of axis-aligned boxes. A layer is built per kind by layer(), which puts every
 * box under one of eight top-level material groups; the constructor's kind must match the layer it
 * was given, because prepare() looks parts up by the names that kind's builder created. The
 * animation hook forwards entity state to prepare(), which sets part rotations, offsets and
 * instrument flags. The override taking a single vertex consumer draws only the clay group, while
 * details() draws the other seven groups, each with its own texture and tint.
 */
package de.obdazo.mods.claysoldiers.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.obdazo.mods.claysoldiers.entity.VillageLifeEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;

public final class VillageLifeModel extends HierarchicalModel<VillageLifeEntity>
{
    public static LayerDefinition snailLayer() { return layer(VillageLifeEntity.SNAIL); }
    public static LayerDefinition windmillLayer() { return layer(VillageLifeEntity.WINDMILL); }
    public static LayerDefinition musicianLayer() { return layer(VillageLifeEntity.MUSICIAN); }
    public static LayerDefinition tinkerLayer() { return layer(VillageLifeEntity.TINKER); }

    /**
     * Material groups, each created as a top-level pivot at the origin; a part's group decides
     * which texture and colour it is drawn with, so several builders split one object across
     * groups under matching child names.
     */
    private static final String[] GROUPS = {"clay", "wood", "trim", "metal", "cloth", "team", "glow", "dark"};

    private final ModelPart root;
    /**
     * Selects the builder branch in layer() and the animation branch in prepare(); compared
     * against the VillageLifeEntity constants.
     */
    private final int kind;

    public VillageLifeModel(ModelPart root, int kind) {
        this.root = root;
        this.kind = kind;
    }

    @Override
    public ModelPart m_142109_() {
        return root;
    }

    /**
     * Adds a child named id holding one box with corner (x, y, z) and size (w, h, d), at the
     * parent's origin; every box samples the texture from 0, 0, so each is drawn with the group's
     * texture rather than its own region.
     */
    private static void box(PartDefinition parent, String id, float x, float y, float z, float w, float h, float d) {
        parent.m_171599_(id, CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(x, y, z, w, h, d), PartPose.f_171404_);
    }

    /**
     * Adds an empty child offset to (x, y, z) to act as a pivot; boxes added beneath it are placed
     * relative to that point, so rotating the pivot swings them around it.
     */
    private static PartDefinition pivot(PartDefinition parent, String id, float x, float y, float z) {
        return parent.m_171599_(id, CubeListBuilder.m_171558_(), PartPose.m_171419_(x, y, z));
    }

    /**
     * Any kind other than SNAIL or WINDMILL gets the human figure, with tinker extras only for
     * TINKER; the groups are created first because every builder looks them up by name.
     */
    public static LayerDefinition layer(int kind) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        for( String group : GROUPS ) pivot(root, group, 0, 0, 0);

        if( kind == VillageLifeEntity.SNAIL ) snail(root);
        else if( kind == VillageLifeEntity.WINDMILL ) mill(root);
        else human(root, kind == VillageLifeEntity.TINKER);

        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Hanging lamp centred on (x, z): cap at y, base 3 below it, handle above the cap, and a glow
     * core between the plates so details() draws it with fixed light.
     */
    private static void lamp(PartDefinition root, float x, float y, float z) {
        box(root.m_171597_("metal"), "lamp_base", x - 1, y + 3, z - 1, 2, 0.4F, 2);
        box(root.m_171597_("metal"), "lamp_cap", x - 1, y,z - 1, 2, 0.4F, 2);
        box(root.m_171597_("metal"), "lamp_handle", x - 0.2F, y - 1, z - 0.2F, 0.4F, 1, 0.4F);
        box(root.m_171597_("glow"), "lamp_core", x - 0.7F, y + 0.4F, z - 0.7F, 1.4F, 2.6F, 1.4F);
    }

    private static void snail(PartDefinition root) {
        PartDefinition clay = root.m_171597_("clay");
        PartDefinition wood = root.m_171597_("wood");
        PartDefinition trim = root.m_171597_("trim");
        PartDefinition body = pivot(clay, "body", 0, 0, 0);

        box(body, "foot", -5, 22, -12, 10, 2, 25);
        box(body, "head", -4, 17, -13, 8, 6, 9);
        box(body, "tail", -3, 22, 13, 6, 1.5F, 4);

        PartDefinition shell = pivot(wood, "shell", 0, 15, 3);
        // Sixteen 4x4 bars on a circle of radius 5 around the shell pivot, π/8 apart, forming a
        // ring; for i = 4 the angle is π/2, so y = 0 and z = 5, the rear of the ring.
        for( int i = 0; i < 16; i++ ) {
            double a = i * Math.PI / 8;
            float y = (float) Math.cos(a) * 5;
            float z = (float) Math.sin(a) * 5;
            box(shell, "shell_segment" + i, -5, y - 2, z - 2, 10, 4, 4);
        }

        PartDefinition spiral = pivot(trim, "spiral", 0, 15, 3);
        // One spiral on each flat face of the shell, just past its x = ±5 sides; 40 steps of 0.36
        // rad come to about 2.3 turns, with the radius shrinking from 6 to 6 - 39 * 0.125 = 1.125.
        for( int side : new int[] { -1, 1 } ) {
            for( int i = 0; i < 40; i++ ) {
                double a = i * 0.36;
                float r = 6 - i * 0.125F;
                box(spiral, "spiral" + side + "_" + i, side * 5.1F, (float) Math.cos(a) * r - 0.65F, (float) Math.sin(a) * r - 0.65F, 0.6F, 1.3F, 1.3F);
            }
        }

        for( int side : new int[] { -1, 1 } ) {
            // The eyestalk and its pupil are made as two pivots with the same name and position,
            // one under clay and one under dark, so prepare() can tilt both and keep the pupil on
            // the eye.
            PartDefinition eye = pivot(clay, "eye" + side, side * 2.5F, 18, -10);
            box(eye, "stalk", -0.4F, -5, -0.4F, 0.8F, 5, 0.8F);
            box(eye, "eye", -1, -6, -1, 2, 2, 2);
            PartDefinition pupil = pivot(root.m_171597_("dark"), "eye" + side, side * 2.5F, 18, -10);
            box(pupil, "pupil", -0.45F, -5.5F, -1.15F, 0.9F, 0.9F, 0.3F);

            box(root.m_171597_("cloth"), "saddlebag" + side, side < 0 ? -10 : 5, 15, 1, 5, 6, 7);
            box(root.m_171597_("metal"), "buckle" + side, side < 0 ? -10.1F : 9.9F, 17, 3, 0.3F, 2, 2);
            box(trim, "strap" + side, side < 0 ? -8 : 7, 14.8F, 1, 0.8F, 0.5F, 7);
        }

        box(root.m_171597_("cloth"), "bedroll", -4, 7, 1, 8, 2, 5);
        box(root.m_171597_("team"), "bedroll_band", -1, 6.8F, 0.8F, 2, 2.4F, 5.4F);
        box(trim, "saddle", -3, 17, -8, 6, 1, 4);
        box(trim, "backrest", -3, 15, -4, 6, 3, 1);
        lamp(root, 8, 11, 9);
    }

    private static void mill(PartDefinition root) {
        PartDefinition clay = root.m_171597_("clay");
        PartDefinition wood = root.m_171597_("wood");
        PartDefinition trim = root.m_171597_("trim");

        box(clay, "plinth", -9, 22, -9, 18, 2, 18);
        box(clay, "left_wall", -7, -9, -7, 5, 31, 14);
        box(clay, "right_wall", 2, -9, -7, 5, 31, 14);
        box(clay, "back_wall", -2, -9, 3, 4, 31, 4);
        box(clay, "door_lintel", -2, -9, -7, 4, 22, 3);
        // Corner posts sit just outside the walls: the left post starts at x = -7.3, the right at
        // 6.3, so each is 1 wide at the wall edge.
        for( int side : new int[] { -1, 1 } ) box(wood, "corner" + side, side < 0 ? -7.3F : 6.3F, -10, -7.2F, 1, 33, 1);
        for( int y : new int[] { -8, 3, 13, 21 } ) box(trim, "front_beam" + y, -7.4F, y, -7.4F, 14.8F, 0.8F, 0.8F);

        box(wood, "door_left", -2.5F, 13, -7.5F, 0.7F, 9, 0.7F);
        box(wood, "door_right", 1.8F, 13, -7.5F, 0.7F, 9, 0.7F);
        // Five stepped roof slabs, each raised 1.4 and inset 1.4 on every side; at i = 4 the slab
        // starts at x = -2.4, y = -16.6 and is 4.8 wide.
        for( int i = 0; i < 5; i++ ) {
            box(wood, "roof" + i, -8 + i * 1.4F, -11 - i * 1.4F, -8 + i * 1.4F, 16 - i * 2.8F, 1.4F, 16 - i * 2.8F);
        }

        box(root.m_171597_("dark"), "window", -1.5F, -6, -7.7F, 3, 4, 0.2F);
        box(trim, "window_bar", -0.2F, -6, -7.9F, 0.4F, 4, 0.3F);
        box(root.m_171597_("metal"), "millstone", -2.3F, 19, -5, 4.6F, 1.5F, 4.6F);
        // The grinder is a pivot so prepare() can turn the stone on top of the fixed millstone
        // when the entity is working.
        PartDefinition stone = pivot(root.m_171597_("metal"), "grinder", 0, 18.5F, -2.7F);
        box(stone, "stone", -2, 0, -2, 4, 1, 4);
        box(wood, "axle", -0.4F, -7, -3.1F, 0.8F, 26, 0.8F);

        // The rotor is built three times, under wood, cloth and metal, at the same pivot, and
        // prepare() turns all three by the same angle so frame, canvas and hub stay together.
        for( String group : new String[] { "wood", "cloth", "metal" } ) {
            PartDefinition rotor = pivot(root.m_171597_(group), "rotor", 0, -5, -8);
            if( group.equals("metal") ) box(rotor, "hub", -1.4F, -1.4F, -1, 2.8F, 2.8F, 2);
            else {
                for( int i = 0; i < 4; i++ ) {
                    // Each blade is a pivot rotated by i quarter turns about z, so four blades sit
                    // 90 degrees apart and their boxes only need to be written once pointing up.
                    PartDefinition blade = rotor.m_171599_("blade" + i, CubeListBuilder.m_171558_(), PartPose.m_171423_(0, 0, 0, 0, 0, i * 1.5707964F));
                    if( group.equals("wood") ) {
                        box(blade, "spar", -0.6F, -20, -0.3F, 1.2F, 20, 0.8F);
                        box(blade, "outer", -3, -19, -0.4F, 0.6F, 12, 1);
                        box(blade, "inner", 2.4F, -19, -0.4F, 0.6F, 12, 1);
                        for( int y = -19; y <= -7; y += 3 ) box(blade, "slat" + y, -3, y, -0.4F, 6, 0.5F, 1);
                    } else box(blade, "canvas", -2.4F, -18.5F, -0.45F, 4.8F, 11, 0.2F);
                }
            }
        }

        box(root.m_171597_("cloth"), "sack_a", -12, 19, -4, 4, 5, 5);
        box(root.m_171597_("cloth"), "sack_b", 8, 20, -2, 4, 4, 5);
        box(trim, "sack_tie", -10.5F, 18.5F, -2.5F, 1, 1, 2);
        box(root.m_171597_("team"), "banner", 7.2F, 2, -4, 0.3F, 7, 4);
        box(wood, "flour_tray", -2, 22, -10, 4, 1, 3);
    }

    private static void human(PartDefinition root, boolean tinker) {
        // The tinker stands 6 units forward, where the cart handles end, so the figure and its
        // limb pivots shift with it.
        float z = tinker ? -6 : 0;
        PartDefinition team = root.m_171597_("team");
        PartDefinition wood = root.m_171597_("wood");
        PartDefinition metal = root.m_171597_("metal");
        PartDefinition cloth = root.m_171597_("cloth");

        box(team, "head", -1.75F, 13.5F, z - 1.75F, 3.5F, 3.5F, 3.5F);
        box(team, "body", -2, 17, z - 1, 4, 4, 2);
        box(wood, "belt", -2.1F, 20, z - 1.1F, 4.2F, 0.6F, 2.2F);
        for( int side : new int[] { -1, 1 } ) {
            PartDefinition arm = pivot(team, "arm" + side, side * 2.5F, 17, z);
            box(arm, "arm", -0.6F, 0, -0.6F, 1.2F, 4, 1.2F);
            PartDefinition leg = pivot(team, "leg" + side, side * 1.1F, 21, z);
            box(leg, "leg", -0.6F, 0, -0.6F, 1.2F, 3, 1.2F);
            box(root.m_171597_("dark"), "eye" + side, side * 0.75F - 0.25F, 14.7F, z - 1.85F, 0.5F, 0.5F, 0.2F);
        }
        box(cloth, "hat", -2, 13, z - 2, 4, 0.6F, 4);
        box(cloth, "crown", -1.6F, 12, z - 1.6F, 3.2F, 1, 3.2F);

        if( !tinker ) {
            // prepare() looks up all three instrument names in each of the eight groups, so each
            // group needs these children even where it has no boxes for them.
            for( String group : GROUPS ) for( String instrument : new String[] { "lute", "drum", "flute" } ) pivot(root.m_171597_(group), instrument, 0, 0, 0);
            // The lute is declared again under each group with an offset and a 0.55 rad tilt,
            // giving every group's lute parts the same slanted pose.
            for( String group : GROUPS ) root.m_171597_(group).m_171599_("lute", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.8F, 20, -3, 0, 0, 0.55F));
            PartDefinition lute = wood.m_171597_("lute");
            box(lute, "belly", -1.6F, 0, -0.8F, 3.2F, 2, 1.4F);
            box(lute, "shoulders", -1.2F, -1, -0.7F, 2.4F, 1, 1.2F);
            box(lute, "foot", -1.3F, 2, -0.7F, 2.6F, 0.7F, 1.2F);
            box(lute, "neck", -0.35F, -5, -0.3F, 0.7F, 5, 0.7F);
            box(root.m_171597_("dark").m_171597_("lute"), "sound_hole", -0.55F, 0.1F, -0.9F, 1.1F, 1.1F, 0.2F);
            for( int i = 0; i < 3; i++ ) box(metal.m_171597_("lute"), "string" + i, -0.3F + i * 0.3F, -5, -1, 0.08F, 7, 0.08F);

            box(wood.m_171597_("drum"), "drum", -2.5F, 19, -4, 5, 3, 3);
            box(cloth.m_171597_("drum"), "skin", -2.4F, 18.8F, -3.9F, 4.8F, 0.3F, 2.8F);
            box(metal.m_171597_("drum"), "rim", -2.6F, 18.5F, -4.1F, 5.2F, 0.4F, 3.2F);
            for( int s : new int[] { -1, 1 } ) box(wood.m_171597_("drum"), "stick" + s, s * 1.2F, 17.5F, -4, 0.3F, 0.3F, 3);

            box(metal.m_171597_("flute"), "pipe", -3.8F, 17, -2.8F, 7.6F, 0.5F, 0.5F);
            for( int i = 0; i < 4; i++ ) box(root.m_171597_("dark").m_171597_("flute"), "hole" + i, -1.5F + i, 16.95F, -2.9F, 0.2F, 0.1F, 0.3F);
            box(cloth, "cape", -2, 17, 1.2F, 4, 4, 0.4F);
        } else {
            box(cloth, "apron", -1.8F, 18, z - 1.2F, 3.6F, 3.5F, 0.3F);
            box(wood, "cart_floor", -6, 21, 1, 12, 1, 13);
            for( int s : new int[] { -1, 1 } ) {
                for( int y : new int[] { 17, 19 } ) box(wood, "rail" + s + y, s < 0 ? -6 : 5.2F, y, 1, 0.8F, 0.8F, 13);
                box(wood, "handle" + s, s * 3 - 0.3F, 19, -6, 0.6F, 0.6F, 8);
                // Two wheels per side at z = 3 and 11; the pivot name includes that value, and
                // prepare() builds the same names to turn them.
                for( int at : new int[] { 3, 11 } ) {
                    PartDefinition wheel = pivot(wood, "wheel" + s + "_" + at, s * 6.5F, 21, at);
                    // Eight rim pieces on radius 2.5, π/4 apart, each rotated about x by its own
                    // angle so it lies along the circle.
                    for( int i = 0; i < 8; i++ ) {
                        double a = i * Math.PI / 4;
                        wheel.m_171599_("rim" + i, CubeListBuilder.m_171558_().m_171481_(-0.4F, -0.5F, -1.3F, 0.8F, 1, 2.6F),
                                        PartPose.m_171423_(0, (float) Math.cos(a) * 2.5F, (float) Math.sin(a) * 2.5F, (float) a, 0, 0));
                    }
                    box(wheel, "spoke_y", -0.4F, -2.5F, -0.3F, 0.8F, 5, 0.6F);
                    box(wheel, "spoke_z", -0.4F, -0.3F, -2.5F, 0.8F, 0.6F, 5);
                }
            }
            box(wood, "toolbox", -4, 16, 3, 7, 5, 4);
            box(metal, "toolbox_handle", -1, 15, 4, 0.8F, 1, 2);
            box(metal, "pot", 1, 17, 9, 4, 4, 4);
            box(root.m_171597_("dark"), "pot_open", 1.5F, 16.9F, 9.5F, 3, 0.2F, 3);
            box(wood, "hammer_handle", -4.5F, 12, 7, 0.5F, 8, 0.5F);
            box(metal, "hammer_head", -5.5F, 12, 6.5F, 2.5F, 1.5F, 1.5F);
            box(metal, "saw", -1, 13, 8, 4, 5, 0.3F);
            box(wood, "saw_handle", -0.5F, 12, 7.8F, 3, 1, 0.7F);
            box(cloth, "bedroll", -5, 18, 10, 4, 3, 3);
            lamp(root, 5, 12, 5);
        }
    }

    @Override
    public void m_6973_( VillageLifeEntity entity, float swing, float amount, float age, float yaw, float pitch ) {
        this.prepare(age, swing, amount, entity.working(), entity.instrument());
    }

    /**
     * Takes plain values rather than an entity: age drives looping motion, swing and amount drive
     * walking, active selects the working pose, and instrument picks which instrument is shown.
     */
    public void prepare( float age, float swing, float amount, boolean active, int instrument ) {
        this.root.m_171331_().forEach(ModelPart::m_233569_);
        if( this.kind == VillageLifeEntity.SNAIL ) {
            // Snail body bobs with a sine of age, its height capped by limiting amount to 0.2, so
            // fast movement doesn't exaggerate it.
            this.root.m_171324_("clay").m_171324_("body").f_104201_ = Mth.m_14031_(age * 0.15F) * Math.min(amount, 0.2F);
            // Each eye's clay stalk and dark pupil get the same tilt; the side value s shifts the
            // phase by 1 rad so the two eyes sway out of step.
            for( int s : new int[] { -1, 1 } ) for( String g : new String[] { "clay", "dark" } ) this.root.m_171324_(g).m_171324_("eye" + s).f_104205_ = Mth.m_14031_(age * 0.06F + s) * 0.12F;
            // Shell and spiral share one pivot and the same angle, so the decoration stays on the
            // shell while it rocks in proportion to amount.
            for( String g : new String[] { "wood", "trim" } ) this.root.m_171324_(g).m_171324_(g.equals("wood") ? "shell" : "spiral").f_104203_ = Mth.m_14031_(age * 0.1F) * amount * 0.05F;
        } else if( this.kind == VillageLifeEntity.WINDMILL ) {
            for( String g : new String[] { "wood", "cloth", "metal" } ) this.root.m_171324_(g).m_171324_("rotor").f_104205_ = age * 0.012F;
            // The grinder stone spins only while active; otherwise its angle is reset to 0 rather
            // than held.
            this.root.m_171324_("metal").m_171324_("grinder").f_104204_ = active ? age * 0.1F : 0;
        } else {
            for( int s : new int[] { -1, 1 } ) {
                // The π offset puts the legs in opposite phase; with swing 0 and amount 1 the left
                // leg gets cos 0 = 1 and the right cos π = -1.
                this.root.m_171324_("team").m_171324_("leg" + s).f_104203_ = Mth.m_14089_(swing * 0.65F + (s == 1 ? 3.1415927F : 0)) * amount;
                // While active the arms hold forward near -0.8 rad and wobble by ±0.22, so between
                // -1.02 and -0.58; idle they rest at -0.2.
                this.root.m_171324_("team").m_171324_("arm" + s).f_104203_ = active ? -0.8F + Mth.m_14031_(age * 0.45F + s) * 0.22F : -0.2F;
            }
            if( this.kind == VillageLifeEntity.MUSICIAN ) {
                String[] instruments = {"lute", "drum", "flute"};
                // Only the instrument whose index 0, 1 or 2 (lute, drum, flute) equals instrument
                // gets a true flag in every group; a value outside that range leaves all three
                // false.
                for( String g : GROUPS ) for( int i = 0; i < 3; i++ ) this.root.m_171324_(g).m_171324_(instruments[i]).f_104207_ = i == instrument;
            } else for( int s : new int[] { -1, 1 } ) for( int z : new int[] { 3, 11 } )
                this.root.m_171324_("wood").m_171324_("wheel" + s + "_" + z).f_104203_ = swing;
        }
    }

    @Override
    public void m_7695_( PoseStack pose, VertexConsumer vertices, int light, int overlay,
                         float r, float g, float b, float a ) {
        // Draws only the clay group with the caller's consumer and colour; the other groups need
        // their own textures and are drawn by details().
        this.root.m_171324_("clay").m_104306_(pose, vertices, light, overlay, r, g, b, a);
    }

    /**
     * Draws every group except clay, each with its own texture and fixed tint; only team is tinted
     * by color.
     */
    public void details( PoseStack pose, MultiBufferSource buffers, int light, int overlay, int color ) {
        material("wood", "spruce_planks", pose, buffers, light, overlay, 1, 1, 1);
        material("trim", "oak_planks", pose, buffers, light, overlay, 1, 0.8F, 0.55F);
        material("metal", "iron_block", pose, buffers, light, overlay, 0.6F, 0.65F, 0.65F);
        material("cloth", "white_wool", pose, buffers, light, overlay, 0.9F, 0.78F, 0.55F);
        material("dark", "black_concrete", pose, buffers, light, overlay, 1, 1, 1);
        material("team", "white_wool", pose, buffers, light, overlay,
                 ((color >> 16) & 0xFF) / 255F, ((color >> 8) & 0xFF) / 255F, (color & 0xFF) / 255F);
        // The glow group passes the fixed light 0xF000F0 instead of the caller's light, so its
        // brightness doesn't follow the light that was passed in.
        material("glow", "glowstone", pose, buffers, 0xF000F0, overlay, 1F, 0.85F, 0.5F);
    }

    private void material(String group, String texture, PoseStack pose, MultiBufferSource buffers,
                          int light, int overlay, float r, float g, float b) {
        // Renders one group with a buffer for the texture resolved by TradeVehicleModel.texture,
        // with alpha always 1.
        this.root.m_171324_(group).m_104306_(pose, buffers.m_6299_(RenderType.m_110458_(TradeVehicleModel.texture(texture))), light, overlay, r, g, b, 1);
    }
}
