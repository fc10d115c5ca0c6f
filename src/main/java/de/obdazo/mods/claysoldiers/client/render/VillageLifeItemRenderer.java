/*
 * Renders the village-life kit items with the entity model layers. Models are cached per kind in a
 * four-slot array. The array is cleared whenever the static reload generation changes, and each
 * kind is rebuilt lazily on its next render. The stack's tag supplies the instrument index and the
 * team colour. The item is drawn with a per-kind scale and texture inside one saved transform, and
 * stacks whose item is not a VillageLifeKitItem draw nothing.
 */
package de.obdazo.mods.claysoldiers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.obdazo.mods.claysoldiers.client.model.TradeVehicleModel;
import de.obdazo.mods.claysoldiers.client.model.VillageLifeModel;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.VillageLifeEntity;
import de.obdazo.mods.claysoldiers.item.VillageLifeKitItem;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class VillageLifeItemRenderer
        extends BlockEntityWithoutLevelRenderer
{
    /**
     * Indexed by the kit's kind, so kind must lie in 0..3, matching VillageLifeRenderer.LAYERS.
     */
    private final VillageLifeModel[] models = new VillageLifeModel[4];

    public VillageLifeItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    public static IClientItemExtensions extension() {
        return new IClientItemExtensions() {
            private VillageLifeItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return this.renderer == null ? this.renderer = new VillageLifeItemRenderer() : this.renderer;
            }
        };
    }

    // bumped on every resource reload so cached models get rebaked
    public static int generation;
    /**
     * Starts at -1 so the first render clears the array even before any reload has happened.
     */
    private int baked = -1;

    public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> generation++);
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource buffer,
                          int packedLight, int packedOverlay)
    {
        if( stack.m_41720_() instanceof VillageLifeKitItem item ) {
            // Clearing instead of rebuilding means only the kinds actually rendered after a reload
            // get rebaked.
            if( this.baked != generation ) {
                Arrays.fill(this.models, null);
                this.baked = generation;
            }
            int kind = item.kind();
            if( this.models[kind] == null ) this.models[kind] = new VillageLifeModel(Minecraft.m_91087_().m_167973_().m_171103_(VillageLifeRenderer.LAYERS[kind]), kind);
            VillageLifeModel model = this.models[kind];

            // floorMod keeps the instrument in 0..2 even for negative tag values, e.g. 4 gives 1
            // and -1 gives 2; without a tag it is 0.
            int instrument = stack.m_41782_() ? Math.floorMod(stack.m_41783_().m_128451_("Instrument"), 3) : 0;
            model.prepare(30.0F, 0F, 0F, true, instrument);

            // Without a tag the kit shows red. Otherwise the "Team" string is resolved through
            // TeamType.byId.
            int teamColor = stack.m_41782_() ? TeamType.byId(stack.m_41783_().m_128461_("Team")).color() : TeamType.RED.color();

            poseStack.m_85836_();
            poseStack.m_85837_(0.5D, 0.48D, 0.5D);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(180.0F));
            // Windmill kits are scaled to 0.3 and every other kind to 0.65.
            float scale = kind == VillageLifeEntity.WINDMILL ? 0.3F : 0.65F;
            poseStack.m_85841_(scale, scale, scale);
            poseStack.m_85837_(0.0D, -0.7D, 0.0D);
            // Snail kits use green terracotta and the rest plain terracotta, the same choice
            // VillageLifeRenderer makes for the entity texture.
            model.m_7695_(poseStack, buffer.m_6299_(RenderType.m_110458_(TradeVehicleModel.texture(kind == VillageLifeEntity.SNAIL ? "green_terracotta" : "terracotta"))), packedLight, packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
            model.details(poseStack, buffer, packedLight, packedOverlay, teamColor);
            poseStack.m_85849_();
        }
    }
}
