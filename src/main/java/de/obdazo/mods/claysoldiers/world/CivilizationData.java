/*
 * Keeps each town's long-lived civilization state for a server level as saved data. Each town,
 * keyed by UUID, holds schedule timestamps, need and specialty strings, a prosperity level, an
 * optional project, its families, flower positions and protected decor positions. Families group
 * soldier UUIDs with a home, timers and the destination, destination home and leader used while a
 * household migrates. get returns the one instance stored under "claysoldiers_civilization", using
 * load to read it and the no-argument constructor to create it. load and m_7176_ read and write
 * the same tag names, and callers change the public fields directly, so the migration code calls
 * m_77762_ after its changes.
 */
package de.obdazo.mods.claysoldiers.world;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class CivilizationData extends SavedData {
    /**
     * One household. A family with no destination is settled, and a non-null destination means it
     * is migrating.
     */
    public static final class Family {
        /**
         * A fresh random id is the default, and load replaces it with the saved one.
         */
        public UUID id = UUID.randomUUID();
        public UUID home;
        public UUID destination;
        public UUID destinationHome;
        public UUID leader;

        /**
         * A linked set keeps insertion order and ignores duplicate soldier UUIDs.
         */
        public final Set<UUID> members = new LinkedHashSet<>();
        public long nextBirth;
        public long nextMeal;
        public int journeyTicks;
    }

    public static final class Town {
        public String        specialty    = "";
        /**
         * "housing" is the one need value the migration code tests for, and it lets an
         * unprosperous town send households away.
         */
        public String        need         = "housing";
        public String        occasion     = "";
        /**
         * -1 marks a time that is not yet set. A migration timer of -1 is already due, because any
         * current game time is greater than it.
         */
        public long          founded      = -1L;
        public long          nextMarket   = -1L;
        public long          nextCouncil  = -1L;
        public long          nextFestival = -1L;
        public long          nextMigration = -1L;
        public long          eventUntil;
        /**
         * load clamps prosperity into 0..2.
         */
        public int           prosperity   = 1;
        public int           decorCursor;
        public UUID          project;
        public final List<Family>      families = new ArrayList<>();
        public final Map<BlockPos, String> flowers  = new LinkedHashMap<>();
        public final Set<BlockPos>     protectedDecor = new HashSet<>();
    }

    /**
     * Insertion order is kept, so save writes towns in the order they were first created or
     * loaded.
     */
    public final Map<UUID,Town> towns = new LinkedHashMap<>();

    public static CivilizationData get(ServerLevel level) {
        return level.m_8895_().m_164861_(CivilizationData::load, CivilizationData::new, "claysoldiers_civilization");
    }

    /**
     * A lookup also registers the id. An unknown id gets an empty Town that will be saved from
     * then on.
     */
    public Town town(UUID id) {
        return this.towns.computeIfAbsent(id, key -> new Town());
    }

    /**
     * Scans every family of every town and returns the first one that contains the soldier, or
     * null. The cost grows with the total number of families.
     */
    public Family family(UUID soldier) {
        for(Town town : this.towns.values()) {
            for(Family family : town.families) {
                if(family.members.contains(soldier)) return family;
            }
        }
        return null;
    }

    /**
     * Rebuilds the data from the "Towns" list. Entries without an "Id" are skipped. Two entries
     * with the same Id fill the same Town: the later one overwrites the scalar fields and adds its
     * families to the list.
     */
    public static CivilizationData load(CompoundTag tag) {
        CivilizationData data = new CivilizationData();
        for(Tag entry : tag.m_128437_("Towns", 10)) {
            CompoundTag townTag = (CompoundTag)entry;
            if(!townTag.m_128403_("Id")) continue;
            Town town = data.town(townTag.m_128342_("Id"));
            town.specialty = townTag.m_128461_("Specialty");
            town.need = townTag.m_128461_("Need");
            town.occasion = townTag.m_128461_("Occasion");
            town.founded = townTag.m_128454_("Founded");
            town.nextMarket = townTag.m_128454_("Market");
            town.nextCouncil = townTag.m_128454_("Council");
            town.nextFestival = townTag.m_128454_("Festival");
            town.nextMigration = townTag.m_128454_("Migration");
            town.eventUntil = townTag.m_128454_("EventUntil");
            // Clamped to 0..2, so a stored 5 becomes 2 and a stored -3 becomes 0.
            town.prosperity = Math.max(0, Math.min(2, townTag.m_128451_("Prosperity")));
            town.decorCursor = townTag.m_128451_("Decor");
            if(townTag.m_128403_("Project")) town.project = townTag.m_128342_("Project");
            for(Tag familyEntry : townTag.m_128437_("Families", 10)) {
                CompoundTag familyTag = (CompoundTag)familyEntry;
                // A family entry without an Id is dropped together with its members.
                if(!familyTag.m_128403_("Id")) continue; Family family = new Family();
                family.id = familyTag.m_128342_("Id");
                family.home = familyTag.m_128403_("Home") ? familyTag.m_128342_("Home") : null;
                family.nextBirth = familyTag.m_128454_("Birth");
                // A negative saved journey count is raised to 0.
                family.nextMeal = familyTag.m_128454_("Meal"); family.journeyTicks = Math.max(0, familyTag.m_128451_("Journey"));
                if(familyTag.m_128403_("Destination")) family.destination = familyTag.m_128342_("Destination");
                if(familyTag.m_128403_("DestinationHome")) family.destinationHome = familyTag.m_128342_("DestinationHome");
                if(familyTag.m_128403_("Leader")) family.leader = familyTag.m_128342_("Leader");
                // Members are read as a list of type 11 values. Any entry whose conversion throws
                // IllegalArgumentException is dropped, and the rest of the family still loads.
                for(Tag value : familyTag.m_128437_("Members", 11)) {
                    try { family.members.add(NbtUtils.m_129233_(value)); }
                    catch(IllegalArgumentException ignored) { }
                }
                town.families.add(family);
            }
            for(Tag value : townTag.m_128437_("Flowers", 10)) {
                CompoundTag flowerTag = (CompoundTag)value;
                // A flower's position is stored as one packed long next to its block string.
                town.flowers.put(BlockPos.m_122022_(flowerTag.m_128454_("Pos")), flowerTag.m_128461_("Block"));
            }
            for(long pos : townTag.m_128467_("ProtectedDecor")) town.protectedDecor.add(BlockPos.m_122022_(pos));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag towns = new ListTag();
        this.towns.forEach((id,town) -> {
            CompoundTag nbt = new CompoundTag();
            nbt.m_128362_("Id", id); nbt.m_128359_("Specialty", town.specialty); nbt.m_128359_("Need", town.need);
            nbt.m_128359_("Occasion", town.occasion);
            nbt.m_128356_("Founded", town.founded);
            nbt.m_128356_("Market", town.nextMarket);
            nbt.m_128356_("Council", town.nextCouncil);
            nbt.m_128356_("Festival", town.nextFestival);
            nbt.m_128356_("Migration", town.nextMigration);
            nbt.m_128356_("EventUntil", town.eventUntil);
            nbt.m_128405_("Prosperity", town.prosperity);
            nbt.m_128405_("Decor", town.decorCursor);
            if(town.project != null) nbt.m_128362_("Project", town.project);
            ListTag families = new ListTag();
            for(Family family : town.families) {
                CompoundTag familyTag = new CompoundTag();
                familyTag.m_128362_("Id", family.id);
                if(family.home != null) familyTag.m_128362_("Home", family.home);
                familyTag.m_128356_("Birth", family.nextBirth);
                familyTag.m_128356_("Meal", family.nextMeal);
                familyTag.m_128405_("Journey", family.journeyTicks);
                if(family.destination != null) familyTag.m_128362_("Destination", family.destination);
                if(family.destinationHome != null) familyTag.m_128362_("DestinationHome", family.destinationHome);
                if(family.leader != null) familyTag.m_128362_("Leader", family.leader);
                ListTag members = new ListTag();
                for(UUID member : family.members) members.add(NbtUtils.m_129226_(member));
                familyTag.m_128365_("Members", members);
                families.add(familyTag);
            }
            nbt.m_128365_("Families", families);
            ListTag flowers = new ListTag();
            town.flowers.forEach((pos,block) -> { CompoundTag flower = new CompoundTag();
                flower.m_128356_("Pos", pos.m_121878_()); flower.m_128359_("Block", block); flowers.add(flower); });
            nbt.m_128365_("Flowers", flowers);
            // Protected decor is saved as a long array of packed positions. Its order follows the
            // HashSet, so it is arbitrary.
            nbt.m_128388_("ProtectedDecor", town.protectedDecor.stream().mapToLong(BlockPos::m_121878_).toArray());
            towns.add(nbt);
        });
        tag.m_128365_("Towns", towns);
        return tag;
    }
}
