/*
 * Builds the LayerDefinition for each regional BuildingKind. A fresh builder first registers a
 * child part for every name in BuildingModel.GROUPS, then adds boxes under those groups by name.
 * box and beam add single parts; roof, crate, lamp, window, banner and sack combine several box
 * calls into props. layer is the only entry point: it adds a stone base, then the parts for the
 * chosen kind, and throws IllegalArgumentException for any other kind.
 */
package de.obdazo.mods.claysoldiers.client.model;

import de.obdazo.mods.claysoldiers.data.BuildingKind;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;

/**
 * Large hand-built regional buildings, assembled from boxes added to the shared material groups.
 */
public final class RegionalBuildingModel {
	private final MeshDefinition mesh = new MeshDefinition();
	/**
	 * Each box or beam call uses one value, so part names run regional_0, regional_1 and so on in
	 * call order. This keeps names distinct inside one model.
	 */
	private int id;

	/**
	 * Groups are created before any part is added, because box and beam fetch an existing group by
	 * name.
	 */
	private RegionalBuildingModel() {
		for(String group : BuildingModel.GROUPS) mesh.m_171576_().m_171599_(group, CubeListBuilder.m_171558_(), PartPose.f_171404_);
	}

	private void box(String group, float x, float y, float z, float sx, float sy, float sz) {
		mesh.m_171576_().m_171597_(group).m_171599_("regional_" + id++,
			CubeListBuilder.m_171558_().m_171481_(x, y, z, sx, sy, sz), PartPose.f_171404_);
	}

	/**
	 * The box is centred on the part origin. The pose values cx, cy, cz and roll therefore act
	 * around the beam's middle, not a corner. The GRANARY's paired beams use roll -.6 and .6 so
	 * they mirror each other.
	 */
	private void beam(String group, float cx, float cy, float cz, float sx, float sy, float sz, float roll) {
		mesh.m_171576_().m_171597_(group).m_171599_("regional_" + id++,
			CubeListBuilder.m_171558_().m_171481_(-sx/2f, -sy/2f, -sz/2f, sx, sy, sz),
			PartPose.m_171423_(cx, cy, cz, 0, 0, roll));
	}

	/**
	 * Each pass moves one strip per side 2 units inward and 1.1 higher, since smaller y is higher
	 * here. With width 42, width / 2 is 21, so i runs 0, 2 … 20: that is 11 strips per side, with
	 * the top strips at eaveY - 11. The ridge trim then sits at eaveY - 42 * 0.275 + 1 = eaveY -
	 * 10.55, centred on cx. width / 2 and length / 2 use integer division.
	 */
	private void roof(float cx, float eaveY, float z, int width, int length) {
		for(int i = 0; i < width / 2; i += 2) {
			float slope = i * 0.55f;
			box("roof", cx - width / 2 + i, eaveY - slope, z - length / 2, 2.1f, 1.5f, length);
			box("roof", cx + width / 2 - i - 2, eaveY - slope, z - length / 2, 2.1f, 1.5f, length);
		}
		box("trim", cx - 0.8f, eaveY - width * 0.275f + 1f, z - length / 2, 1.6f, 1.6f, length);
	}

	private void crate(float x, float y, float z) {
		box("wood", x, y, z, 5, 5, 5);
		// Offsets 0 and 4 place bands at both ends of the 5-unit cube. The bands are 5.2 and 5.4
		// long, so they stand slightly proud of the wood.
		for(int off : new int[] {0, 4}) {
			box("trim", x - .1f, y + off, z - .2f, 5.2f, .6f, 5.4f);
			box("trim", x + off, y, z - .2f, .6f, 5, 5.4f);
		}
	}

	private void lamp(float x, float y, float z) {
		box("metal", x, y - 2, z, .5f, 2, .5f);
		box("glow", x - .8f, y, z - .8f, 2, 2.5f, 2);
		// The metal plates sit just above and just below the 2.5-tall glow box.
		for(float py : new float[] {-.3f, 2.5f}) box("metal", x - 1, y + py, z - 1, 2.4f, .4f, 2.4f);
	}

	/**
	 * The glow and trim use smaller z than the dark pane, so they lie on its front. The cross bars
	 * sit at the pane's middle: x + 2.2 + .3 = x + 2.5 and y + 3.
	 */
	private void window(float x, float y, float z) {
		box("dark", x, y, z, 5, 6, .4f);
		box("glow", x + .5f, y + .5f, z - .1f, 4, 5, .3f);
		box("trim", x + 2.2f, y, z - .3f, .6f, 6, .7f);
		box("trim", x, y + 3, z - .3f, 5, .6f, .7f);
	}

	private void banner(float x, float y, float z) {
		box("trim", x - 1, y - 1, z - .3f, 7, .7f, .7f);
		box("team", x, y, z, 5, 7, .4f);
		box("trim", x, y + 6, z - .2f, 5, .6f, .6f);
	}

	private void sack(float x, float y, float z) {
		box("plaster", x, y, z, 3.8f, 5, 3.8f);
		box("trim", x + .5f, y - .5f, z + .5f, 2.8f, 1, 2.8f);
		box("dark", x + 1, y - .6f, z + 1, 1.8f, .2f, 1.8f);
	}

