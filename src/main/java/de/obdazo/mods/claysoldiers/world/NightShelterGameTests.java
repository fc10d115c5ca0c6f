/*
 * Registers six game tests for the night shelter routine, each run in the shared harbor fixture
 * structure. Every test first calls setup, which turns the routine on at 85 percent, lays a flat
 * floor, moves the clock to night and creates a blue kingdom. It then spawns an inn through home
 * and soldiers through citizen. Tests drive NightShelter directly through plan, quota and
 * eligible, or through each soldier's nightShelter assign and approach calls, and check the
 * results with assertions and timed sequences. Each test ends in finish, which resets the clock,
 * removes every non-player entity and the kingdom record, then reports success; config changes are
 * global and carry over to later tests.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.block.entity.VillageCoreBlockEntity;
import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.FormationType;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.data.UpgradeType;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClayConstructEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.LivingWorldEntity;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NightShelterGameTests {
    /**
     * Lists the six scenarios with their tick limits; the two longest, 700 and 450, belong to the
     * tests that wait for twenty soldiers to walk indoors on their own.
     */
    @GameTestGenerator
    public static Collection<TestFunction> tests() {
        return List.of(
            test("night_quota_sunrise", 700, NightShelterGameTests::quota),
            test("night_save_restore", 180, NightShelterGameTests::save),
            test("night_commands_and_combat", 150, NightShelterGameTests::commands),
            test("night_missing_and_blocked", 250, NightShelterGameTests::blocked),
            test("night_config_and_free_soldiers", 450, NightShelterGameTests::free),
            test("night_population_count", 150, NightShelterGameTests::population));
    }

    /**
     * Each test uses its own name as batch, prefixes the mod namespace for the test name, loads
     * the shared harbor fixture, needs no setup ticks and is marked required, so its failure fails
     * the run.
     */
    private static TestFunction test(String name, int ticks, Consumer<GameTestHelper> run) {
        return new TestFunction(name, "claysoldiers." + name, "claysoldiers:harbor_fixture",
            ticks, 0L, true, run);
    }

    /**
     * Config is set globally, so every test restarts with shelter on at 85 percent even if an
     * earlier test switched it off. The two loops give a 32 by 32 base four blocks deep and clear
     * the space above it up to y 26, so soldiers stand at y 4. The kingdom is created at the
     * absolute position of relative (16, 4, 16), which population later reuses as the core block
     * spot.
     */
    private static ClayKingdomData.Kingdom setup(GameTestHelper h) {
        ModConfig.NIGHT_SHELTER.set(true);
        ModConfig.NIGHT_SHELTER_PERCENT.set(85);
        for (BlockPos p : BlockPos.m_121976_(0, 0, 0, 31, 3, 31)) h.m_177245_(p, Blocks.f_50493_);
        for (BlockPos p : BlockPos.m_121976_(0, 4, 0, 31, 26, 31)) h.m_177245_(p, Blocks.f_50016_);
        h.m_177100_().m_8615_(13000L);
        return ClayKingdomData.get(h.m_177100_()).ensure(h.m_177449_(new BlockPos(16, 4, 16)), TeamType.BLUE, true);
    }

    /**
     * Spawns the inn at the kingdom's center and ties it to the kingdom's team and id, making it
     * the shelter that soldiers are assigned to.
     */
    private static ClayBuildingEntity home(GameTestHelper h, ClayKingdomData.Kingdom k) {
        ClayBuildingEntity b = h.m_177173_(ModEntities.building(BuildingKind.INN).get(), new Vec3(16.5, 4, 16.5));
        b.setTeam(k.team()); b.ownership(null, k.id(), true);
        return b;
    }

    /**
     * Spawns a soldier and makes it a village member of the kingdom with the given job; the free
     * test later undoes this membership.
     */
    private static ClaySoldierEntity citizen(GameTestHelper h, ClayKingdomData.Kingdom k, KingdomJob job, Vec3 p) {
        ClaySoldierEntity s = h.m_177173_(ModEntities.CLAY_SOLDIER.get(), p);
        s.setTeam(k.team()); s.setVillageSoldier(true); s.setKingdom(k.id(), job);
        return s;
    }

    /**
     * Cleanup runs before success is reported: the clock is reset, every non-player entity in the
     * 32 by 30 by 32 test box is discarded and the kingdom record is dropped, so nothing carries
     * into the next test that uses the same core position.
     */
    private static void finish(GameTestHelper h, ClayKingdomData.Kingdom k) {
        h.m_177100_().m_8615_(1000L);
        AABB box = new AABB(h.m_177449_(new BlockPos(0, 0, 0)), h.m_177449_(new BlockPos(32, 30, 32)));
        for (Entity e : h.m_177100_().m_6249_((Entity) null, box, entity -> !(entity instanceof Player))) e.m_146870_();
        ClayKingdomData.get(h.m_177100_()).removeAt(k.core());
        h.m_177412_();
    }

    /**
     * Soldier i stands at x 11.5 + i % 5 and z 8.5 + i / 5, so soldier 7 is at (13.5, 4, 9.5), a
     * few blocks from the inn. Soldiers 0 to 16 are farmers and 17 to 19 are guards, so an 85
     * percent quota of 17 can be filled by farmers alone.
     */
    private static void quota(GameTestHelper h) {
        ClayKingdomData.Kingdom k = setup(h); home(h, k);
        List<ClaySoldierEntity> residents = new ArrayList<>();
        for (int i = 0; i < 20; i++) residents.add(citizen(h, k,
            i >= 17 ? KingdomJob.GUARD : KingdomJob.FARMER, new Vec3(11.5 + i % 5, 4, 8.5 + i / 5)));
        List<UUID> original = residents.stream().map(Entity::m_20148_).toList();
        // quota(20, 85) is 20 × 0.85 = 17 and quota(100, 85) is 85, both whole numbers of
        // soldiers.
        h.m_246336_(NightShelter.quota(20, 85) == 17 && NightShelter.quota(100, 85) == 85,
            "exact quota with whole-soldier rounding");
        NightShelter.plan(h.m_177100_());
        h.m_246336_(residents.subList(0, 17).stream().allMatch(s -> s.nightShelter.active())
            && residents.subList(17, 20).stream().noneMatch(s -> s.nightShelter.active()),
            "initial night roster favors farmers");
        // One tick after planning nobody is sheltered yet, because every soldier starts several
        // blocks from the inn and must walk to it first.
        h.m_177127_(1, () -> h.m_246336_(residents.stream().noneMatch(ClaySoldierEntity::isNightSheltered),
            "soldiers do not disappear far from their doorway"));
        // The wait repeats until seventeen are indoors or the 700-tick limit runs out; on failure
        // the message lists each soldier still outside with its position, shelter status,
        // eligibility and attack target.
        h.m_177425_().m_177552_(() -> h.m_246336_(residents.stream().filter(ClaySoldierEntity::isNightSheltered).count() == 17L,
            "17 of 20 walk indoors; " + residents.stream().filter(s -> !s.isNightSheltered())
                .map(s -> h.m_247203_(s.m_20182_()) + " " + s.nightShelter.status()
                + " eligible=" + NightShelter.eligible(s) + " target=" + s.m_5448_()).toList())).m_177562_(() -> {
            h.m_246336_(residents.subList(17, 20).stream().noneMatch(ClaySoldierEntity::isNightSheltered),
                "three guards stay outside; " + residents.stream().map(s -> s.getKingdomJob()
                    + " " + h.m_247203_(s.m_20182_()) + " " + s.nightShelter.status()
                    + " eligible=" + NightShelter.eligible(s) + " tags=" + s.getPersistentData()).toList());
            h.m_246336_(residents.stream().allMatch(ClayKingdomManager::isSettlementResident), "sleepers remain counted residents");
            // With their AI switched off the guards cannot keep watch; replanning must still leave
            // the seventeen sleepers indoors. The guards' AI is switched back on before sunrise.
            residents.subList(17, 20).forEach(s -> s.m_21557_(true));
            NightShelter.plan(h.m_177100_());
            h.m_246336_(residents.stream().filter(ClaySoldierEntity::isNightSheltered).count() == 17L,
                "an unavailable night watch does not evict sleeping residents");
            residents.subList(17, 20).forEach(s -> s.m_21557_(false));
            // Jumping the clock to 24000 and then idling five ticks gives the routine time to
            // release everyone.
            h.m_177100_().m_8615_(24000L);
        }).m_177544_(5).m_177562_(() -> {
            h.m_246336_(residents.stream().noneMatch(ClaySoldierEntity::isNightSheltered), "all wake at sunrise");
            // Comparing UUID lists in spawn order shows that each woken soldier is the same entity
            // and not a replacement.
            h.m_246336_(residents.stream().map(Entity::m_20148_).toList().equals(original)
                && residents.stream().allMatch(Entity::m_6084_), "same twenty soldiers, no replacements");
            finish(h, k);
        });
    }

    /**
     * Gives a farmer two upgrades, a custom name, 7 health and a named stack of 5 as cargo, so
     * that each piece of per-soldier state can be compared after saving and reloading.
     */
    private static void save(GameTestHelper h) {
        ClayKingdomData.Kingdom k = setup(h); ClayBuildingEntity b = home(h, k);
        ClaySoldierEntity s = citizen(h, k, KingdomJob.FARMER, new Vec3(16.5, 4, 14.5));
        s.addUpgrade(UpgradeType.STICK, new ItemStack(Items.f_42398_));
        s.addUpgrade(UpgradeType.LEATHER, new ItemStack(Items.f_42454_));
        s.m_6593_(Component.m_237113_("Night Watch Veteran")); s.m_21153_(7);
        ItemStack cargo = new ItemStack(Items.f_42415_, 5);
        cargo.m_41714_(Component.m_237113_("Saved shipment"));
        s.setBuildingCargo(cargo);
        // The soldier starts at z 14.5 in front of the inn, so approach can enter at once without
        // walking.
        s.nightShelter.assign(b, 0L); h.m_246336_(s.nightShelter.approach() && s.isNightSheltered(), "enters from porch");
        int uses = s.upgradeUses(UpgradeType.LEATHER);
        // The tag is written before the damage and healing checks; both checks must leave health
        // at 7, so the copy and the live soldier should agree.
        UUID id = s.m_20148_(); CompoundTag tag = new CompoundTag(); s.m_20240_(tag);
        // An 8-point hit would kill a soldier on 7 health; hurt must return false, and the leather
        // upgrade must keep its use count.
        h.m_246336_(!s.m_6469_(s.m_269291_().m_269264_(), 8) && s.m_21223_() == 7
            && s.upgradeUses(UpgradeType.LEATHER) == uses, "indoor protection consumes no upgrades");
        s.m_5634_(4); h.m_246336_(s.m_21223_() == 7, "sleep is not free healing");
        // The original is removed as if its chunk had unloaded, then a fresh entity is loaded from
        // the tag and added to the level.
        s.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        ClaySoldierEntity copy = ModEntities.CLAY_SOLDIER.get().m_20615_(h.m_177100_());
        copy.m_20258_(tag); h.m_177100_().m_7967_(copy);
        h.m_246336_(copy.m_20148_().equals(id) && copy.isNightSheltered() && copy.m_21223_() == 7
            && copy.hasUpgrade(UpgradeType.STICK), "reload preserves identity, hidden state, health and upgrades");
        h.m_246336_(copy.getBuildingCargo().m_41613_() == 5
            && copy.getBuildingCargo().m_41786_().getString().equals("Saved shipment"), "hidden cargo persists");
        h.m_177100_().m_8615_(24000L);
        // Four ticks after sunrise the reloaded copy must be awake and alive and still have 7
        // health.
        h.m_177127_(4, () -> {
            h.m_246336_(!copy.isNightSheltered() && copy.m_6084_() && copy.m_21223_() == 7,
                "reload then sunrise wakes original soldier");
            finish(h, k);
        });
    }

    /**
     * Checks one sheltered farmer against each way another entity could reach it: hostility,
     * targeting, siege weapons, guardians, a healing sprite and a vehicle. The siege weapon,
     * guardian and sprite are only created and never added to the level, because their checks are
     * plain method calls.
     */
    private static void commands(GameTestHelper h) {
        ClayKingdomData.Kingdom k = setup(h); ClayBuildingEntity b = home(h, k);
        ClaySoldierEntity s = citizen(h, k, KingdomJob.FARMER, new Vec3(16.5, 4, 14.5));
        s.nightShelter.assign(b, 0L); s.nightShelter.approach();
        // The enemy is spawned as a kingdom guard and then moved to the red team, which makes it
        // an opposing soldier.
        ClaySoldierEntity enemy = citizen(h, k, KingdomJob.GUARD, new Vec3(20.5, 4, 14.5)); enemy.setTeam(TeamType.RED);
        h.m_246336_(!FleetCombat.hostile(enemy, s) && !s.m_6097_() && !s.m_6087_() && !s.m_6094_(),
            "hidden soldiers cannot be attacked or selected");
        LivingWorldEntity siege = ModEntities.living(LivingWorldKind.MORTAR).get().m_20615_(h.m_177100_());
        siege.setTeam(TeamType.RED);
        ClayConstructEntity guardian = ModEntities.KILN_GUARDIAN.get().m_20615_(h.m_177100_()); guardian.setTeam(TeamType.RED);
        h.m_246336_(!siege.hostile(s) && !guardian.isHostileToSoldier(s),
            "siege weapons and guardians ignore sheltered soldiers");
        ClayConstructEntity sprite = ModEntities.LANTERN_SPRITE.get().m_20615_(h.m_177100_()); sprite.setTeam(k.team());
        // The sprite is placed on the soldier's position so that distance cannot be the reason a
        // heal is refused; health 7 must stay 7.
        sprite.m_146884_(s.m_20182_()); s.m_21153_(7);
        h.m_246336_(!sprite.tryHealSoldier(s, h.m_177100_().m_46467_()) && s.m_21223_() == 7,
            "healing companions do not service hidden soldiers");
        TradeVehicleEntity vehicle = h.m_177173_(ModEntities.TRADE_CART.get(), new Vec3(16.5, 4, 12.5));
        h.m_246336_(!s.m_7998_(vehicle, true), "sleepers cannot be recruited into vehicles");
        // A hold order must both end the shelter and make the soldier ineligible for later
        // planning.
        s.issueCommand(BattleCommandMode.HOLD, FormationType.LINE, s.m_20183_(), UUID.randomUUID(), 0, 1);
        h.m_246336_(!s.isNightSheltered() && !NightShelter.eligible(s), "explicit command wakes and excludes soldier");
        ClaySoldierEntity active = citizen(h, k, KingdomJob.GUARD, new Vec3(12.5, 4, 12.5));
        // A soldier with an attack target, and then the same soldier riding the cart with no
        // target, must both be ineligible.
        active.m_6710_(enemy); h.m_246336_(!NightShelter.eligible(active), "combatants stay outside");
        active.m_6710_(null); active.m_7998_(vehicle, true); h.m_246336_(!NightShelter.eligible(active), "mounted soldiers stay outside");
        finish(h, k);
    }

    /**
     * Shelters one farmer, removes its building at sunrise and checks that release waits until an
     * exit is free.
     */
    private static void blocked(GameTestHelper h) {
        ClayKingdomData.Kingdom k = setup(h); ClayBuildingEntity b = home(h, k);
        ClaySoldierEntity s = citizen(h, k, KingdomJob.FARMER, new Vec3(16.5, 4, 14.5));
        s.nightShelter.assign(b, 0L); s.nightShelter.approach();
        h.m_246336_(s.isNightSheltered(), "indoors " + s.nightShelter.status()
            + " porch=" + h.m_177452_(b.porch()) + " yaw=" + b.m_146908_() + " night=" + NightShelter.night(h.m_177100_()));
        // Fills x 12 to 20, y 4 to 7, z 10 to 18 around the inn and its porch, so no exit is open.
        for (BlockPos p : BlockPos.m_121976_(12, 4, 10, 20, 7, 18)) h.m_177245_(p, Blocks.f_50069_);
        // Discarding the building and moving to sunrise both call for release, so only the blocked
        // exit keeps the soldier inside.
        b.m_146870_(); h.m_177100_().m_8615_(24000L);
        // Both delays count from the test start, so the soldier has at most four ticks to come out
        // after the two-block gap at the corner opens.
        h.m_177127_(4, () -> {
            h.m_246336_(s.m_6084_() && s.isNightSheltered(), "blocked exit retains soldier safely");
            h.m_177245_(new BlockPos(12, 4, 10), Blocks.f_50016_); h.m_177245_(new BlockPos(12, 5, 10), Blocks.f_50016_);
        });
        h.m_177127_(8, () -> {
            h.m_246336_(s.m_6084_() && !s.isNightSheltered(),
                "removed building releases occupant when safe exit exists");
            finish(h, k);
        });
    }

    /**
     * Twenty guards are taken out of village and kingdom membership; unlike in quota every soldier
     * is a guard, and 17 must still go indoors.
     */
    private static void free(GameTestHelper h) {
        ClayKingdomData.Kingdom k = setup(h); home(h, k);
        List<ClaySoldierEntity> army = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            ClaySoldierEntity s = citizen(h, k, KingdomJob.GUARD, new Vec3(11.5 + i % 5, 4, 8.5 + i / 5));
            s.setVillageSoldier(false); s.setKingdom(null, KingdomJob.GUARD); army.add(s);
        }
        NightShelter.plan(h.m_177100_());
        // Once seventeen are indoors the routine is switched off for three ticks. It is switched
        // back on before the assertions, so a failed assertion cannot leave it disabled.
        h.m_177425_().m_177552_(() -> h.m_246336_(army.stream().filter(ClaySoldierEntity::isNightSheltered).count() == 17L,
            "player-spawned soldiers also shelter")).m_177562_(() -> ModConfig.NIGHT_SHELTER.set(false))
            .m_177544_(3).m_177562_(() -> {
            ModConfig.NIGHT_SHELTER.set(true);
            h.m_246336_(army.stream().noneMatch(ClaySoldierEntity::isNightSheltered), "disabling routine safely releases occupants");
            h.m_246336_(army.stream().allMatch(Entity::m_6084_), "no soldiers lost when disabled");
            finish(h, k);
        });
    }

    /**
     * Shelters a full population cap of farmers, then ticks the village core by hand to check that
     * hidden soldiers still count toward its population.
     */
    private static void population(GameTestHelper h) {
        ClayKingdomData.Kingdom k = setup(h); ClayBuildingEntity b = home(h, k);
        List<ClaySoldierEntity> soldiers = new ArrayList<>(); int cap = ModConfig.VILLAGE_POPULATION_CAP.get();
        for (int i = 0; i < cap; i++) {
            ClaySoldierEntity s = citizen(h, k, KingdomJob.FARMER, new Vec3(16.5, 4, 14.5));
            s.nightShelter.assign(b, 0L); s.nightShelter.approach(); soldiers.add(s);
        }
        h.m_246336_(soldiers.stream().allMatch(ClaySoldierEntity::isNightSheltered), "population sheltered");
        // Places the core block where setup created the kingdom and gives its block entity the
        // kingdom's team.
        h.m_177245_(new BlockPos(16, 4, 16), ModBlocks.VILLAGE_CORE.get());
        VillageCoreBlockEntity core = (VillageCoreBlockEntity) h.m_177100_().m_7702_(k.core()); core.setTeam(k.team());
        // Because of <=, the core is ticked respawn seconds × 20 + 1 times, so at least one full
        // respawn period passes within a single game tick.
        for (int tick = 0; tick <= ModConfig.VILLAGE_RESPAWN_SECONDS.get() * 20; tick++)
            VillageCoreBlockEntity.serverTick(h.m_177100_(), k.core(), h.m_177100_().m_8055_(k.core()), core);
        // Counts every soldier of this kingdom within 32 blocks of the core; any replacement
        // spawned by the core would push the count above cap.
        int residents = h.m_177100_().m_6443_(ClaySoldierEntity.class, new AABB(k.core()).m_82400_(32),
            e -> k.id().equals(e.getKingdomId())).size();
        h.m_246336_(residents == cap, "core does not spawn replacements for hidden population");
        finish(h, k);
    }
}
