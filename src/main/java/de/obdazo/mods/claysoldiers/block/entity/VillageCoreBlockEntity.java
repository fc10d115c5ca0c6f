/*
 * Keeps a clay village populated from its central block. Each server tick passes the core to
 * ClayKingdomManager.tickCore. Once every VILLAGE_RESPAWN_SECONDS, the core counts resident
 * soldiers of its team nearby and spawns up to three more until VILLAGE_POPULATION_CAP is reached;
 * seedPopulation spawns a first batch directly. Every resident takes the next number from a saved
 * cursor, and that number picks its job, its position via BuildingVillages, its gear, its hero
 * name and whether it gets a mount. Loadout changes are written to the kingdom record in
 * ClayKingdomData, not to this block.
 */
package de.obdazo.mods.claysoldiers.block.entity;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.FormationType;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.MountFamily;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.data.UpgradeType;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.registry.ModBlockEntities;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.world.BuildingVillages;
import de.obdazo.mods.claysoldiers.world.ClayKingdomData;
import de.obdazo.mods.claysoldiers.world.ClayKingdomManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VillageCoreBlockEntity extends BlockEntity {
    private TeamType team = TeamType.CLAY;
    /**
     * Advances on every spawn attempt, including failed ones, and is saved so job and mount
     * patterns continue across reloads.
     */
    private int spawnCursor;
    private int tickCounter;
    private UUID kingdomId;
    /**
     * Passed to every ensureKingdom and ClayKingdomData.ensure call made here.
     */
    private boolean natural;
    // not saved, so it is false again each time the core is loaded
    private boolean kingdomTicked;

    public VillageCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.VILLAGE_CORE.get(), pos, state);
    }

    public TeamType getTeam() {
        return team;
    }

    public void setTeam(TeamType team) {
        this.team = team;
        this.m_6596_();
    }

    // true only on the first kingdom tick since the core was placed or loaded
    public boolean firstKingdomTick() {
        // The first call after placement or load returns true and every later call returns false.
        boolean first = !this.kingdomTicked;
        this.kingdomTicked = true;
        return first;
    }

    public UUID getKingdomId() {
        return kingdomId;
    }

    public void setKingdomId(UUID kingdomId) {
        // Null and the current id are both ignored, so the block is only marked changed when the
        // kingdom really changes.
        if (kingdomId != null && !kingdomId.equals(this.kingdomId)) {
            this.kingdomId = kingdomId;
            this.m_6596_();
        }
    }

    public boolean isNatural() {
        return natural;
    }

    public void setNatural(boolean natural) {
        this.natural = natural;
        this.m_6596_();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, VillageCoreBlockEntity core) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // tickCore runs on every tick, before the respawn timer is checked.
        ClayKingdomManager.tickCore(server, core);
        core.tickCounter++;
        // For example, a setting of 30 seconds means one population check every 600 ticks.
        if (core.tickCounter < ModConfig.VILLAGE_RESPAWN_SECONDS.get() * 20) {
            return;
        }
        core.tickCounter = 0;
        int cap = ModConfig.VILLAGE_POPULATION_CAP.get();
        ClayKingdomData.Kingdom kingdom = ClayKingdomManager.ensureKingdom(server, pos, core.team, core.natural);
        ClayKingdomData kingdomData = ClayKingdomData.get(server);
        // The search box reaches at least 18 blocks sideways and 10 up and down. A tier territory
        // radius of 20 widens it to 24.
        int residentRadius = Math.max(18, kingdom.tier().territoryRadius() + 4);
        // residents of this kingdom, or of no kingdom / a kingdom that no longer exists
        List<ClaySoldierEntity> residents = server.m_6443_(ClaySoldierEntity.class,
                new AABB(pos).m_82377_(residentRadius, 10.0D, residentRadius), soldier -> {
                    UUID residentKingdom = soldier.getKingdomId();
                    return ClayKingdomManager.isSettlementResident(soldier)
                            && soldier.getClayTeam() == core.team
                            && (residentKingdom == null || residentKingdom.equals(kingdom.id())
                            || kingdomData.byId(residentKingdom).isEmpty());
                });
        if (residents.size() >= cap) {
            return;
        }
        // At most three spawns per check. For example, cap 12 with 10 residents gives 2, and 0
        // residents gives 3.
        int amount = Math.min(3, cap - residents.size());
        for (int i = 0; i < amount; i++) {
            // The index continues after the existing residents, so new soldiers take the next
            // formation slots.
            core.spawnResident(server, residents.size() + i);
        }
    }

    /**
     * Does nothing off the server. Indexes start at 0 whatever population already exists.
     */
    public void seedPopulation(int amount) {
        if (this.f_58857_ instanceof ServerLevel server) {
            ClayKingdomData.Kingdom kingdom = ClayKingdomManager.ensureKingdom(server, this.f_58858_, this.team, this.natural);
            this.kingdomId = kingdom.id();
            for (int i = 0; i < amount; i++) {
                spawnResident(server, i);
            }
        }
    }

    private void spawnResident(ServerLevel server, int index) {
        ClaySoldierEntity soldier = ModEntities.CLAY_SOLDIER.get().m_20615_(server);
        if (soldier == null) {
            return;
        }
        // The number is taken before any check below, so discarded or rejected soldiers still use
        // up a sequence value.
        int sequence = this.spawnCursor++;
        soldier.setTeam(this.team);
        soldier.setVillageSoldier(true);
        // ensureKingdom runs for every resident. kingdomId is assigned directly here, not through
        // setKingdomId.
        ClayKingdomData.Kingdom kingdom = ClayKingdomManager.ensureKingdom(server, this.f_58858_, this.team, this.natural);
        this.kingdomId = kingdom.id();
        KingdomJob job = KingdomJob.forSequence(sequence);
        soldier.setKingdom(kingdom.id(), job);
        Vec3 safe = BuildingVillages.residentPosition(server, this.f_58858_, sequence, soldier);
        // With no free position the soldier is discarded, but the block is still marked changed so
        // the advanced cursor gets saved.
        if (safe == null) {
            soldier.m_146870_();
            this.m_6596_();
            return;
        }
        if (ModConfig.KINGDOMS_ENABLED.get()) {
            ClayKingdomManager.equipJob(soldier, kingdom, job);
            // With kingdoms enabled, each resident becomes a hero when a random draw falls below
            // KINGDOM_HERO_CHANCE. With kingdoms disabled, equipRole chooses the gear instead.
            if (server.f_46441_.m_188500_() < ModConfig.KINGDOM_HERO_CHANCE.get()) {
                soldier.makeHero(Component.m_237113_(heroName(kingdom, sequence)));
            }
        } else {
            equipRole(soldier, sequence);
        }
        soldier.m_21153_(soldier.m_21233_());
        // Residents defend in a circle formation around the position above the core. The index and
        // the population cap are passed along with it.
        soldier.issueCommand(BattleCommandMode.DEFEND, FormationType.CIRCLE, this.f_58858_.m_7494_(),
                null, index, ModConfig.VILLAGE_POPULATION_CAP.get());
        if (!server.m_7967_(soldier)) {
            return;
        }
        // one resident out of every nine rides the kingdom's preferred mount
        if (sequence % 9 == 7) {
            // Any preferredMount string not listed here, including unknown ones, falls back to
            // HORSE.
            MountFamily family = switch (kingdom.preferredMount()) {
                case "pegasus" -> MountFamily.PEGASUS;
                case "turtle" -> MountFamily.TURTLE;
                case "bunny" -> MountFamily.BUNNY;
                case "gecko" -> MountFamily.GECKO;
                default -> MountFamily.HORSE;
            };
            ClayMountEntity mount = ModEntities.mountType(family).m_20615_(server);
            if (mount != null) {
                // For example, sequence 7 with 4 variants gives variant 3.
                mount.setVariant(Math.floorMod(sequence, family.entityVariantCount()));
                mount.m_20219_(soldier.m_20182_());
                // If either check on the mount fails, it is discarded and the soldier stays on
                // foot.
                if (!server.m_45786_(mount) || !server.m_7967_(mount)) {
                    mount.m_146870_();
                } else {
                    soldier.m_7998_(mount, true);
                }
            }
        }
        this.m_6596_();
    }

    private static String heroName(ClayKingdomData.Kingdom kingdom, int sequence) {
        // The name is fixed by kingdom id, team and sequence. floorMod keeps indexes non-negative
        // for negative hash codes. For example, team ordinal 2 and sequence 5 give 19 mod 6 = 1,
        // which is "the Swift".
        String[] first = {"Pip", "Mica", "Kiln", "Pebble", "Terra", "Chip", "Mold", "Dust"};
        String[] title = {"the Brave", "the Swift", "the Stout", "the Keen", "the Small", "the Unbroken"};
        return first[Math.floorMod(kingdom.id().hashCode() + sequence, first.length)] + " "
                + title[Math.floorMod(kingdom.team().ordinal() * 7 + sequence, title.length)];
    }

    /**
     * Only works on the server. It creates the kingdom record if none exists, and is limited to 8
     * upgrade items per kingdom, shared by every core of that kingdom.
     */
    public boolean addLoadout(ItemStack stack) {
        if (!(this.f_58857_ instanceof ServerLevel server) || stack.m_41619_()
                || UpgradeType.find(stack) == null) {
            return false;
        }
        ClayKingdomData data = ClayKingdomData.get(server);
        ClayKingdomData.Kingdom kingdom = data.ensure(this.f_58858_, this.team, this.natural);
        List<ItemStack> loadout = new ArrayList<>(kingdom.loadout());
        if (loadout.size() >= 8) {
            return false;
        }
        loadout.add(stack.m_255036_(1));
        data.setLoadout(kingdom, loadout);
        return true;
    }

    public void clearLoadout() {
        if (this.f_58857_ instanceof ServerLevel server) {
            ClayKingdomData data = ClayKingdomData.get(server);
            // Clears nothing if no kingdom is recorded at this position; unlike addLoadout, it
            // never creates one.
            data.at(this.f_58858_).ifPresent(kingdom -> data.setLoadout(kingdom, List.of()));
        }
    }

    private static void equipRole(ClaySoldierEntity soldier, int sequence) {
        // Over each run of nine: 0 GOLDNUGGET, 1 SPECKLEDMELON, 2 and 3 GRAVEL, 4 BOWL plus
        // IRONBLOCK, and 5 to 8 STICK, so four of every nine carry sticks.
        switch (Math.floorMod(sequence, 9)) {
            case 0 -> soldier.addUpgrade(UpgradeType.GOLDNUGGET, new ItemStack(Items.f_42587_));
            case 1 -> soldier.addUpgrade(UpgradeType.SPECKLEDMELON, new ItemStack(Items.f_42546_));
            case 2, 3 -> soldier.addUpgrade(UpgradeType.GRAVEL, new ItemStack(Items.f_41832_));
            case 4 -> {
                soldier.addUpgrade(UpgradeType.BOWL, new ItemStack(Items.f_42399_));
                soldier.addUpgrade(UpgradeType.IRONBLOCK, new ItemStack(Items.f_41913_));
            }
            default -> soldier.addUpgrade(UpgradeType.STICK, new ItemStack(Items.f_42398_));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128359_("Team", this.team.id());
        tag.m_128405_("SpawnCursor", this.spawnCursor);
        // Unlike the arena counter, the respawn countdown is saved, so a reload does not restart
        // the wait.
        tag.m_128405_("TickCounter", this.tickCounter);
        // The id is only written once it is known. On load, an absent key leaves the current value
        // untouched.
        if (this.kingdomId != null) {
            tag.m_128362_("KingdomId", this.kingdomId);
        }
        tag.m_128379_("NaturalKingdom", this.natural);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.team = TeamType.byId(tag.m_128461_("Team"));
        this.spawnCursor = tag.m_128451_("SpawnCursor");
        this.tickCounter = tag.m_128451_("TickCounter");
        if (tag.m_128403_("KingdomId")) {
            this.kingdomId = tag.m_128342_("KingdomId");
        }
        this.natural = tag.m_128471_("NaturalKingdom");
    }
}
