/*
 * Models a placed building as a multipart entity that has a synched team, a 27-slot stock and a
 * construction counter. Builders call beginConstruction and then construct once per tick, and each
 * step can take planks from the stock. Once the building is complete, the server tick and
 * assistedWork turn stock items into products through convert. Soldiers of the kingdom it is
 * shared with get access through admits and reserve, and reserve holds at most two short visitor
 * slots. Players can open the stock, dye the building to change its team, toggle citizen sharing
 * with the command staff, or pack it into a kit that carries the team, the stock and the counters.
 */
package de.obdazo.mods.claysoldiers.entity;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.registry.ModItems;
import de.obdazo.mods.claysoldiers.world.BuildingCollision;
import de.obdazo.mods.claysoldiers.world.CivilizationManager;
import de.obdazo.mods.claysoldiers.world.ClayKingdomData;
import de.obdazo.mods.claysoldiers.world.LanternLightManager;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkHooks;

public final class ClayBuildingEntity extends Entity {
    /**
     * The team id is kept as a string in synched entity data and is read back through
     * TeamType.byId.
     */
    private static final EntityDataAccessor<String> TEAM = SynchedEntityData.m_135353_(ClayBuildingEntity.class, EntityDataSerializers.f_135030_);
    private final BuildingKind kind;
    /**
     * Collision parts made in the constructor; position, rotation and id changes are passed on to
     * them.
     */
    private final BuildingCollision[] walls;
    private UUID owner;
    private UUID kingdom;
    private boolean natural;
    /**
     * Counts server ticks toward the 200-tick production cycle; it is saved in kits and clamped to
     * 0..199 on load.
     */
    private int workTicks;
    private boolean citizenSharing;
    private long visits;
    /**
     * Starts 200 below zero, so a first assistedWork call at time 0 passes the cooldown: 0 -
     * (-200) = 200 is not under 200.
     */
    private long lastAssistedWork = -200;
    /**
     * Maps a soldier id to the time its hold expires; reserve prunes these entries and allows at
     * most two holders at once.
     */
    private final Map<UUID, Long> visitors = new HashMap<>();
    private final SimpleContainer stock = new SimpleContainer(27);
    /**
     * Construction work done and needed, in builder ticks. Equal values (0 and 0 for a kit or a
     * founding building) mean complete.
     */
    private int built;
    private int buildWork;
    private int culture;
    private int prosperity;

    /**
     * Overridden methods can run from the super constructor before walls is assigned, which is why
     * updateWalls and m_20234_ check walls for null.
     */
    public ClayBuildingEntity(EntityType<? extends ClayBuildingEntity> type, Level level, BuildingKind kind) {
        super(type, level);
        this.kind = kind;
        m_20242_(true);
        walls = BuildingCollision.create(this);
        updateWalls();
    }

    public BuildingKind kind() { return kind; }

    public TeamType team() { return TeamType.byId(f_19804_.m_135370_(TEAM)); }

    public void setTeam(TeamType clayTeam) { f_19804_.m_135381_(TEAM, clayTeam.id()); }

    public UUID kingdom() { return kingdom; }

    public boolean natural() { return natural; }
    public SimpleContainer stock() { return stock; }

    /**
     * Settlement buildings are always shared; player buildings are shared only after shareWith has
     * been given a kingdom.
     */
    public boolean shared() { return natural || citizenSharing; }
    public long visits() { return visits; }
    /**
     * Null both clears the kingdom and turns citizen sharing off; a non-null id turns sharing on.
     */
    public void shareWith(UUID newKingdom) { kingdom = newKingdom; citizenSharing = newKingdom != null; }
    /**
     * Requires a complete, shared, non-removed building whose kingdom id and team match the
     * soldier's; the kingdom record must also exist and still have the soldier's team, so a
     * missing kingdom refuses.
     */
    public boolean admits(ClaySoldierEntity soldier) {
        if(!complete() || !shared() || kingdom == null || !kingdom.equals(soldier.getKingdomId()) || team() != soldier.getClayTeam() || m_213877_()) return false;
        return m_9236_() instanceof ServerLevel serverLevel && ClayKingdomData.get(serverLevel).byId(kingdom).map(viaKingdom -> viaKingdom.team() == soldier.getClayTeam()).orElse(false);
    }

