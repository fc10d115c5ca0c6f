/*
 * Runs game tests for thrown deployment kits, each on the same fixture with its own tick limit.
 * Each test rebuilds the floor with ground() and makes a fake player with player(). It then either
 * spawns a DeploymentProjectile through shot() and calls land() on a built BlockHitResult, or uses
 * the item in the player's hand so the item launches the projectile itself. Results are read back
 * through entities(), and deployed() demands exactly one entity that is neither a dropped item nor
 * a projectile. clean() empties the box between sub-cases, so each check starts from zero
 * entities.
 */
package de.obdazo.mods.claysoldiers.world;

import com.mojang.authlib.GameProfile;

import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.FleetKind;
import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.data.MountFamily;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.DeploymentProjectile;
import de.obdazo.mods.claysoldiers.entity.FleetEntity;
import de.obdazo.mods.claysoldiers.entity.LivingWorldEntity;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;
import de.obdazo.mods.claysoldiers.entity.VillageLifeEntity;
import de.obdazo.mods.claysoldiers.item.BuildingKitItem;
import de.obdazo.mods.claysoldiers.item.DeployableItem;
import de.obdazo.mods.claysoldiers.item.FleetKitItem;
import de.obdazo.mods.claysoldiers.item.LivingWorldKitItem;
import de.obdazo.mods.claysoldiers.item.MountDollItem;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds only static helpers plus one generator; nothing keeps state between tests except what is
 * placed in the world.
 */
public final class DeploymentGameTests {
    /**
     * Twelve tests, most limited to 80 ticks. The two flight tests get 160 ticks because they wait
     * for real movement, and timeout gets 250 because its checks only run after 205 ticks.
     */
    @GameTestGenerator
    public static Collection<TestFunction> tests() {
        return List.of(
                test("throw_all_kits", 80, DeploymentGameTests::allKits),
                test("throw_colors_mounts", 80, DeploymentGameTests::colors),
                test("throw_saved_cargo", 80, DeploymentGameTests::cargo),
                test("throw_failed_refund", 80, DeploymentGameTests::failures),
                test("throw_creative_no_duplicates", 80, DeploymentGameTests::creative),
                test("throw_flight", 160, DeploymentGameTests::flight),
                test("throw_water_flight", 160, DeploymentGameTests::waterFlight),
                test("throw_save_reload", 80, DeploymentGameTests::save),
                test("throw_cable_anchors", 80, DeploymentGameTests::cable),
                test("throw_permissions", 80, DeploymentGameTests::permissions),
                test("throw_old_placement", 80, DeploymentGameTests::oldPlacement),
                test("throw_timeout", 250, DeploymentGameTests::timeout)
        );
    }

    /**
     * Every test shares the harbor_fixture structure and gets zero setup ticks. The short name and
     * the "claysoldiers."-prefixed name are both passed to the TestFunction constructor.
     */
    private static TestFunction test(String name, int ticks, Consumer<GameTestHelper> fn) {
        return new TestFunction(name, "claysoldiers." + name, "claysoldiers:harbor_fixture",
                ticks, 0L, true, fn);
    }

    /**
     * The first loop covers y 0 to 3 across x and z 0 to 31 with one block. The second loop
     * overwrites y 4 to 24 with another block, which also wipes anything an earlier sub-case
     * placed at y 4, such as the layers built in allKits.
     */
    private static void ground(GameTestHelper h) {
        for (BlockPos p : BlockPos.m_121976_(0, 0, 0, 31, 3, 31)) h.m_177245_(p, Blocks.f_50493_);
        for (BlockPos p : BlockPos.m_121976_(0, 4, 0, 31, 24, 31)) h.m_177245_(p, Blocks.f_50016_);
    }

