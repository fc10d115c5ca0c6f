/*
 * Registers three game tests for clay-soldier vehicles, each on a 32-wide area that ground
 * prepares first and finish clears at the end. The colors test checks that soldier dolls claim
 * every fleet kind for every team, that wrong-team dolls and town-owned fleets refuse capture, and
 * that a town recruits a pilot from its own guards. The pilots test schedules checks at ticks 20,
 * 90, 95 and 180: aircraft stay parked, take off with pilots, then crash once their pilots die,
 * and the pilot and crash state survive a save and load. The balloon test checks vertical takeoff
 * while staying over its anchor.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.data.FleetKind;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.FleetEntity;
import de.obdazo.mods.claysoldiers.entity.LivingWorldEntity;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

public final class VehicleFixGameTests {
    /**
     * Each tick limit must cover the last scheduled check: pilots acts at tick 180 under a 240
     * limit, and balloon at tick 220 under a 300 limit.
     */
    @GameTestGenerator
    public static Collection<TestFunction> tests() {
        return List.of(
            test("vehicle_all_colors", 100, VehicleFixGameTests::colors),
            test("vehicle_pilot_crashes", 240, VehicleFixGameTests::pilots),
            test("vehicle_balloon_takeoff", 300, VehicleFixGameTests::balloon)
        );
    }

    /**
     * Passes the bare name, the same name with a claysoldiers. prefix, the shared harbor_fixture
     * structure, the tick limit, a zero setup value and true.
     */
    private static TestFunction test(final String name, final int ticks, final Consumer<GameTestHelper> fn) {
        return new TestFunction(name, "claysoldiers." + name, "claysoldiers:harbor_fixture", ticks, 0L, true, fn);
    }

    /**
     * Fills layers 0 to 3 with one block and clears layers 4 to 27 with another, so spawns at y
     * 4.02 rest just above the top ground layer.
     */
    private static void ground(final GameTestHelper h) {
        for(final BlockPos p : BlockPos.m_121976_(0, 0, 0, 31, 3, 31)) h.m_177245_(p, Blocks.f_50493_);
        for(final BlockPos p : BlockPos.m_121976_(0, 4, 0, 31, 27, 31)) h.m_177245_(p, Blocks.f_50016_);
    }

    /**
     * Removes every non-player entity in the 32-block box so vehicles, soldiers and dropped items
     * do not carry over, then makes the closing helper call.
     */
    private static void finish(final GameTestHelper h) {
        for(final Entity e : h.m_177100_().m_6249_((Entity) null, new AABB(h.m_177449_(new BlockPos(0, 0, 0)),
            h.m_177449_(new BlockPos(32, 32, 32))), entity -> !(entity instanceof Player)))
            e.m_146870_();
        h.m_177412_();
    }

    /**
     * Spawns the soldier at the vehicle's own position, converted to test-relative coordinates,
     * and fails the test unless it actually mounts.
     */
    private static ClaySoldierEntity board(final GameTestHelper h, final Entity vehicle, final TeamType team) {
        final ClaySoldierEntity s = h.m_177173_(ModEntities.CLAY_SOLDIER.get(), h.m_247203_(vehicle.m_20182_()));
        s.setTeam(team);
        s.m_21557_(true);
        h.m_246336_(s.m_20329_(vehicle), "colored living soldier boards");
        return s;
    }

    /**
     * Checks run for each FleetKind against each TeamType, with a fresh vehicle for every pair.
     */
    private static void colors(final GameTestHelper h) {
        ground(h);
        final FakePlayer player = FakePlayerFactory.getMinecraft(h.m_177100_());
        // The ability flag and held item are saved here and restored in the finally block, because
        // the fake player is shared across tests.
        final boolean creative = player.m_150110_().f_35937_;
        final ItemStack original = player.m_21205_();
        // With the flag off, using a doll must shrink the stack; the check below expects a stack
        // of 2 to drop to 1.
        player.m_150110_().f_35937_ = false;
        try {
            for(final FleetKind kind : FleetKind.values()) for(final TeamType team : TeamType.values()) {
                final FleetEntity vehicle = h.m_177173_(ModEntities.fleet(kind).get(), new Vec3(16.5D, 4.02D, 16.5D));
                final ItemStack dolls = SoldierDollItem.create(team, 2);
                dolls.m_41714_(Component.m_237113_("Color test"));
                player.m_21008_(InteractionHand.MAIN_HAND, dolls);
                vehicle.m_6071_(player, InteractionHand.MAIN_HAND);
                // One use must set the team, seat a soldier of that team named from the stack, and
                // consume exactly one doll.
                h.m_246336_(vehicle.team() == team && vehicle.m_146895_() instanceof ClaySoldierEntity s &&
                    s.getClayTeam() == team && s.m_7755_().getString().equals("Color test") && dolls.m_41613_() == 1,
                    "first doll claims " + kind + " for " + team);
                // Picks the opposite team: BLUE when the vehicle is RED, otherwise RED.
                final ItemStack wrong = SoldierDollItem.create(team == TeamType.RED ? TeamType.BLUE : TeamType.RED, 2);
                player.m_21008_(InteractionHand.MAIN_HAND, wrong);
                h.m_246336_(vehicle.m_6071_(player, InteractionHand.MAIN_HAND) == InteractionResult.FAIL &&
                    wrong.m_41613_() == 2, "wrong team/full seats consume no doll");
                // The rider is removed before the vehicle so no soldier is left standing in the
                // area for the next pair.
                vehicle.m_146895_().m_146870_();
                vehicle.m_146870_();

                final FleetEntity natural = h.m_177173_(ModEntities.fleet(kind).get(), new Vec3(16.5D, 4.02D, 16.5D));
                natural.setTeam(team);
                natural.natural(UUID.randomUUID());
                // The player still holds the opposite-team stack from the check above, so this
                // confirms a fleet given an owner id through natural stays uncrewed and keeps its
                // team.
                h.m_246336_(natural.m_6071_(player, InteractionHand.MAIN_HAND) == InteractionResult.FAIL &&
                    natural.team() == team && natural.m_20197_().isEmpty(), "town fleet cannot be captured with wrong doll");
                natural.m_146870_();
            }

            final FleetEntity direct = h.m_177173_(ModEntities.fleet(FleetKind.BOMBER).get(), new Vec3(16.5D, 4.02D, 16.5D));
            board(h, direct, TeamType.CYAN);
            h.m_246336_(direct.team() == TeamType.CYAN, "direct boarding also claims team");
        } finally {
            player.m_21008_(InteractionHand.MAIN_HAND, original);
            player.m_150110_().f_35937_ = creative;
        }

        // The kingdom and its town entry are persistent world data, so the finally block below
        // removes both even when a check fails.
        final var k = ClayKingdomData.get(h.m_177100_()).ensure(h.m_177449_(new BlockPos(16, 4, 16)), TeamType.BLUE, true);
        try {
            final var town = VillageTownData.get(h.m_177100_()).towns.computeIfAbsent(k.id(), i -> new VillageTownData.Town());
            final LivingWorldEntity townPlane = h.m_177173_(ModEntities.living(LivingWorldKind.PLANE).get(), new Vec3(20.5D, 4.02D, 20.5D));
            townPlane.setTeam(k.team());
            townPlane.natural(k.id());
            townPlane.anchor(k.core(), null);
            // Registering the plane as the town's scout_plane actor lets populate treat it as an
            // existing town vehicle.
            town.actors.put("scout_plane", townPlane.m_20148_());
            for(int i = 0; i < 5; i++) {
                final ClaySoldierEntity s = h.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(12.5D + i, 4.0D, 12.5D));
                s.setTeam(k.team());
                s.setVillageSoldier(true);
                s.setKingdom(k.id(), KingdomJob.GUARD);
            }
            // Five guards exist before this call; after it the plane must carry one of the town's
            // team and exactly 4 guards within 20 blocks must still be on foot, so the pilot was
            // drawn from the guards and none were lost.
            LivingWorldManager.populate(h.m_177100_(), k);
            h.m_246336_(townPlane.m_146895_() instanceof ClaySoldierEntity s && s.getClayTeam() == k.team(),
                "existing town plane recruits a real matching pilot");
            h.m_246336_(h.m_177100_().m_6443_(ClaySoldierEntity.class, new AABB(k.core()).m_82400_(20.0D),
                s -> k.id().equals(s.getKingdomId()) && !s.m_20159_()).size() == 4, "pilot recruitment keeps town workers");
        } finally {
            ClayKingdomData.get(h.m_177100_()).removeAt(k.core());
            VillageTownData.get(h.m_177100_()).towns.remove(k.id());
        }
        finish(h);
    }

    /**
     * The scout has no team set and the uncrewed plane starts near y 8, about four blocks above
     * the other two.
     */
    private static void pilots(final GameTestHelper h) {
        ground(h);
        final LivingWorldEntity scout = h.m_177173_(ModEntities.living(LivingWorldKind.PLANE).get(), new Vec3(8.5D, 4.02D, 12.5D));
        scout.anchor(scout.m_20183_(), null);
        final FleetEntity bomber = h.m_177173_(ModEntities.fleet(FleetKind.BOMBER).get(), new Vec3(24.5D, 4.02D, 12.5D));
        bomber.anchor(bomber.m_20183_(), null);
        final LivingWorldEntity uncrewed =
            h.m_177173_(ModEntities.living(LivingWorldKind.PLANE).get(), new Vec3(16.5D, 8.0D, 4.5D));
        uncrewed.setTeam(TeamType.BLUE);
        uncrewed.anchor(uncrewed.m_20183_(), null);
        final Vec3 scoutStart = scout.m_20182_();
        final Vec3 bomberStart = bomber.m_20182_();
        final List<ClaySoldierEntity> pilots = new ArrayList<>();

        h.m_177127_(20L, () -> {
            // Squared distance under 0.01 means neither parked aircraft has moved more than 0.1
            // blocks in 20 ticks.
            h.m_246336_(scout.m_20238_(scoutStart) < 0.01D && bomber.m_20238_(bomberStart) < 0.01D, "empty aircraft remain parked");
            pilots.add(board(h, scout, TeamType.BLUE));
            pilots.add(board(h, bomber, TeamType.BLUE));
            // A second soldier boards the bomber as gunner; it is not added to pilots, so it stays
            // alive when the pilots are killed.
            board(h, bomber, TeamType.BLUE);
            scout.link(h.m_177449_(new BlockPos(8, 4, 22)));
            bomber.link(h.m_177449_(new BlockPos(24, 4, 22)));
            // Seven items go into cargo slot 0; the tick-180 check counts dropped items of that
            // type and expects exactly 7.
            bomber.cargo().m_6836_(0, new ItemStack(Items.f_151049_, 7));
        });

        h.m_177127_(90L, () -> {
            // The uncrewed plane must come down to within 0.1 blocks of the ground spawn height of
            // 4.02 rather than staying at y 8 or crashing.
            h.m_246336_(uncrewed.m_6084_() && !uncrewed.pilotFlight.crashing() &&
                Math.abs(uncrewed.m_20186_() - scoutStart.f_82480_) < 0.1D, "unsupported empty plane settles safely instead of flying");
            h.m_246336_(scout.m_20186_() > scoutStart.f_82480_ + 2.0D && bomber.m_20186_() > bomberStart.f_82480_ + 2.0D,
                "living pilots enable takeoff; scout=" + h.m_247203_(scout.m_20182_()) +
                " bomber=" + h.m_247203_(bomber.m_20182_()));
            // The state is written, loaded into a new bomber and written again, so the check
            // covers both the load and save of the PilotFlight tag.
            final CompoundTag state = new CompoundTag();
            bomber.m_20240_(state);
            final FleetEntity copy = ModEntities.fleet(FleetKind.BOMBER).get().m_20615_(h.m_177100_());
            copy.m_20258_(state);
            final CompoundTag saved = new CompoundTag();
            copy.m_20240_(saved);
            h.m_246336_(saved.m_128469_("PilotFlight").m_128342_("Pilot").equals(pilots.get(1).m_20148_()),
                "pilot identity persists");
            // Only the two pilots get zero health; the gunner survives into the next check.
            pilots.forEach(pilot -> pilot.m_21153_(0.0F));
        });

        // Five ticks after the pilots die, both aircraft must be crashing, and a bomber rebuilt
        // from saved state must be crashing too.
        h.m_177127_(95L, () -> {
            h.m_246336_(scout.pilotFlight.crashing() && bomber.pilotFlight.crashing(),
                "dead pilots trigger both aircraft crashes, despite live gunner");
            final CompoundTag state = new CompoundTag();
            bomber.m_20240_(state);
            final FleetEntity copy = ModEntities.fleet(FleetKind.BOMBER).get().m_20615_(h.m_177100_());
            copy.m_20258_(state);
            h.m_246336_(copy.pilotFlight.crashing(), "crash state survives reload");
        });

        h.m_177127_(180L, () -> {
            h.m_246336_(!scout.m_6084_() && !bomber.m_6084_(), "unpiloted aircraft fall and break on impact");
            // Sums stack sizes over all matching dropped items, so a duplicated drop would show as
            // more than 7.
            final int freight = h.m_177100_().m_6443_(ItemEntity.class, new AABB(h.m_177449_(new BlockPos(0, 3, 0)),
                h.m_177449_(new BlockPos(32, 25, 32))), e -> e.m_32055_().m_150930_(Items.f_151049_)).stream()
                .mapToInt(e -> e.m_32055_().m_41613_()).sum();
            h.m_246336_(freight == 7, "crash drops cargo once; actual=" + freight +
                " impact=" + h.m_247203_(bomber.m_20182_()));
            // Every block of the top ground layer, 32 by 32, must still be the ground block after
            // the crashes.
            for(final BlockPos p : BlockPos.m_121976_(0, 3, 0, 31, 3, 31))
                h.m_246336_(h.m_177232_(p).m_60713_(Blocks.f_50493_), "crashes preserve terrain");
            finish(h);
        });
    }

    private static void balloon(final GameTestHelper h) {
        ground(h);
        // The balloon spawns at y 4.02, resting on the ground layer, and is anchored at its own
        // block.
        final FleetEntity balloon = h.m_177173_(ModEntities.fleet(FleetKind.BALLOON).get(), new Vec3(16.5D, 4.02D, 16.5D));
        balloon.anchor(balloon.m_20183_(), null);
        final Vec3 start = balloon.m_20182_();
        // A small upward move must succeed while the balloon sits on the floor, or it could never
        // lift off.
        h.m_246336_(balloon.safeMove(new Vec3(0.0D, 0.035D, 0.0D)), "floor does not block upward balloon motion");
        board(h, balloon, TeamType.YELLOW);

        h.m_177127_(220L, () -> {
            // After 220 ticks the balloon must be more than 5.5 blocks above its start, that is
            // above y 9.52.
            h.m_246336_(balloon.m_6084_() && balloon.m_20186_() > start.f_82480_ + 5.5D,
                "observer balloon takes off from ground");
            // The offset from the start point, squared, must stay under 0.1, matching the
            // tethered-above-anchor message.
            h.m_246336_(balloon.m_20182_().m_82546_(start).m_165925_() < 0.1D, "balloon remains tethered above anchor");
            finish(h);
        });
    }
}
