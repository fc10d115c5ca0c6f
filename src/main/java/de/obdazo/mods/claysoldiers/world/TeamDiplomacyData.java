/*
 * Holds the relation between each pair of teams as world-wide saved data under a fixed id. Hostile
 * is the default and is never stored, so the map holds only non-hostile pairs, with both argument
 * orders sharing one entry. A team paired with itself is always an ally and cannot be changed.
 * Relations are written by name inside a Relations tag and read back with TeamRelation.byName.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.data.TeamRelation;
import de.obdazo.mods.claysoldiers.data.TeamType;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class TeamDiplomacyData extends SavedData {
    private static final String ID = "claysoldiers_diplomacy";
    private final Map<String, TeamRelation> relations = new HashMap<>();

    public static TeamDiplomacyData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
            TeamDiplomacyData::load, TeamDiplomacyData::new, ID);
    }

    public TeamRelation relation(TeamType first, TeamType second) {
        if (first == second) return TeamRelation.ALLY;
        return relations.getOrDefault(key(first, second), TeamRelation.HOSTILE);
    }

    public boolean isHostile(TeamType first, TeamType second) {
        return relation(first, second) == TeamRelation.HOSTILE;
    }

    public void setRelation(TeamType first, TeamType second, TeamRelation relation) {
        if (first == second) return;
        String key = key(first, second);
        // Setting hostile removes the entry, so a pair set to neutral and then back to hostile
        // leaves the map as if it had never been set.
        if (relation == TeamRelation.HOSTILE) relations.remove(key); else relations.put(key, relation);
        m_77762_();
    }

    private static String key(TeamType first, TeamType second) {
        // The team with the lower ordinal goes first, so relation(a, b) and relation(b, a) read
        // the same entry.
        return first.ordinal() < second.ordinal()
            ? first.id() + "|" + second.id() : second.id() + "|" + first.id();
    }

    public static TeamDiplomacyData load(CompoundTag tag) {
        TeamDiplomacyData data = new TeamDiplomacyData();
        CompoundTag saved = tag.m_128469_("Relations");
        for (String key : saved.m_128431_())
            data.relations.put(key, TeamRelation.byName(saved.m_128461_(key)));
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag saved = new CompoundTag();
        relations.forEach((key, relation) -> saved.m_128359_(key, relation.name()));
        tag.m_128365_("Relations", saved);
        return tag;
    }
}
