/*
 * Bakes and exercises every model kind and fails fast with an IllegalStateException on the first
 * check that does not hold. It covers building, fleet and living-world layers, the seven trade and
 * harbor vehicle layers, and four village-life models. Each section requires a minimum m_171331_()
 * count, calls the model's prepare with sample values, and prints a line per model; the fleet and
 * trade sections also check specific animation and visibility fields.
 */
package de.obdazo.mods.claysoldiers.client.model;

import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.FleetKind;
import de.obdazo.mods.claysoldiers.data.LivingWorldKind;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public final class HarborModelVerifier {
    public static void main(String[] args) {
        for (BuildingKind kind : BuildingKind.values()) {
            ModelPart root = BuildingModel.layer(kind).m_171564_();
            if (root.m_171331_().count() < 25L) throw new IllegalStateException("Incomplete building mesh: " + kind);
            System.out.println("Baked unchanged building model " + kind + ": " + root.m_171331_().count() + " parts");
        }
        for (FleetKind kind : FleetKind.values()) {
            ModelPart root = FleetModel.layer(kind).m_171564_();
            FleetModel model = new FleetModel(root, kind);
            // All fleet kinds are prepared at tick 40 before the rail-only check. Wheel rotation
            // is then set directly with animateRailWheels.
            model.prepare(40.0F, 0.0F, 0.0F, false);
            if (kind.rail()) {
                model.animateRailWheels(1.25F, 1.5F);
                // Checks both material groups and both sides, with two wheels each, named
                // "wheel-10", "wheel-11", "wheel10" and "wheel11". The same wheel names are
                // checked under "car0" and "car1". The comparison uses exact float equality, so
                // the values passed above must be copied through unchanged.
                for (String material : new String[]{"metal", "trim"})
                    for (int side : new int[]{-1, 1})
                        for (int wheel = 0; wheel < 2; ++wheel) {
                            String name = "wheel" + side + wheel;
                            if (root.m_171324_(material).m_171324_(name).f_104203_ != 1.25F)
                                throw new IllegalStateException("Locomotive wheel not animated");
                            for (int car = 0; car < 2; ++car)
                                if (root.m_171324_(material).m_171324_("car" + car).m_171324_(name).f_104203_ != 1.5F)
                                    throw new IllegalStateException("Carriage wheel not animated");
                        }
            }
            System.out.println("Baked and checked fleet model " + kind + ": " + root.m_171331_().count() + " parts");
        }
        for (LivingWorldKind kind : LivingWorldKind.values()) {
            ModelPart root = LivingWorldModel.layer(kind).m_171564_();
            LivingWorldModel model = new LivingWorldModel(root, kind);
            // Each declared group name is looked up before animating; the results are discarded.
            for (String group : LivingWorldModel.GROUPS) root.m_171324_(group);
            for (int tick = 0; tick < 200; tick += 5) {
                model.prepare(tick, tick * 0.1F, 0.5F, true);
                model.prepare(tick, 0.0F, 0.0F, false);
            }
            if (root.m_171331_().count() < 25L) throw new IllegalStateException("Incomplete Living World model: " + kind);
            System.out.println("Baked and animated " + kind + ": " + root.m_171331_().count() + " parts");
        }
        // This list and the names array are matched by index, so both must stay in the same order
        // and have the same length.
        List<LayerDefinition> layers = List.of(TradeVehicleModel.boatLayer(), TradeVehicleModel.cartLayer(), HarborBoatLayers.skiff(),
                HarborBoatLayers.barge(), HarborBoatLayers.merchant(), VillageBoatLayers.ferry(), VillageBoatLayers.crab());
        String[] names = { "original sailboat", "original cart", "fishing skiff", "cargo barge", "merchant boat", "mini ferry", "crab boat" };
        for (int i = 0; i < layers.size(); ++i) {
            ModelPart root = layers.get(i).m_171564_();
            // Index 1 is the cart, the only layer built with a false second argument.
            TradeVehicleModel model = new TradeVehicleModel(root, i != 1);
            for (String group : new String[]{ "wood", "trim", "metal", "cloth", "team", "cargo", "rope", "glow" }) root.m_171324_(group);
            // A prepare with a false last argument must hide the cargo group, and a prepare with
            // true must show it. This is checked through the cargo part's f_104207_ flag.
            model.prepare(40.0F, 2.0F, false);
            if (root.m_171324_("cargo").f_104207_) throw new IllegalStateException("Empty cargo visible");
            model.prepare(90.0F, 4.0F, true);
            if (!root.m_171324_("cargo").f_104207_) throw new IllegalStateException("Loaded cargo invisible");
            long parts = root.m_171331_().count();
            if (parts < 30L) throw new IllegalStateException("Incomplete mesh: " + names[i]);
            System.out.println("Baked and animated " + names[i] + ": " + parts + " parts");
        }
        // Village-life kinds are indexed 0 to 3. Each kind is run with instruments 0 to 2, once
        // moving at tick 100 and once at rest at tick 200.
        for (int kind = 0; kind < 4; ++kind) {
            ModelPart root = VillageLifeModel.layer(kind).m_171564_();
            VillageLifeModel model = new VillageLifeModel(root, kind);
            for (int instrument = 0; instrument < 3; ++instrument) {
                model.prepare(100.0F, 2.0F, 0.3F, true, instrument);
                model.prepare(200.0F, 0.0F, 0.0F, false, instrument);
            }
            if (root.m_171331_().count() < 30L) throw new IllegalStateException("Incomplete village mesh " + kind);
            System.out.println("Baked and animated village model " + kind + ": " + root.m_171331_().count() + " parts");
        }
    }
}
