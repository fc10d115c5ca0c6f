/*
 * Declares every setting of the mod as one Forge configuration spec and keeps typed handles to the
 * values so that other code can read them. A static initializer walks a single builder through
 * nested sections with push and pop. Each define call returns a value handle, which is stored in a
 * public static field, and builder.build() then produces SPEC. Mount health, speed and bunny jump
 * values differ per variant, so they go into per-family lists indexed by variant. The lookup
 * methods at the end map any variant number onto those lists with floorMod, and pegasi read the
 * horse entries.
 */
package de.obdazo.mods.claysoldiers.config;

import de.obdazo.mods.claysoldiers.data.MountFamily;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ModConfig {
    /**
     * Settings for the civilization section. Like every handle below, each field is assigned
     * exactly once in the static block, and the field order here does not follow the order of
     * definition there.
     */
    public static final ForgeConfigSpec.BooleanValue CIVILIZATION;
    public static final ForgeConfigSpec.BooleanValue CROSSROADS;
    public static final ForgeConfigSpec.BooleanValue REGIONS;
    public static final ForgeConfigSpec.BooleanValue LIVING_ECONOMY;
    public static final ForgeConfigSpec.IntValue SCHOOL_SECONDS;
    public static final ForgeConfigSpec.IntValue ORDER_MINUTES;
    public static final ForgeConfigSpec.IntValue REGION_RANGE;
    public static final ForgeConfigSpec.IntValue RELAY_RANGE;
    public static final ForgeConfigSpec.IntValue RELAY_MINUTES;
    public static final ForgeConfigSpec.IntValue GUILD_SECONDS;
    public static final ForgeConfigSpec.BooleanValue PEACEFUL_CIVILIZATION;
    public static final ForgeConfigSpec.BooleanValue REALM_PROGRESSION;
    public static final ForgeConfigSpec.IntValue MAX_TOWN_BUILDINGS;
    public static final ForgeConfigSpec.IntValue CONSTRUCTION_SECONDS;
    public static final ForgeConfigSpec.IntValue CHILDHOOD_DAYS;
    public static final ForgeConfigSpec.IntValue FAMILY_DAYS;
    public static final ForgeConfigSpec.IntValue MARKET_DAYS;
    public static final ForgeConfigSpec.IntValue SEASON_DAYS;
    public static final ForgeConfigSpec.IntValue MIGRATION_DAYS;
    /**
     * Assigned last in the static block, after every other define call, so the built spec contains
     * every section declared above it.
     */
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.IntValue BUILDING_GROWTH_SECONDS;
    public static final ForgeConfigSpec.IntValue TIER_GROWTH_SECONDS;
    public static final ForgeConfigSpec.IntValue ACTOR_GROWTH_SECONDS;
    public static final ForgeConfigSpec.IntValue FLEET_GROWTH_SECONDS;
    public static final ForgeConfigSpec.IntValue FLEET_CAP;
    public static final ForgeConfigSpec.BooleanValue NATURAL_FLEET;
    public static final ForgeConfigSpec.BooleanValue NIGHT_SHELTER;
    public static final ForgeConfigSpec.IntValue NIGHT_SHELTER_PERCENT;
    public static final ForgeConfigSpec.BooleanValue LIVING_WORLD_ACTORS;
    public static final ForgeConfigSpec.BooleanValue TOWN_ENTRY_TITLES;
    public static final ForgeConfigSpec.BooleanValue MUSICIAN_MUSIC;
    public static final ForgeConfigSpec.DoubleValue MUSICIAN_VOLUME;
    public static final ForgeConfigSpec.IntValue TOWN_DENSITY_MULTIPLIER;
    public static final ForgeConfigSpec.IntValue LIVING_ACTOR_CAP;
    public static final ForgeConfigSpec.IntValue TOWN_CONNECTION_RANGE;
    public static final ForgeConfigSpec.DoubleValue SOLDIER_HEALTH;
    public static final ForgeConfigSpec.DoubleValue SOLDIER_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue SOLDIER_SPEED;
    public static final ForgeConfigSpec.DoubleValue SOLDIER_FOLLOW_RANGE;
    public static final ForgeConfigSpec.IntValue SOLDIER_DOLL_STACK_SIZE;
    public static final ForgeConfigSpec.IntValue BRICK_DOLL_STACK_SIZE;
    public static final ForgeConfigSpec.IntValue HORSE_DOLL_STACK_SIZE;
    public static final ForgeConfigSpec.IntValue PEGASUS_DOLL_STACK_SIZE;
    public static final ForgeConfigSpec.IntValue TURTLE_DOLL_STACK_SIZE;
    public static final ForgeConfigSpec.IntValue BUNNY_DOLL_STACK_SIZE;
    public static final ForgeConfigSpec.IntValue GECKO_DOLL_STACK_SIZE;
    public static final ForgeConfigSpec.BooleanValue DISPENSE_SOLDIERS;
    public static final ForgeConfigSpec.BooleanValue DISPENSE_HORSES;
    public static final ForgeConfigSpec.BooleanValue DISPENSE_PEGASI;
    public static final ForgeConfigSpec.BooleanValue DISPENSE_TURTLES;
    public static final ForgeConfigSpec.BooleanValue DISPENSE_BUNNIES;
    public static final ForgeConfigSpec.BooleanValue DISPENSE_GECKOS;
    public static final ForgeConfigSpec.BooleanValue DISPENSE_DISRUPTOR;
    public static final ForgeConfigSpec.BooleanValue DISRUPT_CLAY_BLOCKS;
    public static final ForgeConfigSpec.BooleanValue AUTOMATED_DOLL_DISRUPT;
    public static final ForgeConfigSpec.BooleanValue AUTOMATED_CLAY_DISRUPT;
    public static final ForgeConfigSpec.IntValue CLAY_DISRUPTOR_DURABILITY;
    public static final ForgeConfigSpec.IntValue HARDENED_DISRUPTOR_DURABILITY;
    public static final ForgeConfigSpec.IntValue OBSIDIAN_DISRUPTOR_DURABILITY;
    public static final ForgeConfigSpec.BooleanValue RECIPE_DYED_SOLDIERS;
    public static final ForgeConfigSpec.BooleanValue RECIPE_GLASS_SOLDIERS;
    public static final ForgeConfigSpec.BooleanValue RECIPE_RESOURCE_SOLDIERS;
    public static final ForgeConfigSpec.BooleanValue RECIPE_WASH_SOLDIERS;
    public static final ForgeConfigSpec.BooleanValue CAULDRON_WASH_SOLDIERS;
    public static final ForgeConfigSpec.BooleanValue RECIPE_RESTORE_BRICK_SOLDIERS;
    public static final ForgeConfigSpec.BooleanValue LEXICON_FORCE_UNICODE;
    public static final ForgeConfigSpec.IntValue COMMAND_RADIUS;
    public static final ForgeConfigSpec.IntValue TARGET_SCAN_INTERVAL;
    public static final ForgeConfigSpec.IntValue UTILITY_SCAN_INTERVAL;
    public static final ForgeConfigSpec.BooleanValue INSPECTION_HUD;
    public static final ForgeConfigSpec.BooleanValue COMBAT_FEEDBACK;
    public static final ForgeConfigSpec.BooleanValue NATURAL_VILLAGES;
    public static final ForgeConfigSpec.IntValue VILLAGE_RARITY;
    public static final ForgeConfigSpec.BooleanValue SISTER_VILLAGES;
    public static final ForgeConfigSpec.IntValue SISTER_VILLAGE_DISTANCE;
    public static final ForgeConfigSpec.BooleanValue AUTO_BOARD_VEHICLES;
    public static final ForgeConfigSpec.IntValue AUTO_BOARD_RADIUS;
    public static final ForgeConfigSpec.IntValue VILLAGE_POPULATION_CAP;
    public static final ForgeConfigSpec.IntValue VILLAGE_RESPAWN_SECONDS;
    public static final ForgeConfigSpec.BooleanValue VILLAGES_NEUTRAL_TO_PLAYERS;
    public static final ForgeConfigSpec.IntValue ARENA_RADIUS;
    public static final ForgeConfigSpec.IntValue SPAWNER_WAVE_SIZE;
    public static final ForgeConfigSpec.BooleanValue KINGDOMS_ENABLED;
    public static final ForgeConfigSpec.BooleanValue KINGDOM_GROWTH;
    public static final ForgeConfigSpec.IntValue KINGDOM_JOB_SECONDS;
    public static final ForgeConfigSpec.BooleanValue BUILDING_INTERACTIONS;
    public static final ForgeConfigSpec.BooleanValue CITIZEN_SOCIAL;
    public static final ForgeConfigSpec.IntValue KINGDOM_ACTIONS_PER_TICK;
    public static final ForgeConfigSpec.BooleanValue KINGDOM_RAIDS;
    public static final ForgeConfigSpec.IntValue KINGDOM_RAID_MINUTES;
    public static final ForgeConfigSpec.BooleanValue KINGDOM_CARAVANS;
    public static final ForgeConfigSpec.IntValue KINGDOM_CARAVAN_MINUTES;
    public static final ForgeConfigSpec.IntValue KINGDOM_CARAVAN_JOURNEY_MINUTES;
    public static final ForgeConfigSpec.DoubleValue KINGDOM_HERO_CHANCE;
    public static final ForgeConfigSpec.BooleanValue KINGDOM_WORLD_EVENTS;
    public static final ForgeConfigSpec.IntValue KINGDOM_EVENT_MINUTES;
    public static final ForgeConfigSpec.BooleanValue KINGDOM_TERRITORY_BUILDING;
    public static final ForgeConfigSpec.BooleanValue ANCIENT_CLAY_SITES;
    public static final ForgeConfigSpec.IntValue ANCIENT_SITE_RARITY;
    public static final ForgeConfigSpec.BooleanValue CLAY_FACTION_CAMPS;
    public static final ForgeConfigSpec.IntValue FACTION_CAMP_RARITY;
    public static final ForgeConfigSpec.BooleanValue CLAY_WORLD_THREATS;
    public static final ForgeConfigSpec.IntValue WORLD_THREAT_MINUTES;
    /**
     * The key is a mount family and the list index is the variant number, as defineMounts fills
     * the list in loop order. Only HORSE, TURTLE, BUNNY and GECKO are ever put here, so a PEGASUS
     * key has no entry, which is why the lookups redirect it.
     */
    private static final EnumMap<MountFamily, List<ForgeConfigSpec.DoubleValue>> MOUNT_HEALTH = new EnumMap<>(MountFamily.class);
    private static final EnumMap<MountFamily, List<ForgeConfigSpec.DoubleValue>> MOUNT_SPEED = new EnumMap<>(MountFamily.class);
    /**
     * Filled only while defineMounts runs for BUNNY, with one entry per bunny variant in variant
     * order. Other families add nothing to it.
     */
    private static final List<ForgeConfigSpec.DoubleValue> BUNNY_JUMP = new ArrayList<>();

    /**
     * The class only holds static state, so no instance is ever created.
     */
    private ModConfig() { }

    static {
        // Every push adds a path segment and every pop removes one, so a value's full key is its
        // section path plus its name. For example, the first soldier health value sits at entity
        // values, soldiers, maxHealth. Pushes and pops must stay balanced before build().
        final ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // This section stays open across all four defineMounts calls and is closed only by the pop
        // after the gecko call. Each call pushes and pops its own family and variant levels
        // beneath this section.
        builder.push("entity values");
        builder.push("soldiers");
        // The defineInRange arguments are key, default, minimum and maximum. Here health defaults
        // to 20 and is bounded to 0.1 through 1024.
        SOLDIER_HEALTH = builder.comment("Maximum health of a soldier.").defineInRange("maxHealth", 20D, 0.1D, 1024D);
        SOLDIER_DAMAGE = builder.comment("Base attack damage dealt by a soldier.").defineInRange("attackDamage", 1D, 0D, 2048D);
        SOLDIER_SPEED = builder.comment("Movement speed of a soldier.").defineInRange("movementSpeed", 0.3D, 0D, 256D);
        SOLDIER_FOLLOW_RANGE = builder.comment("Range in which soldiers search for targets.").defineInRange("followRange", 16D, 0D, 2048D);
        builder.pop();

        // Defaults are matched to variants by position, so horse variant 0 gets health 35 and
        // speed 1.05, and variant 10 gets 50 and 1.6. The arrays must hold at least
        // entityVariantCount() entries for the family, because defineMounts indexes them with its
        // loop counter.
        defineMounts(builder, MountFamily.HORSE,
                new double[] { 35, 30, 45, 40, 20, 35, 35, 35, 35, 30, 50 },
                new double[] { 1.05, 1.1, 0.95, 1.0, 1.2, 1.2, 1.1, 1.2, 1.15, 1.4, 1.6 });
        defineMounts(builder, MountFamily.TURTLE,
                new double[] { 40, 45, 35, 25, 30, 45, 25, 35, 30, 50 },
                new double[] { 0.8, 0.7, 0.8, 0.9, 0.8, 0.8, 0.9, 0.9, 0.9, 0.85 });
        // Bunnies and geckos get uniform defaults: filled(16, 20D) yields sixteen health entries
        // of 20.0, and filled(16, 1.0D) yields sixteen speed multipliers of 1.0.
        defineMounts(builder, MountFamily.BUNNY, filled(16, 20D), filled(16, 1.0D));
        defineMounts(builder, MountFamily.GECKO, filled(36, 20D), filled(36, 1.0D));
        builder.pop();

        // push returns the builder, so this chain opens "blocks and items" and then "dolls" inside
        // it. Two levels are now open.
        builder.push("blocks and items").push("dolls");
        // Every doll stack size comes from the same helper, so each one defaults to 16 and is
        // limited to 1 through 64.
        BRICK_DOLL_STACK_SIZE = stack(builder, "brickDollStackSize");
        SOLDIER_DOLL_STACK_SIZE = stack(builder, "soldierDollStackSize");
        HORSE_DOLL_STACK_SIZE = stack(builder, "horseDollStackSize");
        PEGASUS_DOLL_STACK_SIZE = stack(builder, "pegasusDollStackSize");
        TURTLE_DOLL_STACK_SIZE = stack(builder, "turtleDollStackSize");
        BUNNY_DOLL_STACK_SIZE = stack(builder, "bunnyDollStackSize");
        GECKO_DOLL_STACK_SIZE = stack(builder, "geckoDollStackSize");
        // Closes "dolls" and opens the sibling "dispenser behavior", still inside "blocks and
        // items".
        builder.pop().push("dispenser behavior");
        DISPENSE_SOLDIERS = builder.define("enableSoldierDispense", true);
        DISPENSE_HORSES = builder.define("enableHorseDispense", true);
        DISPENSE_PEGASI = builder.define("enablePegasusDispense", true);
        DISPENSE_TURTLES = builder.define("enableTurtleDispense", true);
        DISPENSE_BUNNIES = builder.define("enableBunnyDispense", true);
        DISPENSE_GECKOS = builder.define("enableGeckoDispense", true);
        DISPENSE_DISRUPTOR = builder.define("enableDisruptorDispense", true);
        builder.pop().push("disruptor");
        DISRUPT_CLAY_BLOCKS = builder.define("enableClayBlockDisruptMode", true);
        AUTOMATED_DOLL_DISRUPT = builder.define("enableAutomatedDollDisrupt", true);
        AUTOMATED_CLAY_DISRUPT = builder.define("enableAutomatedClayBlockDisrupt", true);
        // The obsidian default of 0 below uses this same zero rule, so that disruptor starts out
        // with no durability limit.
        CLAY_DISRUPTOR_DURABILITY = builder.comment("Durability of the clay disruptor. 0 is unbreakable.")
                .defineInRange("clayDurability", 32, 0, Integer.MAX_VALUE);
        HARDENED_DISRUPTOR_DURABILITY = builder.comment("Durability of the hardened disruptor. 0 is unbreakable.")
                .defineInRange("hardenedDurability", 128, 0, Integer.MAX_VALUE);
        OBSIDIAN_DISRUPTOR_DURABILITY = builder.comment("Durability of the obsidian disruptor. 0 is unbreakable.")
                .defineInRange("obsidianDurability", 0, 0, Integer.MAX_VALUE);
        // Two pops are needed here, one closing "disruptor" and one closing the outer "blocks and
        // items" opened together with "dolls".
        builder.pop().pop();

        builder.push("recipes");
        RECIPE_DYED_SOLDIERS = builder.define("enableDyedSoldierRecipe", true);
        RECIPE_GLASS_SOLDIERS = builder.define("enableDyedGlassSoldierRecipe", true);
        RECIPE_RESOURCE_SOLDIERS = builder.define("enableResourceSoldierRecipe", true);
        RECIPE_WASH_SOLDIERS = builder.define("enableSoldierWashRecipe", true);
        CAULDRON_WASH_SOLDIERS = builder.define("enableCauldronSoldierWash", true);
        RECIPE_RESTORE_BRICK_SOLDIERS = builder.define("enableBrickSoldierReverseRecipe", true);
        builder.pop();

        builder.push("lexicon");
        LEXICON_FORCE_UNICODE = builder.define("forceUnicodeFont", false);
        builder.pop();

        builder.push("battle control");
        // Bounds the staff radius to 4 through 128 blocks, with 32 as the default.
        COMMAND_RADIUS = builder.comment("Radius in which the Battle Command Staff issues orders.")
                .defineInRange("commandRadius", 32, 4, 128);
        TARGET_SCAN_INTERVAL = builder.comment("Ticks between staggered target scans. Higher values improve very large battles.")
                .defineInRange("targetScanInterval", 10, 2, 100);
        UTILITY_SCAN_INTERVAL = builder.comment("Ticks between staggered item, chest, mount, and support scans.")
                .defineInRange("utilityScanInterval", 40, 10, 200);
        AUTO_BOARD_VEHICLES = builder.comment("Idle soldiers approach and board nearby available vehicles. Staff orders, combat and assigned trade crews take priority.")
                .define("autoBoardVehicles", true);
        AUTO_BOARD_RADIUS = builder.comment("Loaded-block search radius for automatic vehicle boarding.")
                .defineInRange("autoBoardRadius", 12, 2, 24);
        INSPECTION_HUD = builder.define("inspectionHud", true);
        COMBAT_FEEDBACK = builder.define("combatFeedback", true);
        builder.pop();

        builder.push("natural clay villages");
        // The key "enabled" is also used in the "clay soldiers world" and "civilization" sections.
        // The keys stay distinct only because each one sits under a different pushed section.
        NATURAL_VILLAGES = builder.comment("Generate rare miniature clay villages in new Overworld chunks.")
                .define("enabled", true);
        VILLAGE_RARITY = builder.comment("Average eligible chunks per village. Larger values make villages rarer.")
                .defineInRange("rarity", 180, 16, 10000);
        SISTER_VILLAGES = builder.comment("Try to give each natural village one same-color sister in newly explored chunks. Paired sisters do not generate further sisters. No distant chunks are force-loaded.")
                .define("sisterVillages", true);
        // The lower bound of 256 is twice the 128-block minimum spacing stated in the comment, so
        // the allowed maximum is always above the minimum spacing.
        SISTER_VILLAGE_DISTANCE = builder.comment("Maximum horizontal distance between sister cores. Minimum spacing is 128 blocks. Suitable dry, flat land and newly explored chunks are required; oceans and mountains can prevent a pair.")
                .defineInRange("sisterVillageMaxDistance", 1000, 256, 4096);
        VILLAGE_POPULATION_CAP = builder.defineInRange("populationCap", 18, 2, 64);
        VILLAGE_RESPAWN_SECONDS = builder.defineInRange("respawnSeconds", 90, 10, 3600);
        VILLAGES_NEUTRAL_TO_PLAYERS = builder.define("neutralToPlayers", true);
        builder.pop();

        builder.push("arena tools");
        ARENA_RADIUS = builder.defineInRange("controllerRadius", 32, 8, 128);
        SPAWNER_WAVE_SIZE = builder.defineInRange("defaultWaveSize", 8, 1, 64);
        builder.pop();

        builder.push("clay soldiers world");
        KINGDOMS_ENABLED = builder.comment("Enable persistent clay kingdoms, jobs, growth, trade, quests, and wars.")
                .define("enabled", true);
        KINGDOM_GROWTH = builder.define("settlementGrowth", true);
        BUILDING_GROWTH_SECONDS = builder.comment("Minimum real-time seconds between construction attempts. Existing buildings are never removed.")
                .defineInRange("buildingGrowthSeconds", 120, 10, 86400);
        TIER_GROWTH_SECONDS = builder.comment("Minimum seconds between tier upgrades; still requires the normal resources.")
                .defineInRange("tierGrowthSeconds", 600, 60, 86400);
        ACTOR_GROWTH_SECONDS = builder.defineInRange("actorGrowthSeconds", 120, 10, 86400);
        FLEET_GROWTH_SECONDS = builder.defineInRange("fleetGrowthSeconds", 300, 30, 86400);
        // A cap of 0 is allowed, and the naturalFleet toggle is a separate boolean defined on the
        // next line.
        FLEET_CAP = builder.defineInRange("naturalFleetCap", 6, 0, 12);
        NATURAL_FLEET = builder.define("naturalFleet", true);
        NIGHT_SHELTER = builder.comment("Peaceful soldiers walk into matching buildings at night and return at sunrise. No soldiers are deleted.")
                .define("nightShelter", true);
        NIGHT_SHELTER_PERCENT = builder.comment("Percentage of eligible soldiers sent indoors; the remainder stay outside.")
                .defineInRange("nightShelterPercent", 85, 0, 100);
        CITIZEN_SOCIAL = builder.comment("Allow peaceful idle residents to chat, share real meals and gather around musicians.")
                .define("citizenSocialActivities", true);
        BUILDING_INTERACTIONS = builder.comment("Allow idle town residents to visit shared buildings, carry real supplies, work and rest.")
                .define("citizenBuildingInteractions", true);
        KINGDOM_JOB_SECONDS = builder.comment("Seconds between loaded kingdom job production cycles.")
                .defineInRange("jobCycleSeconds", 10, 2, 300);
        KINGDOM_ACTIONS_PER_TICK = builder.comment("Maximum queued kingdom block placements per server tick.")
                .defineInRange("worldActionsPerTick", 6, 1, 64);
        KINGDOM_RAIDS = builder.define("kingdomWars", true);
        KINGDOM_RAID_MINUTES = builder.defineInRange("minutesBetweenWarChecks", 30, 1, 1440);
        KINGDOM_CARAVANS = builder.define("tradeCaravans", true);
        KINGDOM_CARAVAN_MINUTES = builder.defineInRange("minutesBetweenCaravans", 12, 1, 1440);
        KINGDOM_CARAVAN_JOURNEY_MINUTES = builder.comment("Loaded travel minutes before an undelivered caravan is cancelled. Unloaded time does not count.")
                .defineInRange("caravanJourneyMinutes", 10, 1, 120);
        // Read as a probability, since the range is 0 through 1. The default 0.08 corresponds to 8
        // percent.
        KINGDOM_HERO_CHANCE = builder.defineInRange("heroChance", 0.08D, 0D, 1D);
        KINGDOM_WORLD_EVENTS = builder.comment("Enable festivals, shortages, migrations, unrest, discoveries and other kingdom events.")
                .define("worldEvents", true);
        KINGDOM_EVENT_MINUTES = builder.defineInRange("minutesBetweenEvents", 20, 2, 1440);
        KINGDOM_TERRITORY_BUILDING = builder.comment("Allow kingdoms to build roads, districts, watchtowers, outposts and monuments.")
                .define("territoryBuilding", true);
        ANCIENT_CLAY_SITES = builder.define("ancientClaySites", true);
        ANCIENT_SITE_RARITY = builder.comment("Average eligible new chunks per ancient clay site.")
                .defineInRange("ancientSiteRarity", 520, 32, 20000);
        CLAY_FACTION_CAMPS = builder.define("independentFactionCamps", true);
        FACTION_CAMP_RARITY = builder.comment("Average eligible new chunks per independent faction camp.")
                .defineInRange("factionCampRarity", 360, 24, 20000);
        CLAY_WORLD_THREATS = builder.define("majorWorldThreats", true);
        WORLD_THREAT_MINUTES = builder.comment("Minimum minutes between major threats once a Town exists.")
                .defineInRange("minutesBetweenWorldThreats", 75, 10, 1440);
        builder.pop();

        builder.push("living world");
        LIVING_WORLD_ACTORS = builder.comment("Populate loaded settlements with mills, performers and miniature transport.")
                .define("naturalActors", true);
        TOWN_ENTRY_TITLES = builder.define("townEntryTitles", true);
        MUSICIAN_MUSIC = builder.define("musicianMusic", true);
        // The range allows up to 2.0, which is above the 0.8 default.
        MUSICIAN_VOLUME = builder.defineInRange("musicianVolume", 0.8D, 0D, 2D);
        TOWN_DENSITY_MULTIPLIER = builder.comment("Village attempt multiplier in NEW chunks. 2 turns rarity 180 into one attempt per 90 chunks before terrain checks.")
                .defineInRange("villageAttemptMultiplier", 2, 1, 4);
        // A value of 0 is allowed within the 0 to 24 range.
        LIVING_ACTOR_CAP = builder.defineInRange("actorsPerTown", 12, 0, 24);
        TOWN_CONNECTION_RANGE = builder.defineInRange("connectionRange", 160, 32, 192);
        builder.pop();

        builder.push("civilization");
        PEACEFUL_CIVILIZATION = builder.comment("Disable automatic kingdom wars, unrest armies and world threats. Manual arena teams and player orders still work.")
                .define("peacefulCivilization", false);
        REALM_PROGRESSION = builder.comment("Require completed housing and civic infrastructure before town tier advancement. Never demotes existing towns.")
                .define("earnedProgression", true);
        MAX_TOWN_BUILDINGS = builder.comment("Maximum planned buildings per settlement; existing buildings are never deleted.")
                .defineInRange("maxTownBuildings", 32, 8, 128);
        // This "enabled" key resolves to the civilization section path, so it does not collide
        // with the identically named keys in earlier sections.
        CIVILIZATION = builder.comment("Households, needs-led construction, supply chains, markets, councils and migration. Existing buildings are retained. Loaded towns only.")
                .define("enabled", true);
        CROSSROADS = builder.comment("Supply-led caravans, noticeboards, funded public works, ambassadors and civilian reactions. Requires civilization enabled; never forces chunks to load.")
                .define("kingdomsAndCrossroads", true);
        REGIONS = builder.comment("Regional capitals, relay shipments, food aid, planning districts and civilian guilds. No forced chunk loading.")
                .define("connectedKingdoms", true);
        REGION_RANGE = builder.defineInRange("regionalCapitalRange", 1000, 64, 4096);
        RELAY_RANGE = builder.comment("Maximum separation of consecutive regional relay stops. Each entire leg must be loaded to depart.")
                .defineInRange("relayLegRange", 192, 32, 256);
        RELAY_MINUTES = builder.defineInRange("regionalShipmentMinutes", 12, 1, 1440);
        GUILD_SECONDS = builder.comment("Active training time with an experienced worker at a guildhall, per civilian rank.")
                .defineInRange("guildTrainingSeconds", 120, 30, 3600);
        LIVING_ECONOMY = builder.comment("Schools, family businesses, physical production, market pricing and optional civic taxes. Requires civilization; trade orders also require connected kingdoms.")
                .define("livingEconomy", true);
        SCHOOL_SECONDS = builder.comment("Active class time per child per Minecraft day, with a teacher present.")
                .defineInRange("schoolLessonSeconds", 60, 15, 600);
        ORDER_MINUTES = builder.comment("Minimum time between standing-order departures; loaded routes only.")
                .defineInRange("standingOrderMinutes", 12, 1, 1440);
        CONSTRUCTION_SECONDS = builder.comment("Builder working seconds per new building, plus delivery and walking time.")
                .defineInRange("constructionSeconds", 180, 30, 3600);
        CHILDHOOD_DAYS = builder.defineInRange("childhoodDays", 3, 1, 64);
        FAMILY_DAYS = builder.comment("Minimum Minecraft days between births per household. Requires two adults, a home, food and population space.")
                .defineInRange("familyGrowthDays", 6, 2, 64);
        MARKET_DAYS = builder.defineInRange("marketDays", 3, 1, 32);
        SEASON_DAYS = builder.defineInRange("seasonDays", 8, 2, 64);
        MIGRATION_DAYS = builder.comment("Minimum Minecraft days between household migration attempts. Loaded connected same-team towns only.")
                .defineInRange("migrationDays", 4, 1, 64);
        builder.pop();

        // All sections have been popped by this point, so build() runs with the builder back at
        // its root level.
        SPEC = builder.build();
    }

    /**
     * The shared definition for doll stack sizes: a default of 16 within the range 1 through 64.
     * Each caller supplies only the key name.
     */
    private static ForgeConfigSpec.IntValue stack(final ForgeConfigSpec.Builder builder, final String name) {
        return builder.defineInRange(name, 16, 1, 64);
    }
    /**
     * Defines one maxHealth and one movementSpeed value per variant of the family, under a family
     * section and then a per-variant section named by variantName(i). For bunnies it also defines
     * jumpMovementSpeed with a default of 0.42. The health and speed handles are collected in
     * variant order and stored in MOUNT_HEALTH and MOUNT_SPEED, which the lookup methods read. The
     * caller must already have an enclosing section open, and this method leaves the builder at
     * that same level.
     */
    private static void defineMounts(final ForgeConfigSpec.Builder builder, final MountFamily family,
                                     final double[] health, final double[] speed) {
        final List<ForgeConfigSpec.DoubleValue> healthValues = new ArrayList<>();
        final List<ForgeConfigSpec.DoubleValue> speedValues = new ArrayList<>();
        String s;
        // Picks the section name for the family. A family outside the five listed cases ends the
        // static initializer with an error, so no section is pushed for it.
        switch(family)
        {
            case HORSE:
                s = "horses";
                break;
            case TURTLE:
                s = "turtles";
                break;
            case BUNNY:
                s = "bunnies";
                break;
            case GECKO:
                s = "geckos";
                break;
            case PEGASUS:
                s = "pegasi";
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        builder.push(s);
        // The variant count comes from the family, not from the array lengths. Extra array entries
        // are ignored, and a shorter array would throw ArrayIndexOutOfBoundsException.
        for(int i = 0; i < family.entityVariantCount(); i++) {
            // Each variant gets its own section, which lets every variant reuse the keys maxHealth
            // and movementSpeed without colliding.
            builder.push(family.variantName(i));
            healthValues.add(builder.comment("Maximum health of this mount type.")
                    .defineInRange("maxHealth", health[i], 0D, 1024D));
            speedValues.add(builder.comment("Movement speed multiplier of this mount type.")
                    .defineInRange("movementSpeed", speed[i], 0D, 256D));
            // The jump list is appended inside the same loop, so BUNNY_JUMP index i lines up with
            // bunny variant i.
            if(family == MountFamily.BUNNY) {
                BUNNY_JUMP.add(builder.comment("Jumping movement speed of this bunny type.")
                        .defineInRange("jumpMovementSpeed", 0.42D, 0D, 256D));
            }
            // Closes the variant section before the next iteration opens another one, keeping the
            // variant sections as siblings.
            builder.pop();
        }
        builder.pop();
        // The lists are published only after the loop completes. A later call for the same family
        // would replace these lists, not extend them.
        MOUNT_HEALTH.put(family, healthValues);
        MOUNT_SPEED.put(family, speedValues);
    }
    /**
     * Builds an array of count copies of value. For example, filled(3, 20D) returns {20.0, 20.0,
     * 20.0}.
     */
    private static double[] filled(final int count, final double value) {
        final double[] values = new double[count];
        Arrays.fill(values, value);
        return values;
    }

    /**
     * Returns the configured maximum health for a family and variant. The variant is wrapped into
     * range, so any int is accepted. For instance, if the horse family reports 11 variants,
     * variant 13 reads index 2 and variant -1 reads index 10. The wrap uses the count of the
     * redirected family, so a pegasus variant is wrapped by the horse count.
     */
    public static double mountHealth(final MountFamily family, final int variant) {
        // pegasi use the horse entries
        final MountFamily configFamily = family == MountFamily.PEGASUS ? MountFamily.HORSE : family;
        // The family is resolved first because MOUNT_HEALTH has no PEGASUS key. Without the
        // redirect, get would return null for pegasi.
        final List<ForgeConfigSpec.DoubleValue> values = MOUNT_HEALTH.get(configFamily);
        // floorMod is used instead of %, because % would give a negative index for negative
        // variants, while floorMod always returns a value from 0 to count minus 1.
        return values.get(Math.floorMod(variant, configFamily.entityVariantCount())).get();
    }

    /**
     * Works the same way as mountHealth, but reads the speed lists. It shares the pegasus-to-horse
     * redirect and the floorMod wrap, so one family and variant pair maps to the same position in
     * both lists.
     */
    public static double mountMovementMultiplier(final MountFamily family, final int variant) {
        final MountFamily configFamily = family == MountFamily.PEGASUS ? MountFamily.HORSE : family;
        final List<ForgeConfigSpec.DoubleValue> values = MOUNT_SPEED.get(configFamily);
        return values.get(Math.floorMod(variant, configFamily.entityVariantCount())).get();
    }

    /**
     * Wraps by the size of BUNNY_JUMP, not by a family count, so the index always falls within the
     * list. For example, with sixteen entries, variant 17 reads entry 1 and variant -2 reads entry
     * 14.
     */
    public static double bunnyJumpSpeed(final int variant) {
        return BUNNY_JUMP.get(Math.floorMod(variant, BUNNY_JUMP.size())).get();
    }
}
