/*
 * Stores each town's governance settings and remembered ruins for the world, keyed by town UUID.
 * get fetches the level's stored instance under the key claysoldiers_realms, or creates an empty
 * one. town lazily adds a default entry, load rebuilds the map from a saved compound, and m_7176_
 * writes it back with the same keys. Loading clamps Reserve to 0-128 and Budget and Spent to
 * 0-256, and keeps at most 32 ruins per town, while saving writes values unchanged.
 */
package de.obdazo.mods.claysoldiers.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class RealmData extends SavedData {
    /**
     * Policies are saved by constant name and read back with valueOf, so a renamed constant makes
     * old saves fall back to BALANCED.
     */
    public enum Policy { BALANCED, FARMING, TRADE, DEFENSE, EXPANSION }

    /**
     * The two-argument form leaves building null and yaw 0; a null building is not written on save
     * and comes back as null on load.
     */
    public record Ruin(String kind, BlockPos pos, UUID building, float yaw) {
        public Ruin(String kind, BlockPos pos) { this(kind, pos, null, 0F); }
    }

    public static final class Town {
        public Policy policy = Policy.BALANCED;
        public int reserve = 16, budget = 32, spent;
        public boolean wars = true, wasAtWar;
        /**
         * load also uses -1 for founded and budgetDay when their keys are missing.
         */
        public long founded = -1L, budgetDay = -1L, recoveryUntil, nextRepair;
        public final List<Ruin> ruins = new ArrayList<>();
    }

    /**
     * A linked map keeps insertion order, so towns are saved in the order they were first looked
     * up or loaded.
     */
    public final Map<UUID, Town> towns = new LinkedHashMap<>();

    /**
     * Never returns null: a missing id gets a default Town that is stored at once, so even a
     * read-only lookup adds an entry that will be saved.
     */
    public Town town(UUID id) { return this.towns.computeIfAbsent(id, ignored -> new Town()); }

    public static RealmData get(ServerLevel level) {
        return level.m_8895_().m_164861_(RealmData::load, RealmData::new, "claysoldiers_realms");
    }

    public static RealmData load(CompoundTag root) {
        var data = new RealmData();
        for (Tag raw : root.m_128437_("Towns", 10)) {
            var tag = (CompoundTag) raw;
            // Entries without an Id cannot be keyed and are skipped.
            if (!tag.m_128403_("Id")) continue;
            var town = data.town(tag.m_128342_("Id"));
            // An unknown or empty policy name throws inside valueOf and leaves the default
            // BALANCED.
            try { town.policy = Policy.valueOf(tag.m_128461_("Policy")); } catch (IllegalArgumentException ignored) {}
            town.reserve = clamp(tag.m_128441_("Reserve") ? tag.m_128451_("Reserve") : 16, 0, 128);
            town.budget = clamp(tag.m_128441_("Budget") ? tag.m_128451_("Budget") : 32, 0, 256);
            town.spent = clamp(tag.m_128451_("Spent"), 0, 256);
            // A missing Wars key counts as true, so towns saved without the flag keep wars
            // enabled.
            town.wars = !tag.m_128441_("Wars") || tag.m_128471_("Wars");
            town.wasAtWar = tag.m_128471_("WasAtWar");
            town.founded = tag.m_128441_("Founded") ? tag.m_128454_("Founded") : -1L;
            town.budgetDay = tag.m_128441_("BudgetDay") ? tag.m_128454_("BudgetDay") : -1L;
            town.recoveryUntil = tag.m_128454_("Recovery");
            town.nextRepair = tag.m_128454_("Repair");
            for (Tag row : tag.m_128437_("Ruins", 10)) {
                var ruin = (CompoundTag) row;
                // Ruins past the 32nd are dropped; with 40 saved rows, only the first 32 are kept.
                if (town.ruins.size() < 32) town.ruins.add(new Ruin(ruin.m_128461_("Kind"),
                    BlockPos.m_122022_(ruin.m_128454_("Pos")), ruin.m_128403_("Building") ? ruin.m_128342_("Building") : null,
                    ruin.m_128457_("Yaw")));
            }
        }
        return data;
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        var towns = new ListTag();
        this.towns.forEach((id, town) -> {
            var tag = new CompoundTag();
            tag.m_128362_("Id", id); tag.m_128359_("Policy", town.policy.name());
            tag.m_128405_("Reserve", town.reserve); tag.m_128405_("Budget", town.budget); tag.m_128405_("Spent", town.spent);
            tag.m_128379_("Wars", town.wars); tag.m_128379_("WasAtWar", town.wasAtWar);
            tag.m_128356_("Founded", town.founded); tag.m_128356_("BudgetDay", town.budgetDay);
            tag.m_128356_("Recovery", town.recoveryUntil); tag.m_128356_("Repair", town.nextRepair);
            var ruins = new ListTag();
            for (Ruin ruin : town.ruins) {
                var row = new CompoundTag();
                row.m_128359_("Kind", ruin.kind); row.m_128356_("Pos", ruin.pos.m_121878_());
                if (ruin.building != null) row.m_128362_("Building", ruin.building);
                row.m_128350_("Yaw", ruin.yaw);
                ruins.add(row);
            }
            tag.m_128365_("Ruins", ruins);
            towns.add(tag);
        });
        root.m_128365_("Towns", towns);
        return root;
    }
}