    /**
     * Expired holds are pruned first, and a soldier that already holds a slot may renew it even
     * when both slots are taken. A success at time 1000 sets the expiry to 1040, so the hold
     * survives through tick 1040 and is pruned at 1041.
     */
    public boolean reserve(ClaySoldierEntity soldier) {
        long now = m_9236_().m_46467_();
        visitors.values().removeIf(expiresAt -> expiresAt < now);
        if(admits(soldier) && (visitors.size() < 2 || visitors.containsKey(soldier.m_20148_()))) {
            visitors.put(soldier.m_20148_(), now + 40L);
            return true;
        }
        return false;
    }

    /**
     * Frees the soldier's slot without waiting for its expiry.
     */
    public void release(UUID soldierId) { visitors.remove(soldierId); }
    public void recordVisit() { ++visits; }

    public boolean complete() { return built >= buildWork; }
    /**
     * Rounds down, so 1799 of 3600 gives 49; the complete() check also keeps a buildWork of 0 out
     * of the division.
     */
    public int constructionPercent() { return complete() ? 100 : built * 100 / buildWork; }
    /**
     * Restarts the building as a site needing CONSTRUCTION_SECONDS of builder work and 8 planks.
     */
    public void beginConstruction() { built = 0; buildWork = ModConfig.CONSTRUCTION_SECONDS.get() * 20; }
    /**
     * One tick of builder work. The 8 planks are spread evenly over the work: a step that starts
     * a new eighth takes one from the stock, and without it the step fails. For 3600 ticks of
     * work, steps 1, 451, 901, ... take a plank.
     */
    public boolean construct() {
        if(complete()) return false;
        // A step's planks are the owed total after it minus the owed total before it: with
        // buildWork 3600, going from 450 to 451 raises the owed count from 1 to 2.
        int planks = planksUsed(built + 1) - planksUsed(built);
        // The count is checked before anything is removed, so a short stock fails without taking
        // planks or advancing built.
        if(stock.m_18947_(Items.f_42647_) < planks) return false;
        if(planks > 0) stock.m_19170_(Items.f_42647_, planks);
        ++built;
        return true;
    }
    /**
     * Ceiling of work*8/buildWork, so 0 gives 0 and buildWork gives 8; only construct calls it,
     * after complete() has ruled out a buildWork of 0.
     */
    private int planksUsed(int work) { return (work * 8 + buildWork - 1) / buildWork; }
    /** The town's culture ordinal and prosperity (0..2) the building was raised in. */
    public void appearance(int culture, int prosperity) { this.culture = culture; this.prosperity = prosperity; }

    /**
     * Uses the same recipes as the tick, but with its own 200-tick cooldown. For BAKERY the ||
     * tries the flour recipe first and the other input only when that fails. lastAssistedWork
     * moves only on success, so a failed attempt can be retried at once.
     */
    public boolean assistedWork() {
        long now = m_9236_().m_46467_();
        if(!complete() || now - lastAssistedWork < 200) return false;
        boolean produced = switch(kind) {
            case BAKERY -> convert(ModItems.CLAY_FLOUR.get(), 3, Items.f_42406_, 2) || convert(Items.f_42405_, 3, Items.f_42406_, 1);
            case FORGE -> convert(Items.f_42416_, 1, Items.f_42749_, 9);
            case POTTER -> convert(Items.f_42461_, 4, Items.f_41983_, 1);
            case CARPENTER -> convert(Items.f_42647_, 2, Items.f_42398_, 4);
            default -> false;
        };
        if(produced) lastAssistedWork = now;
        return produced;
    }

    /**
     * Sets owner, kingdom and settlement flag, and leaves citizenSharing as it is.
     */
    public void ownership(UUID builder, UUID builderKingdom, boolean settlement) {
        owner = builder;
        kingdom = builderKingdom;
        natural = settlement;
    }

    /**
     * Defines the TEAM entry with TeamType.CLAY's id as its default.
     */
    @Override protected void m_8097_() { f_19804_.m_135372_(TEAM, TeamType.CLAY.id()); }
    @Override public boolean m_6087_() { return !m_213877_(); }
    @Override public boolean m_5829_() { return false; }
    @Override public boolean m_6094_() { return false; }
    /**
     * Forge's multipart hooks expose the wall parts as parts of this entity.
     */
    @Override public boolean isMultipartEntity() { return true; }
    @Override public BuildingCollision[] getParts() { return walls; }