	/**
	 * A new builder is created on each call, so both the mesh and the id counter start empty.
	 */
	public static LayerDefinition layer(BuildingKind kind) {
		RegionalBuildingModel b = new RegionalBuildingModel();
		// The base spans y 23 to 24, so walls that run from y 0 to 23 end exactly on it.
		b.box("stone", -21, 23, -21, 42, 1, 42); // stone base

		switch(kind) {
			case GUILDHALL -> {
				// Half-timbered hall with gabled roof and front porch.
				b.box("plaster", -17, 0, -8, 34, 23, 25);
				b.box("wood", -17, 0, -9, 34, 3, 1);
				for(int x : new int[] {-17, -6, 6, 16}) b.box("wood", x, 0, -9.5f, 1.2f, 23, 1.5f);
				b.box("dark", -3, 12, -9.7f, 6, 11, .4f);
				b.box("trim", -4, 22, -12, 8, 1, 3);
				// This is the main roof: 11 strips per side, rising from y -2 to -13, across z -12
				// to 20.
				b.roof(0, -2, 4, 42, 32);
				b.window(-13, 7, -9.8f); b.window(8, 7, -9.8f); b.banner(-2, 1, -10);
				for(int x : new int[] {-17, 8}) {
					b.box("wood", x, 17, -18, 9, 1.3f, 5);
					for(int px : new int[] {0, 7}) b.box("wood", x + px, 18, -17, 1, 5, 3);
				}
				for(int i = 0; i < 4; i++) { b.box("trim", -15 + i * 3, 11, -18, .6f, 6, .6f); b.box("metal", -16 + i * 3, 10, -18.3f, 2.6f, 1, .9f); }
				b.box("metal", 10, 14, -17, 6, 3, 3);
				b.box("metal", 9, 13, -17.5f, 8, 1, 4);
				for(int x : new int[] {-5, 4}) b.box("wood", x, 9, -17, 1, 14, 1); // porch posts
				// The porch roof uses width 14, so i runs 0, 2, 4, 6 and each side gets four
				// strips.
				b.roof(0, 8, -15, 14, 10); b.lamp(0, 10, -16); b.crate(14, 18, 10);
				for(int z : new int[] {-4, 6, 16}) b.box("wood", -17, 10, z, 34, 1.2f, 1);
			}
			case GRANARY -> {
				// Granary raised on posts with stone footings.
				for(int x : new int[] {-15, 13}) for(int z : new int[] {-12, 12}) {
					b.box("stone", x - 1, 20, z - 1, 4, 3, 4); b.box("wood", x, 12, z, 2, 8, 2);
				}
				b.box("wood", -17, 12, -14, 34, 2, 30); b.box("plaster", -15, -3, -12, 30, 15, 26);
				for(int x : new int[] {-15, -5, 5, 14}) b.box("wood", x, -3, -12.5f, 1.2f, 15.5f, 1);
				b.roof(0, -5, 1, 40, 34); b.box("dark", -4, 1, -12.8f, 8, 11, .4f);
				b.box("wood", -4, 1, -13, 8, 5, .5f); b.beam("trim", -7, 6, -13.4f, 1, 9, .6f, -.6f); b.beam("trim", 7, 6, -13.4f, 1, 9, .6f, .6f);
				// Each step is 1.8 lower and 1.1 further toward -z than the one before.
				for(int i = 0; i < 5; i++) b.box("wood", -3, 14 + i * 1.8f, -14 - i * 1.1f, 6, 1, 2); // staircase
				for(int x : new int[] {-12, 7}) { b.sack(x, 7, -11); b.sack(x + 1, 18, -18); b.sack(x, 18, 3); }
				b.box("wood", 14, -8, -10, 1, 20, 1); b.box("wood", 13, -8, -18, 2, 2, 10); b.box("metal", 13.7f, -6, -17, .4f, 15, .4f);
				b.box("trim", 11, 9, -19, 6, .8f, 5); b.sack(12, 4, -18); b.lamp(-12, 5, -14); b.banner(6, -2, -13);
				for(int i = 0; i < 5; i++) b.box("trim", -12 + i * 5, 11, -13, 4.5f, .8f, 26);
				b.window(-12, 0, 14.1f); b.window(7, 0, 14.1f);
			}
			case WAYSTATION -> {
				// Waystation with a wide roof on posts, crates and a loft platform.
				b.box("plaster", 4, 3, 2, 15, 20, 16); b.box("wood", 4, 3, -6, 15, 11, 8);
				for(int x : new int[] {-18, 1, 18}) for(int z : new int[] {-15, 16}) b.box("wood", x, 3, z, 1.5f, 20, 1.5f);
				b.roof(0, 1, 1, 42, 38); b.beam("trim", -12, 7, -14, 15, 1, 1, -.35f); b.beam("trim", -6, 7, 16, 15, 1, 1, .35f);
				b.box("wood", -17, 17, 10, 16, 1.2f, 4); for(int x : new int[] {-16, -3}) b.box("wood", x, 18, 11, 1, 5, 2);
				for(int y : new int[] {10, 17}) { b.box("trim", 5, y, -7, 13, 1, 7); for(int x : new int[] {6, 12}) b.crate(x, y - 5, -5); }
				b.box("wood", -18, 4, -19, 1, 19, 1); b.box("trim", -20, 7, -19.5f, 10, 3, 1); b.box("team", -19, 8, -20, 7, 1, .4f);
				b.banner(8, 2, -6.5f); b.lamp(-1, 7, -15); b.sack(14, 18, -14); b.crate(-18, 18, -4);
				for(int i = 0; i < 6; i++) b.box("wood", -16 + i * 3, 22, -15, 2.8f, 1, 20);
			}
			// Only the three kinds above have regional geometry.
			default -> throw new IllegalArgumentException("Not a regional building: " + kind);
		}
		// The finished mesh is passed together with the values 64 and 64.
		return LayerDefinition.m_171565_(b.mesh, 64, 64);
	}
}
