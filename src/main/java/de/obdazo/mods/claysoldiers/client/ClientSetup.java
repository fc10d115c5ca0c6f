/*
 * Wires up the mod's client-side rendering and input. register attaches listeners to the mod event
 * bus for entity renderers, layer definitions, item tint handlers, reload listeners and client
 * setup. It also attaches listeners to the global Forge bus for mouse scrolling, overlays, logout
 * and a per-tick hook. clientSetup queues work that sets the town lantern's render layer and
 * installs item model properties, and registerItemColors and mountColor choose tints for dolls and
 * the disruptor. onMouseScroll lets a sneaking player cycle the held disruptor's mode, updating
 * the stack locally and notifying the server.
 */
package de.obdazo.mods.claysoldiers.client;

import de.obdazo.mods.claysoldiers.client.model.ClayMountModel;
import de.obdazo.mods.claysoldiers.client.model.HarborBoatLayers;
import de.obdazo.mods.claysoldiers.client.model.KilnGuardianModel;
import de.obdazo.mods.claysoldiers.client.model.LanternSpriteModel;
import de.obdazo.mods.claysoldiers.client.model.TradeVehicleModel;
import de.obdazo.mods.claysoldiers.client.model.VillageBoatLayers;
import de.obdazo.mods.claysoldiers.client.model.VillageLifeModel;
import de.obdazo.mods.claysoldiers.client.render.BuildingItemRenderer;
import de.obdazo.mods.claysoldiers.client.render.ClayConstructRenderer;
import de.obdazo.mods.claysoldiers.client.render.ClayMountRenderer;
import de.obdazo.mods.claysoldiers.client.render.ClaySoldierRenderer;
import de.obdazo.mods.claysoldiers.client.render.FleetItemRenderer;
import de.obdazo.mods.claysoldiers.client.render.HarborCargoLayer;
import de.obdazo.mods.claysoldiers.client.render.LivingWorldItemRenderer;
import de.obdazo.mods.claysoldiers.client.render.TradeVehicleItemRenderer;
import de.obdazo.mods.claysoldiers.client.render.TradeVehicleRenderer;
import de.obdazo.mods.claysoldiers.client.render.VillageLifeItemRenderer;
import de.obdazo.mods.claysoldiers.client.render.VillageLifeRenderer;
import de.obdazo.mods.claysoldiers.data.DisruptorMode;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.VillageLifeEntity;
import de.obdazo.mods.claysoldiers.item.DisruptorItem;
import de.obdazo.mods.claysoldiers.item.MountDollItem;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.network.ModNetwork;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class ClientSetup {
    private ClientSetup() { }

    /**
     * Takes the mod bus from FMLJavaModLoadingContext, so it has to be called while the mod is
     * being loaded; the other client classes' renderer, layer and reload hooks are attached here
     * too.
     */
    public static void register() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(ClientSetup::registerRenderers);
        modBus.addListener(DeploymentClient::renderers);
        modBus.addListener(LivingWorldClient::renderers);
        modBus.addListener(FleetClient::renderers);
        modBus.addListener(FleetClient::layers);
        modBus.addListener(FleetItemRenderer::registerReloadListener);
        modBus.addListener(BuildingClient::renderers);
        modBus.addListener(BuildingClient::layers);
        modBus.addListener(BuildingItemRenderer::registerReloadListener);
        modBus.addListener(LivingWorldClient::layers);
        modBus.addListener(LivingWorldItemRenderer::registerReloadListener);
        modBus.addListener(ClientSetup::registerLayers);
        modBus.addListener(ClientSetup::registerItemColors);
        modBus.addListener(ClientSetup::clientSetup);
        modBus.addListener(HarborCargoLayer::add);
        modBus.addListener(TradeVehicleItemRenderer::registerReloadListener);
        modBus.addListener(VillageLifeItemRenderer::registerReloadListener);
        // Input, overlay, logout and tick handlers go on MinecraftForge.EVENT_BUS, because those
        // game events are posted there and not on the mod bus.
        MinecraftForge.EVENT_BUS.addListener(ClientSetup::onMouseScroll);
        MinecraftForge.EVENT_BUS.addListener(DisruptorOverlay::render);
        MinecraftForge.EVENT_BUS.addListener(InspectionOverlay::render);
        MinecraftForge.EVENT_BUS.addListener(TownArrivalOverlay::render);
        MinecraftForge.EVENT_BUS.addListener(TownArrivalOverlay::logout);
        MinecraftForge.EVENT_BUS.addListener(RealmClient::tick);
    }

    private static void clientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the render-layer and item-property registration on the main thread
        // instead of the parallel setup thread.
        event.enqueueWork(() -> {
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.TOWN_LANTERN.get(), RenderType.m_110463_());
            // The team_model property turns the doll's team into a number that item model
            // overrides can match. Glass teams share 1.0, seven named teams get 2.0 to 8.0, and
            // every other team falls to 0.0.
            ItemProperties.register(ModItems.DOLL_SOLDIER.get(), new ResourceLocation("claysoldiers", "team_model"),
                (stack, level, entity, seed) -> {
                    TeamType team = SoldierDollItem.getTeam(stack);
                    // Checked before the switch, so a glass team never reaches the named cases.
                    if(team.isGlass()) {
                        return 1.0F;
                    }
                    return switch(team) {
                        case MELON -> 2.0F;
                        case PUMPKIN -> 3.0F;
                        case REDSTONE -> 4.0F;
                        case COAL -> 5.0F;
                        case CARROT -> 6.0F;
                        case POTATO -> 7.0F;
                        case BEETROOT -> 8.0F;
                        default -> 0.0F;
                    };
                });
            // The disruptor's material and the horse, pegasus and turtle dolls' variants are
            // passed through unchanged as property values.
            ItemProperties.register(ModItems.DISRUPTOR.get(), new ResourceLocation("claysoldiers", "material"),
                (stack, level, entity, seed) -> DisruptorItem.getMaterial(stack));
            ItemProperties.register(ModItems.DOLL_HORSE.get(), new ResourceLocation("claysoldiers", "variant"),
                (stack, level, entity, seed) -> MountDollItem.getVariant(stack));
            ItemProperties.register(ModItems.DOLL_PEGASUS.get(), new ResourceLocation("claysoldiers", "variant"),
                (stack, level, entity, seed) -> MountDollItem.getVariant(stack));
            ItemProperties.register(ModItems.DOLL_TURTLE.get(), new ResourceLocation("claysoldiers", "variant"),
                (stack, level, entity, seed) -> MountDollItem.getVariant(stack));
        });
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each entity type is paired with a renderer factory: the soldier and mounts use
        // constructors, the village and trade entities use named factory methods, and the four
        // projectiles reuse ThrownItemRenderer.
        event.registerEntityRenderer(ModEntities.PACK_SNAIL.get(), VillageLifeRenderer::snail);
        event.registerEntityRenderer(ModEntities.CLAY_WINDMILL.get(), VillageLifeRenderer::windmill);
        event.registerEntityRenderer(ModEntities.VILLAGE_MUSICIAN.get(), VillageLifeRenderer::musician);
        event.registerEntityRenderer(ModEntities.TRAVELING_TINKER.get(), VillageLifeRenderer::tinker);
        event.registerEntityRenderer(ModEntities.MINI_FERRY.get(), TradeVehicleRenderer::ferry);
        event.registerEntityRenderer(ModEntities.CRAB_BOAT.get(), TradeVehicleRenderer::crab);
        event.registerEntityRenderer(ModEntities.FISHING_SKIFF.get(), TradeVehicleRenderer::skiff);
        event.registerEntityRenderer(ModEntities.CARGO_BARGE.get(), TradeVehicleRenderer::barge);
        event.registerEntityRenderer(ModEntities.MERCHANT_BOAT.get(), TradeVehicleRenderer::merchant);
        event.registerEntityRenderer(ModEntities.CLAY_SOLDIER.get(), ClaySoldierRenderer::new);
        event.registerEntityRenderer(ModEntities.KILN_GUARDIAN.get(), ClayConstructRenderer::guardian);
        event.registerEntityRenderer(ModEntities.LANTERN_SPRITE.get(), ClayConstructRenderer::sprite);
        event.registerEntityRenderer(ModEntities.TRADE_BOAT.get(), TradeVehicleRenderer::boat);
        event.registerEntityRenderer(ModEntities.TRADE_CART.get(), TradeVehicleRenderer::cart);
        event.registerEntityRenderer(ModEntities.MOUNT_HORSE.get(), ClayMountRenderer::new);
        event.registerEntityRenderer(ModEntities.MOUNT_PEGASUS.get(), ClayMountRenderer::new);
        event.registerEntityRenderer(ModEntities.MOUNT_TURTLE.get(), ClayMountRenderer::new);
        event.registerEntityRenderer(ModEntities.MOUNT_BUNNY.get(), ClayMountRenderer::new);
        event.registerEntityRenderer(ModEntities.MOUNT_GECKO.get(), ClayMountRenderer::new);
        event.registerEntityRenderer(ModEntities.GRAVEL_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SNOW_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.FIRE_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.EMERALD_PROJECTILE.get(), ThrownItemRenderer::new);
    }

    private static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Binds each layer location to the function that builds its model;
        // VillageLifeRenderer.LAYERS is indexed by the VillageLifeEntity kind constants.
        event.registerLayerDefinition(VillageLifeRenderer.LAYERS[VillageLifeEntity.SNAIL], VillageLifeModel::snailLayer);
        event.registerLayerDefinition(VillageLifeRenderer.LAYERS[VillageLifeEntity.WINDMILL], VillageLifeModel::windmillLayer);
        event.registerLayerDefinition(VillageLifeRenderer.LAYERS[VillageLifeEntity.MUSICIAN], VillageLifeModel::musicianLayer);
        event.registerLayerDefinition(VillageLifeRenderer.LAYERS[VillageLifeEntity.TINKER], VillageLifeModel::tinkerLayer);
        event.registerLayerDefinition(TradeVehicleRenderer.FERRY, VillageBoatLayers::ferry);
        event.registerLayerDefinition(TradeVehicleRenderer.CRAB, VillageBoatLayers::crab);
        event.registerLayerDefinition(TradeVehicleRenderer.SKIFF, HarborBoatLayers::skiff);
        event.registerLayerDefinition(TradeVehicleRenderer.BARGE, HarborBoatLayers::barge);
        event.registerLayerDefinition(TradeVehicleRenderer.MERCHANT, HarborBoatLayers::merchant);
        event.registerLayerDefinition(TradeVehicleRenderer.BOAT, TradeVehicleModel::boatLayer);
        event.registerLayerDefinition(TradeVehicleRenderer.CART, TradeVehicleModel::cartLayer);
        event.registerLayerDefinition(ClaySoldierRenderer.LAYER, ClaySoldierRenderer::createLayer);
        event.registerLayerDefinition(ClayMountRenderer.LAYER, ClayMountModel::createLayer);
        event.registerLayerDefinition(ClayConstructRenderer.GUARDIAN_LAYER, KilnGuardianModel::createLayer);
        event.registerLayerDefinition(ClayConstructRenderer.SPRITE_LAYER, LanternSpriteModel::createLayer);
    }

    private static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        // Tint index 0 takes the team's colour; every other layer gets 0xFFFFFF, which leaves its
        // texture colours unchanged.
        event.register((stack, tint) -> tint == 0 ? SoldierDollItem.getTeam(stack).color() : 0xFFFFFF,
            ModItems.DOLL_SOLDIER.get());
        // All five mount dolls share one handler, mountColor, which picks the colour by the doll's
        // family.
        event.register((stack, tint) -> mountColor(stack, tint),
            ModItems.DOLL_HORSE.get(), ModItems.DOLL_PEGASUS.get(), ModItems.DOLL_TURTLE.get(),
            ModItems.DOLL_BUNNY.get(), ModItems.DOLL_GECKO.get());
        // Materials 0 and 1 have their own tints, and any other value, including a negative one,
        // uses the third.
        event.register((stack, tint) -> switch(DisruptorItem.getMaterial(stack)) {
            case 0 -> 0xA49B90;
            case 1 -> 0xA96E62;
            default -> 0x34264B;
        }, ModItems.DISRUPTOR.get());
    }

    /**
     * Returns the colour for one tint layer of a mount doll by indexing per-family tables with the
     * stack's variant. Stacks that are not a MountDollItem get white, and a variant outside the
     * family's table makes the array access throw.
     */
    private static int mountColor(ItemStack stack, int tint) {
        if(!(stack.m_41720_() instanceof MountDollItem item)) {
            return 0xFFFFFF;
        }
        int variant = MountDollItem.getVariant(stack);
        return switch(item.family()) {
            // Horse and pegasus share one ten-entry table and ignore the tint index, so the
            // variant must be 0 to 9.
            case HORSE, PEGASUS -> new int[] { 0x9C5300, 0xF9FF80, 0xD1BABA, 0xFFFFFF, 0x2ABA1A, 0x4430C2, 0xA3A3A3, 0xF0A800, 0x5C3100, 0xFFFFFF }[variant];
            case TURTLE -> {
                // Turtles have nine variants and two layers: tint index 0 reads the body table,
                // and any other index reads the shell table.
                int[] body = new int[] { 0x4D3225, 0x4D3225, 0x4D3225, 0xED5A5A, 0x4D3225, 0x4D3225, 0x4D3225, 0x4D3225, 0xAD5D0C };
                int[] shell = new int[] { 0x919191, 0x86A384, 0xCC3131, 0x0DDB11, 0xFFF5AB, 0xDBD5A2, 0xF2BD0F, 0x270AC9, 0xFFFFFF };
                yield tint == 0 ? body[variant] : shell[variant];
            }
            // Bunnies use one sixteen-entry table for every layer, so the variant must be 0 to 15.
            case BUNNY -> new int[] { 0xFFFFFF, 0xD87F33, 0xE000FF, 0x6699D8, 0xE5E533, 0x7FCC19, 0xF27FA5, 0x4C4C4C, 0x999999, 0x4C7F99, 0x7F3FB2, 0x334CB2, 0x664C33, 0x667F33, 0xCC4646, 0x191919 }[variant];
            case GECKO -> {
                // A gecko variant encodes two choices: variant / 6 picks the body colour and
                // variant % 6 the spot colour. Variant 14 gives body[2] and spots[2], so valid
                // variants run from 0 to 35.
                int[] body = new int[] { 0x4E9C39, 0x395A39, 0x90C679, 0x378020, 0x72891B, 0x459633 };
                int[] spots = new int[] { 0x7F6139, 0x2E1D0A, 0xCFE3BA, 0x181F05, 0x846412, 0x442D12 };
                yield tint == 0 ? body[variant / 6] : spots[variant % 6];
            }
        };
    }

    /**
     * Does nothing when there is no player, when any screen is open, or when the player is not
     * sneaking, so normal scrolling is left alone.
     */
    private static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if(minecraft.f_91074_ == null || minecraft.f_91080_ != null || !minecraft.f_91074_.m_6144_()) {
            return;
        }
        ItemStack stack = minecraft.f_91074_.m_21205_();
        // Only the item in the main hand is checked.
        if(!stack.m_150930_(ModItems.DISRUPTOR.get())) {
            return;
        }
        // Any positive delta steps forward and everything else steps back, including a zero delta:
        // a scroll up of 1.0 gives +1, and a scroll down gives -1.
        int direction = event.getScrollDelta() > 0 ? 1 : -1;
        DisruptorMode mode = DisruptorItem.getMode(stack).next(direction);
        // Updates the client stack right away, so the action-bar message and the item tint change
        // at once; only the direction is sent to the server, not the resulting mode.
        DisruptorItem.setMode(stack, mode);
        minecraft.f_91074_.m_5661_(mode.displayName(), true);
        ModNetwork.cycleDisruptor(direction);
        // Cancelling stops the same scroll from also reaching the game's default handling, such as
        // hotbar switching.
        event.setCanceled(true);
    }
}