    private void updateWalls() {
        if(walls != null) for(BuildingCollision wall : walls) wall.update();
    }

    @Override public void m_6034_(double x, double y, double z) { super.m_6034_(x, y, z); updateWalls(); }
    @Override public void m_146922_(float yRot) { super.m_146922_(yRot); updateWalls(); }
    @Override public void m_20234_(int id) {
        super.m_20234_(id);
        // collision parts take the ids directly after this entity's
        if(walls != null) for(int i = 0; i < walls.length; ++i) walls[i].m_20234_(id + i + 1);
    }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
    /**
     * Gives a plain building item for this kind, unlike kit(), which also writes team and stock
     * into the tag.
     */
    @Override public ItemStack m_142340_() { return new ItemStack(ModItems.building(kind).get()); }
    // Destruction or packing, unlike unloading, releases the town's references to this building.
    @Override public void m_142687_(Entity.RemovalReason reason) { if(reason.m_146965_() && m_9236_() instanceof ServerLevel server) CivilizationManager.buildingRemoved(server, this); super.m_142687_(reason); }
    /**
     * Two blocks from the entity's block position, opposite the direction taken from its yaw.
     */
    public BlockPos porch() { return m_20183_().m_5484_(Direction.m_122364_(m_146908_()).m_122424_(), 2); }
    /**
     * Covers the 3x3 columns centred on origin, four blocks tall, because the upper bounds are
     * exclusive block edges.
     */
    public static AABB footprint(BlockPos origin) { return new AABB(origin.m_123341_() - 1, origin.m_123342_(), origin.m_123343_() - 1, origin.m_123341_() + 2, origin.m_123342_() + 4, origin.m_123343_() + 2); }
    /**
     * Checks the four-block height that every kind except the lighthouse uses.
     */
    public static boolean validSite(ServerLevel level, BlockPos origin) { return validSite(level, origin, 4); }
    /**
     * The lighthouse rises above four blocks, so its site needs a fifth block of headroom.
     */
    public static boolean validSite(ServerLevel level, BlockPos origin, BuildingKind kind) { return validSite(level, origin, kind == BuildingKind.LIGHTHOUSE ? 5 : 4); }
    private static boolean validSite(ServerLevel level, BlockPos origin, int height) {
        AABB area = footprint(origin);
        // The 3x3 layer under origin must give support from above. The 3x3 space of the given
        // height from origin up must be free of fluid and block entities. Any position that fails
        // the level or height checks rejects the site.
        for(BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-1, -1, -1), origin.m_7918_(1, height - 1, 1))) {
            if(!level.m_46805_(pos) || pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()) return false;
            if(pos.m_123342_() < origin.m_123342_()) { if(!level.m_6425_(pos).m_76178_() || !level.m_8055_(pos).m_60783_(level, pos, Direction.UP)) return false; continue; }
            if(!level.m_6425_(pos).m_76178_() || !level.m_8055_(pos).m_247087_() || level.m_7702_(pos) != null) return false;
        }
        // The entity check uses the four-block footprint even for a lighthouse, and any building
        // or living entity inside it rejects the site.
        return level.m_6249_((Entity) null, area, entity -> entity instanceof ClayBuildingEntity || entity instanceof LivingEntity).isEmpty();
    }
    /**
     * The kit tag holds the team id and saveStock's entries; built, buildWork, owner, kingdom,
     * sharing and appearance are not written.
     */
    public ItemStack kit() { ItemStack stack = new ItemStack(ModItems.building(kind).get()); CompoundTag tag = stack.m_41784_(); tag.m_128359_("BuildingTeam", team().id()); saveStock(tag); return stack; }
    /**
     * A stack without a tag leaves the entity's defaults in place.
     */
    public void restoreKit(ItemStack stack) { if(stack.m_41782_()) { setTeam(TeamType.byId(stack.m_41783_().m_128461_("BuildingTeam"))); loadStock(stack.m_41783_()); } }
    private void saveStock(CompoundTag tag) { tag.m_128356_("Visits", visits); tag.m_128356_("LastAssistedWork", lastAssistedWork); NonNullList<ItemStack> inventory = NonNullList.m_122780_(stock.m_6643_(), ItemStack.f_41583_); for(int i = 0; i < inventory.size(); ++i) inventory.set(i, stock.m_8020_(i).m_41777_()); ContainerHelper.m_18973_(tag, inventory); tag.m_128405_("WorkTicks", workTicks); }
    /**
     * A missing LastAssistedWork falls back to -200, so there is no cooldown. workTicks is clamped
     * to 0..199, so the next tick can still reach 200. Every slot is overwritten, so slots absent
     * from the tag become empty.
     */
    private void loadStock(CompoundTag tag) { visits = Math.max(0, tag.m_128454_("Visits")); lastAssistedWork = tag.m_128441_("LastAssistedWork") ? tag.m_128454_("LastAssistedWork") : -200; NonNullList<ItemStack> inventory = NonNullList.m_122780_(stock.m_6643_(), ItemStack.f_41583_); ContainerHelper.m_18980_(tag, inventory); for(int i = 0; i < inventory.size(); ++i) stock.m_6836_(i, inventory.get(i)); workTicks = Math.max(0, Math.min(199, tag.m_128451_("WorkTicks"))); }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Writes the entity's state plus saveStock's entries, so kit tags and entity tags share
        // keys for those values.
        tag.m_128379_("CitizenSharing", citizenSharing);
        tag.m_128359_("BuildingTeam", team().id());
        tag.m_128379_("Natural", natural);
        if(owner != null) tag.m_128362_("Owner", owner);
        if(kingdom != null) tag.m_128362_("Kingdom", kingdom);
        tag.m_128405_("Built", built);
        tag.m_128405_("BuildWork", buildWork);
        tag.m_128405_("Culture", culture);
        tag.m_128405_("Prosperity", prosperity);
        saveStock(tag);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        citizenSharing = tag.m_128471_("CitizenSharing");
        setTeam(TeamType.byId(tag.m_128461_("BuildingTeam")));
        natural = tag.m_128471_("Natural");
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        kingdom = tag.m_128403_("Kingdom") ? tag.m_128342_("Kingdom") : null;
        // BuildWork is read first so Built can be clamped to 0..BuildWork, which keeps
        // constructionPercent between 0 and 100.
        buildWork = Math.max(0, tag.m_128451_("BuildWork"));
        built = Math.max(0, Math.min(buildWork, tag.m_128451_("Built")));
        culture = tag.m_128451_("Culture");
        prosperity = tag.m_128451_("Prosperity");
        loadStock(tag);
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // The client reports success and leaves every change to the server.
        if(m_9236_().f_46443_) return InteractionResult.SUCCESS;
        ItemStack stack = player.m_21120_(hand);
        // Management is open to anyone when there is no owner; otherwise only the owner or a
        // player whose f_35937_ flag is set may manage.
        boolean mayManage = owner == null || owner.equals(player.m_20148_()) || player.m_150110_().f_35937_;
        // Sneaking with the command staff toggles citizen sharing, but only on non-settlement
        // buildings.
        if(player.m_6144_() && stack.m_150930_(ModItems.BATTLE_COMMAND_STAFF.get()) && !natural && mayManage) {
            if(citizenSharing) { shareWith(null); player.m_5661_(Component.m_237113_("Citizen access disabled. Stored items are private."), true); }
            else {
                // Picks the closest same-team kingdom whose core is within a squared distance of
                // 1024, that is 32 blocks, of this building.
                ClayKingdomData.Kingdom nearest = ClayKingdomData.get((ServerLevel) m_9236_()).all().stream()
                        .filter(foundKingdom -> foundKingdom.team() == team() && foundKingdom.core().m_123331_(m_20183_()) <= 1024)
                        .min(Comparator.comparingDouble(foundKingdom -> foundKingdom.core().m_123331_(m_20183_()))).orElse(null);
                if(nearest == null) player.m_5661_(Component.m_237113_("Needs a same-team town within 32 blocks. Dye the building to match."), true);
                else { shareWith(nearest.id()); player.m_5661_(Component.m_237113_("Shared with " + nearest.name() + ". Citizens can use this storage and its services."), true); }
            }
            return InteractionResult.CONSUME;
        }
        // Sneaking with an empty hand packs the building into a kit. This is refused for
        // settlement buildings, for non-managers, and while any player has this stock open in a
        // chest menu.
        if(player.m_6144_() && stack.m_41619_()) {
            if(natural || !mayManage) { player.m_5661_(Component.m_237113_("Town buildings stay with their settlement."), true); return InteractionResult.CONSUME; }
            for(Player viewer : m_9236_().m_6907_()) {
                if(viewer.f_36096_ instanceof ChestMenu chest && chest.m_39261_() == stock) {
                    player.m_5661_(Component.m_237113_("Close this building's storage before packing it."), true);
                    return InteractionResult.CONSUME;
                }
            }
            ItemStack kit = kit();
            // When the inventory call returns false, the kit goes to m_36176_ instead.
            if(!player.m_150109_().m_36054_(kit)) player.m_36176_(kit, false);
            m_146870_();
            return InteractionResult.CONSUME;
        }
        // Non-managers are refused on player buildings, but they still reach the storage of
        // settlement buildings.
        if(!mayManage && !natural) return InteractionResult.FAIL;
        // Dyeing clears sharing before the team changes. The dye name becomes the team id, with
        // light_blue written as lightblue, and one dye is used up unless the player's f_35937_
        // flag is set.
        if(stack.m_41720_() instanceof DyeItem paint && !natural) { shareWith(null); setTeam(TeamType.byId(paint.m_41089_().m_41065_().replace("light_blue", "lightblue"))); if(!player.m_150110_().f_35937_) stack.m_41774_(1); return InteractionResult.CONSUME; }
        // The menu stays valid only while this building exists and the user is within 8 blocks, a
        // squared distance under 64.
        player.m_5893_(new SimpleMenuProvider((id, inventory, opener) -> new ChestMenu(MenuType.f_39959_, id, inventory, stock, 3) { @Override public boolean m_6875_(Player user) { return !ClayBuildingEntity.this.m_213877_() && user.m_20280_(ClayBuildingEntity.this) < 64.0D; } }, Component.m_237113_(kind.title)));
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20334_(0.0, 0.0, 0.0);
        if(!(m_9236_() instanceof ServerLevel serverLevel)) return;
        // Lights refresh on every server tick, while the work below runs once per 200 ticks.
        LanternLightManager.refresh(this);
        if(++workTicks < 200) return;
        workTicks = 0;
        // Each cycle the team follows the kingdom's current team; if the kingdom record is
        // missing, the team stays as it is.
        if(kingdom != null) ClayKingdomData.get(serverLevel).byId(kingdom).ifPresent(viaKingdom -> setTeam(viaKingdom.team()));
        // A construction site keeps its planks for the builders.
        if(!complete()) return;
        // Same recipes as assistedWork, but this path ignores that cooldown and does not update
        // lastAssistedWork.
        switch(kind) {
            case BAKERY -> { if(!convert(ModItems.CLAY_FLOUR.get(), 3, Items.f_42406_, 2)) convert(Items.f_42405_, 3, Items.f_42406_, 1); }
            case FORGE -> convert(Items.f_42416_, 1, Items.f_42749_, 9);
            case POTTER -> convert(Items.f_42461_, 4, Items.f_41983_, 1);
            case CARPENTER -> convert(Items.f_42647_, 2, Items.f_42398_, 4);
            default -> {}
        }
    }

    /**
     * Returns false and changes nothing if the input is short or the output would not fully fit.
     */
    public boolean convert(Item input, int inputCount, Item output, int outputCount) {
        if(stock.m_18947_(input) < inputCount) return false;
        // try the conversion on a copy first so a full stock loses nothing
        SimpleContainer simulation = new SimpleContainer(27);
        for(int i = 0; i < 27; ++i) simulation.m_6836_(i, stock.m_8020_(i).m_41777_());
        simulation.m_19170_(input, inputCount);
        if(!simulation.m_19173_(new ItemStack(output, outputCount)).m_41619_()) return false;
        for(int i = 0; i < 27; ++i) stock.m_6836_(i, simulation.m_8020_(i));
        return true;
    }
}
