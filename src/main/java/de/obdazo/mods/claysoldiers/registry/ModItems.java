/*
 * Declares every item of the claysoldiers namespace on one deferred item register. Each entry is a
 * supplier that builds its item only after the register is attached to a mod event bus through
 * register(bus) and the item registry is filled. Fixed items are public RegistryObject fields.
 * Fleet, living-world and building kits are registered by looping over their enums in static
 * blocks, and callers reach them through fleet, living and building. Block items resolve their
 * block inside the supplier, so ModBlocks entries are read when the item is built rather than when
 * this class loads. mountDoll maps a MountFamily to its registered doll item.
 */
package de.obdazo.mods.claysoldiers.registry;

import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.FleetKind;
import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.data.MountFamily;
import de.obdazo.mods.claysoldiers.entity.VillageLifeEntity;
import de.obdazo.mods.claysoldiers.item.BattleCommandStaffItem;
import de.obdazo.mods.claysoldiers.item.BrickSoldierDollItem;
import de.obdazo.mods.claysoldiers.item.BuildingKitItem;
import de.obdazo.mods.claysoldiers.item.ClayAtlasItem;
import de.obdazo.mods.claysoldiers.item.ConstructFigurineItem;
import de.obdazo.mods.claysoldiers.item.DisruptorItem;
import de.obdazo.mods.claysoldiers.item.FleetKitItem;
import de.obdazo.mods.claysoldiers.item.HarborCharterItem;
import de.obdazo.mods.claysoldiers.item.LexiconItem;
import de.obdazo.mods.claysoldiers.item.LivingWorldKitItem;
import de.obdazo.mods.claysoldiers.item.MountDollItem;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.item.TradeVehicleItem;
import de.obdazo.mods.claysoldiers.item.VillageLifeKitItem;