    /**
     * A random profile UUID is used on each call. The two ability flags set here are the baseline:
     * creative() later sets the first to true, and permissions() sets the second to false.
     */
    private static FakePlayer player(GameTestHelper h) {
        FakePlayer p = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "ThrowTest"));
        p.m_150110_().f_35937_ = false;
        p.m_150110_().f_35938_ = true;
        p.m_20260_(false);
        // Local (5, 6, 5) keeps the player inside the box but away from the landing column at x
        // 15, z 15.
        p.m_20219_(h.m_177227_(new Vec3(5, 6, 5)));
        return p;
    }

    /**
     * The box spans local 0 to 32 on every axis, turned into absolute coordinates, so it covers
     * the whole 32-block floor built by ground().
     */
    private static AABB area(GameTestHelper h) {
        return new AABB(h.m_177449_(new BlockPos(0, 0, 0)), h.m_177449_(new BlockPos(32, 32, 32)));
    }

    /**
     * Players and BuildingCollision entities are excluded, so counts refer only to what a throw
     * produced. Entities flagged by m_213877_ are dropped as well, which lets a projectile vanish
     * from counts as soon as it is flagged.
     */
    private static List<Entity> entities(GameTestHelper h) {
        return h.m_177100_().m_6249_(null, area(h),
                e -> !(e instanceof Player) && !(e instanceof BuildingCollision) && !e.m_213877_());
    }

    /**
     * Fleet cargo and building stock are emptied before m_146870_ is called. A second listing pass
     * then removes anything that appeared during the first pass, leaving the box empty for the
     * next sub-case.
     */
    private static void clean(GameTestHelper h) {
        for (Entity e : entities(h)) {
            if (e instanceof FleetEntity fleet) fleet.cargo().m_6211_();
            if (e instanceof ClayBuildingEntity building) building.stock().m_6211_();
            e.m_146870_();
        }
        for (Entity e : entities(h)) e.m_146870_();
    }

    /**
     * Builds an UP-facing hit on the block at local (x, y, z). With y = 3 that is the top floor
     * layer laid down by ground(), so the deployment lands on the floor surface.
     */
    private static BlockHitResult hit(GameTestHelper h, int x, int y, int z) {
        BlockPos p = h.m_177449_(new BlockPos(x, y, z));
        return new BlockHitResult(Vec3.m_82539_(p.m_7494_()), Direction.UP, p, false);
    }

    /**
     * The projectile is owned by the given player and starts at local (15.5, 6, 15.5), above the
     * landing column. Most tests call land() on it at once, so it never actually flies.
     */
    private static DeploymentProjectile shot(GameTestHelper h, FakePlayer p, ItemStack kit) {
        DeploymentProjectile shot = new DeploymentProjectile(h.m_177100_(), p, kit);
        shot.m_20219_(h.m_177227_(new Vec3(15.5, 6, 15.5)));
        h.m_177100_().m_7967_(shot);
        return shot;
    }

    /**
     * Any count other than one fails here, with the full list in the message. For example, a
     * refund that also deployed, giving one item and one soldier, fails the check.
     */
    private static Entity deployed(GameTestHelper h) {
        List<Entity> live = entities(h);
        h.m_246336_(live.size() == 1 && !(live.get(0) instanceof ItemEntity)
                && !(live.get(0) instanceof DeploymentProjectile), "exactly one deployed entity: " + live);
        return live.get(0);
    }

    /**
     * Visits every registered DeployableItem once and throws a fresh single stack of it. Each kit
     * must leave exactly one deployed entity, which is then cleared before the next kit.
     */
    private static void allKits(GameTestHelper h) {
        ground(h);
        FakePlayer p = player(h);
        int count = 0;
        for (Item i : ForgeRegistries.ITEMS.getValues()) {
            if (!(i instanceof DeployableItem kit)) continue;
            // The cable kit is skipped because it needs a selected start first (see cable()), so
            // it is not in the 71.
            if (i instanceof LivingWorldKitItem l && l.kind() == LivingWorldKind.CABLE) continue;
            // Resetting terrain on each pass stops the water or rail blocks placed for one kit
            // from affecting the next one.
            ground(h);
            boolean wet = kit.waterDeployment();
            // Water kits get a 12 by 12 layer at y 4, from x and z 10 to 21. The hit below then
            // targets y 4 instead of 3, for example (15, 4, 15), which lies inside that layer.
            if (wet) for (BlockPos q : BlockPos.m_121976_(10, 4, 10, 21, 4, 21)) h.m_177245_(q, Blocks.f_49990_);
            if (i instanceof FleetKitItem f && f.kind().rail()) {
                // Rail fleet kits get a line of blocks at x 15, y 4 for z 10 to 21, which passes
                // under the landing point (15, 3, 15).
                for (int z = 10; z <= 21; z++) h.m_177245_(new BlockPos(15, 4, z), Blocks.f_50156_);
            }
            ItemStack stack = new ItemStack(i);
            shot(h, p, stack).land(hit(h, 15, wet ? 4 : 3, 15));
            List<Entity> result = entities(h);
            h.m_246336_(result.size() == 1 && !(result.get(0) instanceof ItemEntity)
                    && !(result.get(0) instanceof DeploymentProjectile), "deploys " + i + ": " + result);
            clean(h);
            count++;
        }
        // The expected total of 71 is fixed, so adding or removing a deployable kit (other than
        // the cable) means updating this number.
        h.m_246336_(count == 71, "all 71 single-station entity kits covered, found " + count);
        h.m_177412_();
    }

    /**
     * For each team, a named stack of 12 dolls is landed. The test checks that the soldier takes
     * the team and the custom name, and that the test's own stack still reads 12, since land() is
     * given the stack directly.
     */
    private static void colors(GameTestHelper h) {
        ground(h);
        FakePlayer p = player(h);
        for (TeamType t : TeamType.values()) {
            ItemStack stack = SoldierDollItem.create(t, 12);
            stack.m_41714_(Component.m_237113_("Tiny captain"));
            shot(h, p, stack).land(hit(h, 15, 3, 15));
            ClaySoldierEntity e = (ClaySoldierEntity) deployed(h);
            h.m_246336_(e.getClayTeam() == t && e.m_7755_().getString().equals("Tiny captain") && stack.m_41613_() == 12,
                    "team/name snapshot " + t);
            clean(h);
        }
        // Every variant index from 0 to variantCount() - 1 of every mount family is thrown singly.
        // The deployed mount must report the same index.
        for (MountFamily f : MountFamily.values()) for (int v = 0; v < f.variantCount(); v++) {
            shot(h, p, MountDollItem.create(f, v, 1)).land(hit(h, 15, 3, 15));
            h.m_246336_(((ClayMountEntity) deployed(h)).getVariant() == v, "mount variant " + f + "/" + v);
            clean(h);
        }
        h.m_177412_();
    }

    /**
     * Builds an entity, turns it into a kit, throws the kit and checks that its state comes back.
     * This is done first for a fleet with team, value 12, 19 supplies, a name and 7 items in slot
     * 0, then for a warehouse with 11 items in stock slot 0.
     */
    private static void cargo(GameTestHelper h) {
        ground(h);
        FakePlayer p = player(h);
        // This fleet is created but never passed to m_7967_, so only the kit made from it ends up
        // in the world.
        FleetEntity original = ModEntities.fleet(FleetKind.BEETLE).get().m_20615_(h.m_177100_());
        original.setTeam(TeamType.CYAN);
        original.m_21153_(12);
        original.addSupplies(19);
        original.m_6593_(Component.m_237113_("Pebble Express"));
        original.cargo().m_6836_(0, new ItemStack(Items.f_42415_, 7));
        shot(h, p, original.asKit()).land(hit(h, 15, 3, 15));
        FleetEntity tank = (FleetEntity) deployed(h);
        h.m_246336_(tank.team() == TeamType.CYAN && tank.m_21223_() == 12 && tank.supplies() == 19
                && tank.cargo().m_8020_(0).m_41613_() == 7
                && tank.m_7755_().getString().equals("Pebble Express"), "tank snapshot survives");
        clean(h);

        ClayBuildingEntity building = ModEntities.building(BuildingKind.WAREHOUSE).get()
                .m_20615_(h.m_177100_());
        building.setTeam(TeamType.PURPLE);
        building.stock().m_6836_(0, new ItemStack(Items.f_42616_, 11));
        shot(h, p, building.kit()).land(hit(h, 15, 3, 15));
        ClayBuildingEntity warehouse = (ClayBuildingEntity) deployed(h);
        h.m_246336_(warehouse.team() == TeamType.PURPLE
                && warehouse.stock().m_8020_(0).m_41613_() == 11, "building inventory preserved");
        clean(h);
        h.m_177412_();
    }

    /**
     * Throws three kits that need more than the bare floor: a trade boat and a steam train get no
     * water or rail here, and the inn gets a block placed at (16, 4, 15). Each kit carries a
     * "SavedMarker" tag, and the refund must compare equal to the kit including that tag.
     */
    private static void failures(GameTestHelper h) {
        ground(h);
        FakePlayer p = player(h);
        for (Item item : List.of(ModItems.TRADE_BOAT.get(), ModItems.fleet(FleetKind.STEAM_TRAIN).get(),
                ModItems.building(BuildingKind.INN).get())) {
            ItemStack kit = new ItemStack(item);
            kit.m_41784_().m_128359_("SavedMarker", "keep everything");
            if (item instanceof BuildingKitItem) h.m_177245_(new BlockPos(16, 4, 15), Blocks.f_50069_);
            DeploymentProjectile thrown = shot(h, p, kit);
            // land() is called twice on the same projectile. The single ItemEntity expected
            // afterwards means the second call must not refund again.
            thrown.land(hit(h, 15, 3, 15));
            thrown.land(hit(h, 15, 3, 15));
            List<Entity> dropped = entities(h);
            h.m_246336_(dropped.size() == 1 && dropped.get(0) instanceof ItemEntity e
                    && ItemStack.m_150942_(e.m_32055_(), kit), "one intact refund for " + item);
            clean(h);
            // Clears the obstruction so it cannot affect the next kit in the list.
            h.m_177245_(new BlockPos(16, 4, 15), Blocks.f_50016_);
        }
        h.m_177412_();
    }

    /**
     * With the first ability flag on, using the off-hand kit must launch a projectile yet leave
     * the count at 1. The later trade-boat throw on dry ground must then leave nothing at all:
     * neither a deployment nor a refund item.
     */
    private static void creative(GameTestHelper h) {
        ground(h);
        FakePlayer p = player(h);
        p.m_150110_().f_35937_ = true;
        ItemStack kit = new ItemStack(ModItems.PACK_SNAIL.get());
        p.m_21008_(InteractionHand.OFF_HAND, kit);
        kit.m_41682_(h.m_177100_(), p, InteractionHand.OFF_HAND);
        // Taking element 0 relies on clean() state from ground(), where the fresh projectile is
        // the only listed entity.
        DeploymentProjectile thrown = (DeploymentProjectile) entities(h).get(0);
        thrown.land(hit(h, 15, 3, 15));
        h.m_246336_(kit.m_41613_() == 1 && deployed(h) instanceof VillageLifeEntity,
                "creative retains original and deploys once");
        clean(h);
        shot(h, p, new ItemStack(ModItems.TRADE_BOAT.get())).land(hit(h, 15, 3, 15));
        h.m_246336_(entities(h).isEmpty(), "failed creative throw generates no duplicate kit");
        h.m_177412_();
    }

    /**
     * The only test with real movement. The player stands at local (15.5, 8, 10.5), five blocks
     * north of the landing column, with rotations 45 and 0. The launch must take one of 16 dolls,
     * leaving 15, and the checks run in the callback given 60 ticks.
     */
    private static void flight(GameTestHelper h) {
        ground(h);
        FakePlayer p = player(h);
        p.m_146926_(45);
        p.m_146922_(0);
        p.m_20219_(h.m_177227_(new Vec3(15.5, 8, 10.5)));
        ItemStack stack = SoldierDollItem.create(TeamType.BLUE, 16);
        p.m_21008_(InteractionHand.MAIN_HAND, stack);
        stack.m_41682_(h.m_177100_(), p, InteractionHand.MAIN_HAND);
        h.m_246336_(stack.m_41613_() == 15, "one doll paid at launch");
        DeploymentProjectile thrown = (DeploymentProjectile) entities(h).get(0);
        h.m_177127_(60, () -> {
            h.m_246336_(thrown.m_213877_(), "projectile landed");
            Entity deployedNow = deployed(h);
            h.m_246336_(deployedNow instanceof ClaySoldierEntity e && e.getClayTeam() == TeamType.BLUE,
                    "real flight deploys chosen soldier");
            clean(h);
            h.m_177412_();
        });
    }

    /**
     * A wider water layer, x and z from 8 to 24 at y 4, sits under a crab boat kit moved to y 9
     * with a downward velocity of 0.5 per tick. After 30 ticks the boat must exist, be in water,
     * and have taken YELLOW from the "yellow" VehicleTeam tag.
     */
    private static void waterFlight(GameTestHelper h) {
        ground(h);
        for (BlockPos q : BlockPos.m_121976_(8, 4, 8, 24, 4, 24)) h.m_177245_(q, Blocks.f_49990_);
        FakePlayer p = player(h);
        ItemStack kit = new ItemStack(ModItems.CRAB_BOAT.get());
        kit.m_41784_().m_128359_("VehicleTeam", "yellow");
        DeploymentProjectile thrown = shot(h, p, kit);
        thrown.m_20219_(h.m_177227_(new Vec3(15.5, 9, 15.5)));
        thrown.m_20334_(0, -0.5, 0);
        h.m_177127_(30, () -> {
            h.m_246336_(thrown.m_213877_(), "water hit resolves");
            TradeVehicleEntity boat = (TradeVehicleEntity) deployed(h);
            h.m_246336_(boat.clayTeam() == TeamType.YELLOW && boat.m_20069_(), "boat deploys on water surface");
            clean(h);
            h.m_177412_();
        });
    }

    /**
     * Writes the projectile to NBT, removes it, and loads a copy with the owner set again. The
     * copy's payload must equal the kit, and "Refundable" must be true in the saved tag.
     */
    private static void save(GameTestHelper h) {
        ground(h);
        FakePlayer p = player(h);
        ItemStack kit = new ItemStack(ModItems.PACK_SNAIL.get());
        kit.m_41714_(Component.m_237113_("Slow mail"));
        kit.m_41784_().m_128405_("Supplies", 17);
        DeploymentProjectile thrown = shot(h, p, kit);
        CompoundTag nbt = new CompoundTag();
        thrown.m_20240_(nbt);
        // The original is removed before the copy is added, so the later count of exactly one item
        // cannot include it.
        thrown.m_146870_();

        DeploymentProjectile copy = ModEntities.DEPLOYMENT.get().m_20615_(h.m_177100_());
        copy.m_20258_(nbt);
        copy.m_5602_(p);
        h.m_177100_().m_7967_(copy);
        h.m_246336_(ItemStack.m_150942_(copy.m_7846_(), kit) && nbt.m_128471_("Refundable"),
                "saved projectile retains paid payload");
        // The hit faces NORTH at local (15, 4, 15), a cleared position above the floor rather than
        // a floor top. The landing fails, and exactly one matching refund must appear.
        copy.land(new BlockHitResult(copy.m_20182_(), Direction.NORTH,
                h.m_177449_(new BlockPos(15, 4, 15)), false));
        h.m_246336_(entities(h).size() == 1 && entities(h).get(0) instanceof ItemEntity e
                && ItemStack.m_150942_(e.m_32055_(), kit), "saved failed throw refunds exactly once");
        clean(h);
        h.m_177412_();
    }

    /**
     * Without a selected start, using the cable kit must return FAIL and spawn nothing. After
     * "CableStart" (the packed long of local (5, 6, 15)) and "CableDimension" are written into the
     * kit, a throw landing at (20, 3, 15) must deploy a CABLE entity, even with the sneak state
     * set to true.
     */
    private static void cable(GameTestHelper h) {
        ground(h);
        FakePlayer p = player(h);
        ItemStack kit = new ItemStack(ModItems.living(LivingWorldKind.CABLE).get());
        p.m_21008_(InteractionHand.MAIN_HAND, kit);
        h.m_246336_(kit.m_41682_(h.m_177100_(), p, InteractionHand.MAIN_HAND).m_19089_()
                == InteractionResult.FAIL && entities(h).isEmpty(), "unselected cable cannot be lost by throwing");
        kit.m_41784_().m_128356_("CableStart", h.m_177449_(new BlockPos(5, 6, 15)).m_121878_());
        kit.m_41784_().m_128359_("CableDimension", h.m_177100_().m_46472_().m_135782_().toString());
        p.m_20260_(true);
        shot(h, p, kit).land(hit(h, 20, 3, 15));
        h.m_246336_(deployed(h) instanceof LivingWorldEntity e && e.kind() == LivingWorldKind.CABLE,
                "selected station deploys cable even if owner now sneaking");
        clean(h);
        h.m_177412_();
    }

    /**
     * With the second ability flag off, use returns FAIL and the count stays 4. A projectile
     * spawned anyway with the same player as owner must land as a single dropped item, not a
     * soldier.
     */
    private static void permissions(GameTestHelper h) {
        ground(h);
        FakePlayer p = player(h);
        ItemStack stack = SoldierDollItem.create(TeamType.RED, 4);
        p.m_21008_(InteractionHand.MAIN_HAND, stack);
        p.m_150110_().f_35938_ = false;
        h.m_246336_(stack.m_41682_(h.m_177100_(), p, InteractionHand.MAIN_HAND).m_19089_()
                == InteractionResult.FAIL && stack.m_41613_() == 4, "adventure player cannot launch");
        shot(h, p, stack).land(hit(h, 15, 3, 15));
        h.m_246336_(entities(h).size() == 1 && entities(h).get(0) instanceof ItemEntity,
                "permission change in flight prevents deployment");
        clean(h);
        h.m_177412_();
    }

    /**
     * Calls m_6225_ directly with a ThrownContext while sneaking. A doll stack goes from 4 to 3
     * and places a soldier with no projectile. A pack-snail kit under the same context must empty
     * the stack and leave only a DeploymentProjectile.
     */
    private static void oldPlacement(GameTestHelper h) {
        ground(h);
        FakePlayer p = player(h);
        ItemStack stack = SoldierDollItem.create(TeamType.YELLOW, 4);
        p.m_20260_(true);
        stack.m_41720_().m_6225_(new DeployableItem.ThrownContext(h.m_177100_(), p, stack,
                hit(h, 15, 3, 15), 0));
        h.m_246336_(stack.m_41613_() == 3 && deployed(h) instanceof ClaySoldierEntity,
                "old sneak-click places one doll, not a projectile");
        clean(h);

        ItemStack kit = new ItemStack(ModItems.PACK_SNAIL.get());
        p.m_21008_(InteractionHand.MAIN_HAND, kit);
        kit.m_41720_().m_6225_(new DeployableItem.ThrownContext(h.m_177100_(), p, kit, hit(h, 15, 3, 15), 0));
        h.m_246336_(kit.m_41619_() && entities(h).size() == 1 && entities(h).get(0) instanceof DeploymentProjectile,
                "sneak-click throws new kit");
        clean(h);
        h.m_177412_();
    }

    /**
     * The projectile gets m_20242_(true) and the zero vector as velocity, and land() is never
     * called. After 205 ticks it must be gone, with a single dropped item left in the box.
     */
    private static void timeout(GameTestHelper h) {
        ground(h);
        FakePlayer p = player(h);
        ItemStack kit = new ItemStack(ModItems.PACK_SNAIL.get());
        DeploymentProjectile thrown = shot(h, p, kit);
        thrown.m_20242_(true);
        thrown.m_20256_(Vec3.f_82478_);
        h.m_177127_(205, () -> {
            h.m_246336_(thrown.m_213877_() && entities(h).size() == 1
                    && entities(h).get(0) instanceof ItemEntity, "stalled throw becomes a recoverable kit");
            clean(h);
            h.m_177412_();
        });
    }
}
