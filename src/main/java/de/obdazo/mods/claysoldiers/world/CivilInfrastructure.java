/*
 * Spends a kingdom's materials on at most one piece of town decoration per call of improve. It
 * tries a fixed order: a civic well entity, then a bridge, then a lamp, a sign and flowers beside
 * one building chosen by the town's decor cursor. Each successful step records its position under
 * a string key in the village's places map, marks VillageTownData changed, deducts materials
 * through ClayKingdomData and returns. A key that is already present makes later calls move on to
 * the next step. The well, lamp, sign and flower points all pass the safe check first.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.LivingWorldEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class CivilInfrastructure {
	public static void improve(ServerLevel level,
							   ClayKingdomData.Kingdom kingdom,
							   CivilizationData.Town civTown,
							   List<ClayBuildingEntity> buildings) {
		// With no buildings there is nothing to decorate, and the floorMod divisor further down
		// would be zero.
		if(buildings.isEmpty()) return;

		// flowers replaced by someone else become protected; a town without prosperity loses one flower per call
		for(Map.Entry<BlockPos, String> flower : List.copyOf(civTown.flowers.entrySet())) {
			if(!level.m_46805_(flower.getKey())) continue;

			BlockState current = level.m_8055_(flower.getKey());

			// Compares the block's registry key string with the id stored when the flower was
			// planted.
			if(!BuiltInRegistries.f_256975_.m_7981_(current.m_60734_()).toString().equals(flower.getValue())) {
				civTown.protectedDecor.add(flower.getKey());
				civTown.flowers.remove(flower.getKey());

				continue;
			}

			if(civTown.prosperity == 0) {
				level.m_7731_(flower.getKey(), Blocks.f_50016_.m_49966_(), 2);
				civTown.flowers.remove(flower.getKey());

				// Returning here also ends the whole call, so nothing is built while a flower is
				// being removed.
				return;
			}
		}

		// Four is the largest single cost below, so whichever step succeeds can be paid.
		if(civTown.prosperity == 0 || kingdom.materials() < 4) return;

		var village = VillageTownData.get(level).towns.get(kingdom.id());
		if(village == null) return;

		if(!village.places.containsKey("civic_well")) {
			// Probes each horizontal side 4 blocks from the core; a null entity abandons the well
			// for this call and falls through to the bridge.
			for(var side : Direction.Plane.HORIZONTAL) {
				var point = VillageArchitecture.surface(level, kingdom.core().m_5484_(side, 4));
				if(!CivilInfrastructure.safe(level, point)) continue;

				LivingWorldEntity well = ModEntities.living(LivingWorldKind.FOUNTAIN).get().m_20615_(level);
				if(well == null) break;

				well.anchor(point, kingdom.owner());
				well.natural(kingdom.id());
				well.setTeam(kingdom.team());
				well.m_7678_(point.m_123341_() + 0.5D, point.m_123342_(), point.m_123343_() + 0.5D, 0, 0);

				// The key, actor UUID and cost are recorded only if both calls succeed; otherwise
				// the next side is tried.
				if(level.m_45786_(well) && level.m_7967_(well)) {
					village.places.put("civic_well", point);
					village.actors.put("civic_well", well.m_20148_());
					VillageTownData.get(level).m_77762_();
					ClayKingdomData.get(level).addResources(kingdom, -4, 0, 0);

					return;
				}
			}
		}

		// Bridge banks are probed 6 blocks out, and only a successful bridge call is recorded and
		// charged.
		if(!village.places.containsKey("civic_bridge")) for(var side : Direction.Plane.HORIZONTAL) {
			var bank = VillageArchitecture.surface(level, kingdom.core().m_5484_(side, 6));

			if(bank != null && VillageArchitecture.bridge(level, bank, side)) {
				village.places.put("civic_bridge", bank);
				VillageTownData.get(level).m_77762_();
				ClayKingdomData.get(level).addResources(kingdom, -4, 0, 0);

				return;
			}
		}

		// Each building stays selected for 15 consecutive cursor values, e.g. cursor 47 with 3
		// buildings gives 47 / 15 = 3, floorMod 3 = 0, the first building; floorMod keeps a
		// negative cursor in range.
		var building = buildings.get(Math.floorMod(civTown.decorCursor / 15, buildings.size()));
		// An incomplete building ends the call instead of another building being tried.
		if(!building.complete()) return;

		var front = Direction.m_122364_(building.m_146908_()).m_122424_();
		var right = front.m_122427_();
		var point = VillageArchitecture.surface(level, building.porch().m_5484_(right, 2));
		// Keys carry the building UUID, so each building gets at most one lamp and one sign.
		var lampKey = "civic_lamp:" + building.m_20148_();

		// The block above is checked as well because the lamp fills two blocks.
		if(!village.places.containsKey(lampKey) && CivilInfrastructure.safe(level, point) && level.m_8055_(point.m_7494_()).m_60795_()) {
			level.m_7731_(point, Blocks.f_50132_.m_49966_(), 3);
			level.m_7731_(point.m_7494_(), Blocks.f_50681_.m_49966_(), 3);
			village.places.put(lampKey, point);
			VillageTownData.get(level).m_77762_();
			ClayKingdomData.get(level).addResources(kingdom, -2, 0, 0);

			return;
		}

		var signKey = "civic_sign:" + building.m_20148_();
		point = VillageArchitecture.surface(level, building.porch().m_5484_(right.m_122424_(), 2));
		if(!village.places.containsKey(signKey) && CivilInfrastructure.safe(level, point)) {
			level.m_7731_(point, Blocks.f_50095_.m_49966_(), 3);

			// The key is recorded and charged even without a sign block entity, so an unwritten
			// sign is not retried.
			if(level.m_7702_(point) instanceof SignBlockEntity sign) {
				SignText text = sign.m_277142_()
					.m_276913_(0, Component.m_237113_(kingdom.name()))
					.m_276913_(1, Component.m_237113_(building.kind().title))
					.m_276913_(2, Component.m_237113_(civTown.specialty));

				sign.m_276956_(text, true);
				sign.m_6596_();
				level.m_7260_(point, level.m_8055_(point), level.m_8055_(point), 3);
			}

			village.places.put(signKey, point);
			VillageTownData.get(level).m_77762_();
			ClayKingdomData.get(level).addResources(kingdom, -1, 0, 0);

			return;
		}

		// Flowers need prosperity of at least 2 and stop at 24 tracked flowers per town.
		if(civTown.prosperity < 2 || civTown.flowers.size() >= 24) return;

		for(int direction : new int[] { -1, 1 }) {
			point = VillageArchitecture.surface(level, building.m_20183_().m_5484_(right, direction * 2).m_121945_(front.m_122424_()));
			// Spots in protectedDecor, which the flower check at the top fills, are never
			// replanted.
			if(!CivilInfrastructure.safe(level, point) || civTown.protectedDecor.contains(point)) continue;

			// Culture ordinal modulo 3 picks the flower, e.g. ordinal 4 gives case 1.
			Block flower = switch(Math.floorMod(kingdom.culture().ordinal(), 3)) {
				case 0 -> Blocks.f_50111_;
				case 1 -> Blocks.f_50112_;
				default -> Blocks.f_50113_;
			};

			if(!flower.m_49966_().m_60710_(level, point)) continue;

			level.m_7731_(point, flower.m_49966_(), 3);
			// This stored id is what the check at the top compares against on later calls.
			civTown.flowers.put(point, BuiltInRegistries.f_256975_.m_7981_(flower).toString());
			ClayKingdomData.get(level).addResources(kingdom, -1, 0, 0);

			return;
		}
	}

	/**
	 * The && chain stops at the first failing check, so a null point is never used; any
	 * ClayBuildingEntity or LivingEntity in the box grown by 0.5 around the point rejects it.
	 */
	public static boolean safe(ServerLevel level, BlockPos point) {
		return point != null
			&& level.m_46805_(point)
			&& level.m_46805_(point.m_7494_())
			&& level.m_6857_().m_61937_(point)
			&& level.m_8055_(point).m_60795_()
			&& level.m_7702_(point) == null
			&& level.m_6425_(point).m_76178_()
			&& level.m_6425_(point.m_7495_()).m_76178_()
			&& VillageArchitecture.naturalGround(level.m_8055_(point.m_7495_()))
			&& level.m_8055_(point.m_7495_()).m_60783_(level, point.m_7495_(), Direction.UP)
			&& level.m_6249_(
				(Entity) null,
				new AABB(point).m_82400_(0.5D),
				entity -> entity instanceof ClayBuildingEntity || entity instanceof LivingEntity
			).isEmpty();
	}
}