import java.util.EnumMap;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** All item registrations. */
public final class ModItems {
    /**
     * Every entry in this class goes through this one register, so each name must be unique across
     * the whole class. That includes the kind.id values used by the enum loops further down,
     * because the register rejects a repeated name.
     */
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "claysoldiers");

    //region Doll Kits
    public static final RegistryObject<Item> DOLL_SOLDIER      = ITEMS.register("doll_soldier",     () -> new SoldierDollItem(new Item.Properties().m_41487_(64)));
    /**
     * The brick soldier doll uses the same m_41487_(64) properties as the other dolls, plus an
     * added m_41486_() call.
     */
    public static final RegistryObject<Item> DOLL_BRICK_SOLDIER= ITEMS.register("doll_brick_soldier", () -> new BrickSoldierDollItem(new Item.Properties().m_41487_(64).m_41486_()));
    /**
     * The five mount dolls share MountDollItem and differ only in the MountFamily passed in.
     * mountDoll below returns these same five fields by family.
     */
    public static final RegistryObject<Item> DOLL_HORSE        = ITEMS.register("doll_horse",       () -> new MountDollItem(MountFamily.HORSE, new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> DOLL_PEGASUS      = ITEMS.register("doll_pegasus",     () -> new MountDollItem(MountFamily.PEGASUS, new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> DOLL_TURTLE       = ITEMS.register("doll_turtle",      () -> new MountDollItem(MountFamily.TURTLE, new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> DOLL_BUNNY        = ITEMS.register("doll_bunny",       () -> new MountDollItem(MountFamily.BUNNY, new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> DOLL_GECKO        = ITEMS.register("doll_gecko",       () -> new MountDollItem(MountFamily.GECKO, new Item.Properties().m_41487_(64)));
    //endregion

    //region Doll materials
    public static final RegistryObject<Item> SHEAR_BLADE   = ITEMS.register("shear_blade",   () -> new Item(new Item.Properties().m_41487_(16)));
    public static final RegistryObject<Item> SOLDIER_SHIELD= ITEMS.register("soldier_shield",() -> new Item(new Item.Properties().m_41487_(16)));
    //endregion

    //region Town goods
    public static final RegistryObject<Item> CLAY_FLOUR    = ITEMS.register("clay_flour",    () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> WORK_TOOLS    = ITEMS.register("clay_work_tools", () -> new Item(new Item.Properties().m_41487_(16)));
    //endregion

    //region Tools & Blocks
    public static final RegistryObject<Item> DISRUPTOR      = ITEMS.register("disruptor",
            () -> new DisruptorItem(new Item.Properties().m_41487_(1).m_41503_(128)));
    public static final RegistryObject<Item> LEXICON        = ITEMS.register("lexicon",
            () -> new LexiconItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> BATTLE_COMMAND_STAFF = ITEMS.register("battle_command_staff",
            () -> new BattleCommandStaffItem(new Item.Properties().m_41487_(1)));
    /**
     * ModBlocks.TEAM_SPAWNER.get() sits inside the supplier. Calling it directly in the field
     * initializer would read the block before its registry entry exists.
     */
    public static final RegistryObject<Item> TEAM_SPAWNER   = ITEMS.register("team_spawner",
            () -> new BlockItem(ModBlocks.TEAM_SPAWNER.get(), new Item.Properties()));
    public static final RegistryObject<Item> ARENA_CONTROLLER = ITEMS.register("arena_controller",
            () -> new BlockItem(ModBlocks.ARENA_CONTROLLER.get(), new Item.Properties()));
    //endregion

    //region Living-world kits
    public static final RegistryObject<Item> VILLAGE_CORE     = ITEMS.register("village_core",
            () -> new BlockItem(ModBlocks.VILLAGE_CORE.get(), new Item.Properties()));
    public static final RegistryObject<Item> CLAY_ATLAS       = ITEMS.register("clay_atlas",
            () -> new ClayAtlasItem(new Item.Properties().m_41487_(1)));
    /**
     * blockItem builds the same BlockItem form as TEAM_SPAWNER above, with default properties,
     * while keeping the block lookup deferred.
     */
    public static final RegistryObject<Item> KINGDOM_DEPOT    = blockItem("kingdom_depot", ModBlocks.KINGDOM_DEPOT);
    public static final RegistryObject<Item> HARBOR_BOARD     = blockItem("harbor_board", ModBlocks.HARBOR_BOARD);
    /**
     * HarborCharterItem::new is itself the supplier, so HarborCharterItem needs a no-argument
     * constructor.
     */
    public static final RegistryObject<Item> HARBOR_CHARTER   = ITEMS.register("harbor_charter", HarborCharterItem::new);
    public static final RegistryObject<Item> TOWN_LANTERN     = blockItem("town_lantern", ModBlocks.TOWN_LANTERN);
    //endregion

    //region Siege engines
    public static final RegistryObject<Item> CLAY_BALLISTA = blockItem("clay_ballista", ModBlocks.CLAY_BALLISTA);
    public static final RegistryObject<Item> CLAY_CATAPULT = blockItem("clay_catapult", ModBlocks.CLAY_CATAPULT);
    public static final RegistryObject<Item> CLAY_RAM      = blockItem("clay_ram", ModBlocks.CLAY_RAM);
    public static final RegistryObject<Item> CLAY_TURRET   = blockItem("clay_turret", ModBlocks.CLAY_TURRET);
    //endregion

    //region Living creatures
    public static final RegistryObject<Item> KILN_GUARDIAN  = ITEMS.register("kiln_guardian",
            () -> new ConstructFigurineItem(false, new Item.Properties().m_41487_(16)));
    /**
     * The two figurines use the same class and properties and differ only in the boolean passed
     * first.
     */
    public static final RegistryObject<Item> LANTERN_SPRITE = ITEMS.register("lantern_sprite",
            () -> new ConstructFigurineItem(true, new Item.Properties().m_41487_(16)));
    //endregion

    //region Village-life kits
    public static final RegistryObject<Item> PACK_SNAIL       = ITEMS.register("pack_snail",
            () -> new VillageLifeKitItem(VillageLifeEntity.SNAIL));
    /**
     * Each village-life kit wraps one VillageLifeEntity constant and takes no properties argument
     * here.
     */
    public static final RegistryObject<Item> CLAY_WINDMILL    = ITEMS.register("clay_windmill",
            () -> new VillageLifeKitItem(VillageLifeEntity.WINDMILL));
    public static final RegistryObject<Item> VILLAGE_MUSICIAN = ITEMS.register("village_musician",
            () -> new VillageLifeKitItem(VillageLifeEntity.MUSICIAN));
    public static final RegistryObject<Item> TRAVELING_TINKER = ITEMS.register("traveling_tinker",
            () -> new VillageLifeKitItem(VillageLifeEntity.TINKER));
    //endregion

    //region Trade Vehicles
    public static final RegistryObject<Item> MINI_FERRY  = ITEMS.register("mini_ferry",  () -> new TradeVehicleItem(4));
    public static final RegistryObject<Item> CRAB_BOAT   = ITEMS.register("crab_boat",   () -> new TradeVehicleItem(5));
    /**
     * TradeVehicleItem has both int and boolean constructors. TRADE_BOAT and TRADE_CART use the
     * boolean one, and the other five vehicles pass an int.
     */
    public static final RegistryObject<Item> TRADE_BOAT  = ITEMS.register("trade_boat",   () -> new TradeVehicleItem(true));
    public static final RegistryObject<Item> FISHING_SKIFF = ITEMS.register("fishing_skiff", () -> new TradeVehicleItem(1));
    public static final RegistryObject<Item> CARGO_BARGE   = ITEMS.register("cargo_barge",   () -> new TradeVehicleItem(2));
    public static final RegistryObject<Item> MERCHANT_BOAT = ITEMS.register("merchant_boat", () -> new TradeVehicleItem(3));
    public static final RegistryObject<Item> TRADE_CART  = ITEMS.register("trade_cart",   () -> new TradeVehicleItem(false));
    //endregion

    //region Fleet kits
    private static final EnumMap<FleetKind, RegistryObject<Item>> FLEET = new EnumMap<>(FleetKind.class);
    static {
        // Every FleetKind constant gets one item registered under its id. Once the class is
        // initialized, the map therefore holds an entry for each constant.
        for (FleetKind kind : FleetKind.values()) {
            // The loop variable kind is a fresh effectively final variable on each pass, so each
            // supplier builds a FleetKitItem for its own constant rather than for the last one.
            FLEET.put(kind, ITEMS.register(kind.id, () -> new FleetKitItem(kind)));
        }
    }

    /**
     * Returns a non-null entry for every FleetKind, since the static block fills all constants. A
     * null argument returns null from the EnumMap.
     */
    public static RegistryObject<Item> fleet(FleetKind kind) { return FLEET.get(kind); }
    //endregion

    //region Living-world kits
    private static final EnumMap<LivingWorldKind, RegistryObject<Item>> LIVING = new EnumMap<>(LivingWorldKind.class);
    static {
        // Same pattern as the fleet loop: one LivingWorldKitItem per constant, registered under
        // that constant's id.
        for (LivingWorldKind kind : LivingWorldKind.values()) {
            LIVING.put(kind, ITEMS.register(kind.id, () -> new LivingWorldKitItem(kind)));
        }
    }

    /**
     * Non-null for every LivingWorldKind for the same reason as fleet.
     */
    public static RegistryObject<Item> living(LivingWorldKind kind) { return LIVING.get(kind); }
    //endregion

    public static Item mountDoll(MountFamily family) {
        // The switch expression names each MountFamily constant and has no default. Adding a
        // constant to MountFamily stops this from compiling until a case is added. Each get()
        // needs item registration to have already run.
        return switch (family) {
            case HORSE -> DOLL_HORSE.get();
            case PEGASUS -> DOLL_PEGASUS.get();
            case TURTLE -> DOLL_TURTLE.get();
            case BUNNY -> DOLL_BUNNY.get();
            case GECKO -> DOLL_GECKO.get();
        };
    }

    /**
     * Field initializers above call this before its declaration, which Java allows for static
     * methods. The block RegistryObject is captured and resolved only when the supplier runs.
     */
    private static RegistryObject<Item> blockItem(String name, RegistryObject<Block> block) {
        return ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
    }

    //region Buildings
    private static final EnumMap<BuildingKind, RegistryObject<Item>> BUILDINGS = new EnumMap<>(BuildingKind.class);
    static {
        // Static blocks run in textual order, so building kits are registered after the fleet and
        // living-world kits and after every field above.
        for (BuildingKind kind : BuildingKind.values()) {
            BUILDINGS.put(kind, ITEMS.register(kind.id, () -> new BuildingKitItem(kind)));
        }
    }

    /**
     * Non-null for every BuildingKind once the static block above has run.
     */
    public static RegistryObject<Item> building(BuildingKind kind) { return BUILDINGS.get(kind); }
    //endregion

    private ModItems() {}

    /**
     * Must be called on the mod event bus during setup. Without it, none of the suppliers run and
     * every get() on these entries fails.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }
}
