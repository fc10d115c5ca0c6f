/*
 * Game tests for town governance, run against a shared harbor fixture structure. setup lays out
 * ground, creates a yellow kingdom with resources, and registers matching entries in the village
 * and civilization data. The tests then call RealmManager, RealmManagement and CrossroadsTrade and
 * assert on RealmData and kingdom state. finish discards the kingdom's residents and buildings and
 * removes its entries from every data store, so later tests do not inherit its state. save and
 * defaults work on fresh RealmData objects and need no world setup.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class RealmGameTests {
    @GameTestGenerator
    public static Collection<TestFunction> tests() {
        return List.of(test("realm_save", RealmGameTests::save), test("realm_defaults", RealmGameTests::defaults),
            test("realm_budget", RealmGameTests::budget), test("realm_authority", RealmGameTests::authority),
            test("realm_names", RealmGameTests::names), test("realm_progression", RealmGameTests::progression),
            test("realm_reserve", RealmGameTests::reserve), test("realm_reconstruction", RealmGameTests::reconstruction),
            test("realm_obstructed_repair", RealmGameTests::obstruction), test("realm_landmarks", RealmGameTests::landmarks));
    }

    private static TestFunction test(String id, Consumer<GameTestHelper> body) {
        // Every test uses the same fixture structure, a 200-tick limit, 5 setup ticks and the
        // required flag, under the name claysoldiers.<id>.
        return new TestFunction(id, "claysoldiers." + id, "claysoldiers:harbor_fixture", 200, 5L, true, body);
    }

    private static ClayKingdomData.Kingdom setup(GameTestHelper helper) {
        // Fills the bottom four layers of a 32 by 32 area with one block and the seventeen layers
        // above with another, giving every test the same ground around the kingdom core at
        // relative (9, 4, 9).
        for (var pos : BlockPos.m_121976_(0, 0, 0, 31, 3, 31)) helper.m_177245_(pos, Blocks.f_50493_);
        for (var pos : BlockPos.m_121976_(0, 4, 0, 31, 20, 31)) helper.m_177245_(pos, Blocks.f_50016_);
        helper.m_177100_().m_8615_(6_000L);
        var kingdom = ClayKingdomData.get(helper.m_177100_()).ensure(helper.m_177449_(new BlockPos(9, 4, 9)), TeamType.YELLOW, true);
        // Gives the kingdom resources before the tests run; the reserve and reconstruction tests
        // read and change these amounts.
        ClayKingdomData.get(helper.m_177100_()).addResources(kingdom, 200, 200, 30);
        VillageTownData.get(helper.m_177100_()).towns.put(kingdom.id(), new VillageTownData.Town());
        CivilizationData.get(helper.m_177100_()).town(kingdom.id()).specialty = "farming";
        return kingdom;
    }

    private static ClaySoldierEntity citizen(GameTestHelper helper, ClayKingdomData.Kingdom kingdom) {
        // Citizens spawn at (10.5, 4, 10.5) next to the core, as builders on the kingdom's team.
        var citizen = helper.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(10.5, 4D, 10.5));
        citizen.setTeam(kingdom.team()); citizen.setVillageSoldier(true);
        citizen.setKingdom(kingdom.id(), KingdomJob.BUILDER); return citizen;
    }

    private static ClayBuildingEntity building(GameTestHelper helper, ClayKingdomData.Kingdom kingdom, BuildingKind kind) {
        // Buildings spawn at (17.5, 4, 17.5), the same lot the ruin tests use, and are assigned to
        // the kingdom.
        var building = helper.m_177173_(ModEntities.building(kind).get(), new Vec3(17.5, 4D, 17.5));
        building.setTeam(kingdom.team()); building.ownership(null, kingdom.id(), true); return building;
    }

    private static void finish(GameTestHelper helper, ClayKingdomData.Kingdom kingdom) {
        for (ClaySoldierEntity resident : CivilizationManager.residents(helper.m_177100_(), kingdom)) {
            // Clears each resident's building cargo before removing it.
            resident.setBuildingCargo(ItemStack.f_41583_); resident.m_146870_();
        }
        for (ClayBuildingEntity building : CivilizationManager.buildings(helper.m_177100_(), kingdom)) building.m_146870_();
        ClayKingdomData.get(helper.m_177100_()).removeAt(kingdom.core());
        RealmData.get(helper.m_177100_()).towns.remove(kingdom.id());
        CivilizationData.get(helper.m_177100_()).towns.remove(kingdom.id());
        CrossroadsData.get(helper.m_177100_()).towns.remove(kingdom.id());
        // Removes the town from all four data stores, because these stores are looked up by
        // kingdom id.
        VillageTownData.get(helper.m_177100_()).towns.remove(kingdom.id()); helper.m_177412_();
    }

    private static void save(GameTestHelper helper) {
        // A fresh RealmData outside the level, so this round trip touches no saved world state.
        var data = new RealmData(); var id = UUID.randomUUID(); var town = data.town(id);
        town.policy = RealmData.Policy.TRADE; town.reserve = 64; town.budget = 96; town.spent = 24; town.wars = false;
        town.wasAtWar = true; town.founded = 250L; town.budgetDay = 3L; town.recoveryUntil = 90_000L; town.nextRepair = 70_000L;
        // The ruin carries a building id and a yaw of 90, so the optional Building key and the
        // float Yaw are both written and read back.
        town.ruins.add(new RealmData.Ruin(BuildingKind.TIMBER_COTTAGE.id, new BlockPos(1, 64, 2), UUID.randomUUID(), 90F));
        // Writes to a new compound and loads it again; every field was set away from its default
        // so a dropped key would show up.
        var copy = RealmData.load(data.m_7176_(new CompoundTag())).town(id);
        helper.m_246336_(copy.policy == town.policy && copy.reserve == 64 && copy.budget == 96 && copy.spent == 24
            && !copy.wars && copy.wasAtWar && copy.founded == 250L && copy.budgetDay == 3L
            && copy.recoveryUntil == 90_000L && copy.nextRepair == 70_000L && copy.ruins.equals(town.ruins),
            "governance and ruins survive save"); helper.m_177412_();
    }

    private static void defaults(GameTestHelper helper) {
        var root = new CompoundTag(); var towns = new ListTag(); var town = new CompoundTag();
        // The town has only an Id and a bad policy, so every other key is missing and load falls
        // back to its defaults.
        var id = UUID.randomUUID(); town.m_128362_("Id", id); town.m_128359_("Policy", "unknown"); towns.add(town); root.m_128365_("Towns", towns);
        var migrated = RealmData.load(root).town(id);
        helper.m_246336_(migrated.wars && migrated.reserve == 16 && migrated.budget == 32 && migrated.policy == RealmData.Policy.BALANCED, "legacy defaults");
        // The same tag is already inside root, so reloading sees the new values: -100 clamps to 0,
        // 500 to 256 and -1 to 0.
        town.m_128405_("Reserve", -100); town.m_128405_("Budget", 500); town.m_128405_("Spent", -1);
        migrated = RealmData.load(root).town(id);
        helper.m_246336_(migrated.reserve == 0 && migrated.budget == 256 && migrated.spent == 0, "bad saved limits clamped"); helper.m_177412_();
    }

    private static void budget(GameTestHelper helper) {
        // With budget 16, spending exactly 16 must be allowed; after that, a cost of 1 and a
        // negative cost must both be refused.
        var kingdom = setup(helper); var town = RealmData.get(helper.m_177100_()).town(kingdom.id()); town.budget = 16;
        helper.m_246336_(RealmManager.canSpend(helper.m_177100_(), kingdom, 16), "full budget initially available");
        RealmManager.spent(helper.m_177100_(), kingdom, 16);
        helper.m_246336_(!RealmManager.canSpend(helper.m_177100_(), kingdom, 1) && !RealmManager.canSpend(helper.m_177100_(), kingdom, -1), "no overspending or negative costs");
        // The two times sit on either side of a day boundary of 24,000 ticks: if budgetDay is 3,
        // then 95,999 is still day 3 and spent stays 16, while 96,000 starts day 4 and resets it.
        long day = town.budgetDay; RealmManager.resetBudget(town, day * 24_000L + 23_999L);
        helper.m_246336_(town.spent == 16, "same day no reset");
        RealmManager.resetBudget(town, (day + 1L) * 24_000L);
        helper.m_246336_(town.spent == 0, "next day replenishes budget"); finish(helper, kingdom);
    }

    private static void authority(GameTestHelper helper) {
        var kingdom = setup(helper); var owner = UUID.randomUUID(); var stranger = UUID.randomUUID();
        // Before any claim, a stranger without the operator flag may not edit.
        helper.m_246336_(!RealmManagement.mayEdit(kingdom, stranger, false), "unowned town still read only until claim");
        ClayKingdomData.get(helper.m_177100_()).claim(kingdom, owner);
        // The third argument lets a stranger edit, while an owner can edit without it.
        helper.m_246336_(RealmManagement.mayEdit(kingdom, owner, false) && !RealmManagement.mayEdit(kingdom, stranger, false)
            && RealmManagement.mayEdit(kingdom, stranger, true), "owner/operator only");
        RealmData.get(helper.m_177100_()).town(kingdom.id()).wars = false;
        helper.m_246336_(!RealmManager.permitsWar(helper.m_177100_(), kingdom), "town opt out prevents war"); finish(helper, kingdom);
    }

    private static void names(GameTestHelper helper) {
        // The expected result shows the surrounding spaces, the newline and the trailing
        // characters removed, and the inner words joined.
        helper.m_246336_(RealmManager.cleanName("  Oak\nTown\u00c2\u00a7  ").equals("OakTown"), "control and formatting stripped");
        // A 100-character name is cut to 32, and null becomes an empty string.
        helper.m_246336_(RealmManager.cleanName("x".repeat(100)).length() == 32 && RealmManager.cleanName(null).isEmpty(), "bounded names"); helper.m_177412_();
    }

    private static void progression(GameTestHelper helper) {
        var kingdom = setup(helper);
        // setup gives ample resources but no housing, so growth must still be refused.
        helper.m_246336_(!RealmManager.mayGrow(helper.m_177100_(), kingdom), "resources alone do not unlock growth");
        var home = building(helper, kingdom, BuildingKind.TIMBER_COTTAGE);
        helper.m_246336_(RealmManager.mayGrow(helper.m_177100_(), kingdom), "completed cottage supplies four beds for hamlet");
        // Reopening construction on the same cottage must turn growth off again.
        home.beginConstruction();
        helper.m_246336_(!RealmManager.mayGrow(helper.m_177100_(), kingdom), "unfinished housing does not count"); finish(helper, kingdom);
    }

    private static void reserve(GameTestHelper helper) {
        var kingdom = setup(helper); var worker = citizen(helper, kingdom);
        // A second kingdom at (25, 4, 25) serves as the trade partner.
        var other = ClayKingdomData.get(helper.m_177100_()).ensure(helper.m_177449_(new BlockPos(25, 4, 25)), TeamType.YELLOW, true);
        RealmData.get(helper.m_177100_()).town(kingdom.id()).reserve = 128;
        // Sets food to exactly 128, equal to the new reserve, so any export would drop it below
        // the reserve.
        ClayKingdomData.get(helper.m_177100_()).addResources(kingdom, 0, 128 - kingdom.food(), 0);
        helper.m_246336_(!CrossroadsTrade.load(helper.m_177100_(), kingdom, other, worker) && kingdom.food() == 128, "no export below configured depot reserve");
        RealmData.get(helper.m_177100_()).town(kingdom.id()).policy = RealmData.Policy.TRADE; RealmManager.economy(helper.m_177100_(), kingdom);
        helper.m_246336_(kingdom.food() == 128, "trade policy honors reserve");
        RealmData.get(helper.m_177100_()).town(kingdom.id()).policy = RealmData.Policy.FARMING;
        // Sets materials to zero so that the farming policy has nothing to convert.
        ClayKingdomData.get(helper.m_177100_()).addResources(kingdom, -kingdom.materials(), 0, 0);
        RealmManager.economy(helper.m_177100_(), kingdom);
        helper.m_246336_(kingdom.food() == 128, "farming policy cannot convert missing materials");
        ClayKingdomData.get(helper.m_177100_()).addResources(kingdom, 1, 0, 0);
        RealmManager.economy(helper.m_177100_(), kingdom);
        // One added material becomes two food: 128 rises to 130 and materials fall to 0.
        helper.m_246336_(kingdom.food() == 130 && kingdom.materials() == 0, "farming conversion consumes its material");
        // The partner kingdom is not known to finish, so its entries are removed here.
        ClayKingdomData.get(helper.m_177100_()).removeAt(other.core()); CivilizationData.get(helper.m_177100_()).towns.remove(other.id());
        finish(helper, kingdom);
    }

    private static void reconstruction(GameTestHelper helper) {
        var kingdom = setup(helper); citizen(helper, kingdom); var data = RealmData.get(helper.m_177100_()); var town = data.town(kingdom.id());
        // Marks the town as having been at war and links the cottage record to a building id that
        // no longer exists, leaving only the ruin.
        town.wasAtWar = true; var oldId = UUID.randomUUID(); var records = VillageTownData.get(helper.m_177100_()).towns.get(kingdom.id());
        records.buildings.put(BuildingKind.TIMBER_COTTAGE.id, oldId);
        // The ruin sits on the building lot with yaw 90, so the rebuilt site should face the same
        // way.
        town.ruins.add(new RealmData.Ruin(BuildingKind.TIMBER_COTTAGE.id, helper.m_177449_(new BlockPos(17, 4, 17)), oldId, 90F));
        int before = kingdom.materials(); RealmManager.update(helper.m_177100_(), kingdom);
        var civ = CivilizationData.get(helper.m_177100_()).town(kingdom.id()); var replacementId = civ.project;
        // One update must start the repair: it takes 16 materials, records 16 spent, removes the
        // ruin and sets the civilization project.
        helper.m_246336_(replacementId != null && town.ruins.isEmpty() && kingdom.materials() == before - 16 && town.spent == 16, "recovery consumes exact materials and one ruined lot");
        var replacement = (ClayBuildingEntity) helper.m_177100_().m_8791_(replacementId);
        // The new building must be incomplete and hold 8 of the item in its stock.
        helper.m_246336_(replacement != null && !replacement.complete() && replacement.stock().m_18947_(Items.f_42647_) == 8, "rebuilding remains a real construction site");
        // The cottage record now points at the new id instead of the old one, and the facing stays
        // at 90.
        helper.m_246336_(records.buildings.size() == 1 && records.buildings.get(BuildingKind.TIMBER_COTTAGE.id).equals(replacementId)
            && replacement.m_146908_() == 90F, "repair reuses original lot and facing");
        // A second update must neither start another project nor charge again.
        RealmManager.update(helper.m_177100_(), kingdom);
        helper.m_246336_(replacementId.equals(CivilizationData.get(helper.m_177100_()).town(kingdom.id()).project) && kingdom.materials() == before - 16, "no duplicate repair or charge"); finish(helper, kingdom);
    }

    private static void obstruction(GameTestHelper helper) {
        var kingdom = setup(helper); citizen(helper, kingdom); var town = RealmData.get(helper.m_177100_()).town(kingdom.id()); town.wasAtWar = true;
        // This ruin uses the short form, with no building id and yaw 0.
        town.ruins.add(new RealmData.Ruin(BuildingKind.TIMBER_COTTAGE.id, helper.m_177449_(new BlockPos(17, 4, 17))));
        // Places a block on the ruin's position before the update runs.
        helper.m_177107_(17, 4, 17, Blocks.f_50087_); int before = kingdom.materials(); RealmManager.update(helper.m_177100_(), kingdom);
        // With the lot blocked, the ruin, the materials and the project must all stay as they
        // were.
        helper.m_246336_(town.ruins.size() == 1 && kingdom.materials() == before && CivilizationData.get(helper.m_177100_()).town(kingdom.id()).project == null, "obstruction blocks all repair mutations");
        helper.m_246336_(helper.m_177232_(new BlockPos(17, 4, 17)).m_60713_(Blocks.f_50087_), "player chest preserved"); finish(helper, kingdom);
    }

    private static void landmarks(GameTestHelper helper) {
        var kingdom = setup(helper); var origin = helper.m_177449_(new BlockPos(17, 4, 17));
        // A block at height 8, four above the origin's height of 4, must make the lighthouse site
        // invalid; clearing it must make the site valid again.
        helper.m_177107_(17, 8, 17, Blocks.f_50069_);
        helper.m_246336_(!ClayBuildingEntity.validSite(helper.m_177100_(), origin, BuildingKind.LIGHTHOUSE), "beacon height preflight rejects low ceiling");
        helper.m_177107_(17, 8, 17, Blocks.f_50016_);
        helper.m_246336_(ClayBuildingEntity.validSite(helper.m_177100_(), origin, BuildingKind.LIGHTHOUSE), "clear lighthouse site");
        for (BuildingKind kind : List.of(BuildingKind.MINI_CASTLE, BuildingKind.GRAND_MARKET, BuildingKind.LIGHTHOUSE, BuildingKind.MONUMENT)) {
            // For each landmark kind, checks that the entity can be created and has parts, that
            // its item exists, and that a recipe is loaded under claysoldiers:<kind id>.
            var building = ModEntities.building(kind).get().m_20615_(helper.m_177100_());
            helper.m_246336_(building != null && building.getParts().length > 0 && ModItems.building(kind).get() != Items.f_41852_, "registered landmark has collision and kit");
            helper.m_246336_(helper.m_177100_().m_7465_().m_44043_(new ResourceLocation("claysoldiers", kind.id)).isPresent(), "landmark crafting recipe loaded");
        } finish(helper, kingdom);
    }
}
