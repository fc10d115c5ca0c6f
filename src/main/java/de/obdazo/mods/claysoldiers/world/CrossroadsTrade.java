/*
 * Moves goods between two kingdoms by courier. load fills an empty courier's cargo and sets the
 * manifest flag. deliver later turns that cargo into food and material points for the destination,
 * pays the source from the destination's treasury and logs the route through record. Cargo comes
 * from surplus in the source's shared buildings or, failing that, is made from the source
 * kingdom's own resource pools. priority scales a distance score by how short the destination is,
 * and envoyEnded clears any town's envoy link to a soldier.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.KingdomTier;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CrossroadsTrade {
    /**
     * Persistent-data flag that load sets and deliver requires and then removes; cargo without it
     * is not paid out.
     */
    public static final String MANIFEST = "CrossroadsManifest";
    public static final String ENVOY = "CrossroadsEnvoy";
    /**
     * Both the civilization and the crossroads config switches must be on.
     */
    public static boolean enabled() { return ModConfig.CIVILIZATION.get() && ModConfig.CROSSROADS.get(); }
    /**
     * Capitals are named by tier alone; other kingdoms map their town specialty to a label, and a
     * missing town or an unknown specialty falls back to "Farming village".
     */
    public static String identity(ServerLevel level, ClayKingdomData.Kingdom kingdom) {
        if (kingdom.tier() == KingdomTier.CAPITAL) return "Capital";
        CivilizationData.Town town = CivilizationData.get(level).towns.get(kingdom.id()); String specialty = town == null ? "" : town.specialty;
        return switch (specialty) { case "farming" -> "Farming village"; case "mining" -> "Mining town"; case "fishing" -> "Fishing port"; case "trading" -> "Trade hub"; default -> "Farming village"; };
    }
    /**
     * Per-item food value (5, 2 or 0); callers multiply by stack count, so 4 of the 5-value item
     * count as 20 food.
     */
    public static int food(ItemStack stack) { return stack.m_150930_(Items.f_42406_) ? 5 : stack.m_150930_(Items.f_42526_) || stack.m_150930_(Items.f_42527_) ? 2 : 0; }
    /**
     * Per-item material value; the item tag is tested first, so an item matching it scores 2
     * whatever the later branches say.
     */
    public static int materials(ItemStack stack) { return stack.m_204117_(ItemTags.f_13168_) ? 2 : stack.m_150930_(Items.f_151050_) || stack.m_150930_(Items.f_42416_) ? 4 : stack.m_150930_(Items.f_42749_) || stack.m_150930_(Items.f_42461_) ? 1 : 0; }
    public static double priority(ServerLevel level, ClayKingdomData.Kingdom source, ClayKingdomData.Kingdom destination) {
        double distance = CivilizationManager.tradePriority(level, source, destination);
        // Food shortage is tested before materials, so a destination short of both gets 0.30.
        // Example: population 5 gives a food floor of max(12, 15) = 15; with 10 food and a
        // distance score of 20 the result is 6.0.
        double shortage = destination.food() < Math.max(12, destination.population() * 3) ? 0.30D : destination.materials() < 24 ? 0.50D : 1.0D;
        return distance * shortage;
    }
    public static boolean load(ServerLevel level, ClayKingdomData.Kingdom source, ClayKingdomData.Kingdom destination, ClaySoldierEntity courier) {
        // A courier already holding anything cannot be loaded.
        if (!courier.getBuildingCargo().m_41619_()) return false;
        // A destination under the same food floor that priority uses gets food items listed first;
        // otherwise materials lead.
        boolean need = destination.food() < Math.max(12, destination.population() * 3); Item[] priority = need ? new Item[] { Items.f_42406_, Items.f_42526_, Items.f_42527_, Items.f_42647_, Items.f_151050_, Items.f_42749_ } : new Item[] { Items.f_42647_, Items.f_151050_, Items.f_42416_, Items.f_42749_, Items.f_42461_, Items.f_42406_, Items.f_42526_ };
        // Item order outranks building order: the first listed item that any eligible building
        // holds in surplus wins.
        for (Item item : priority) {
            for (ClayBuildingEntity building : CivilizationManager.buildings(level, source)) {
                // Only complete, shared buildings that are neither granaries nor home kinds and
                // hold more than 8 of the item may give it up.
                if (!building.complete() || !building.shared() || building.kind() == BuildingKind.GRANARY || CivilizationManager.home(building.kind()) || building.stock().m_18947_(item) <= 8) continue;
                for (int i = 0; i < building.stock().m_6643_(); i++) {
                    if (!building.stock().m_8020_(i).m_150930_(item)) continue;
                    // Takes from the first matching slot at most the count above 8, capped at 8,
                    // so the building keeps 8 in total: a building holding 13 gives up to 5.
                    courier.setBuildingCargo(building.stock().m_7407_(i, Math.min(8, building.stock().m_18947_(item) - 8))); courier.getPersistentData().m_128379_(MANIFEST, true); return true;
                }
            }
        }
        // With no surplus found, the cargo is made from the source kingdom's pools and chosen by
        // the need flag and the source town's specialty.
        Item export = need ? (CivilizationData.get(level).town(source.id()).specialty.equals("fishing") ? Items.f_42526_ : Items.f_42406_) : (CivilizationData.get(level).town(source.id()).specialty.equals("mining") ? Items.f_151050_ : CivilizationData.get(level).town(source.id()).specialty.equals("farming") ? Items.f_42406_ : CivilizationData.get(level).town(source.id()).specialty.equals("fishing") ? Items.f_42526_ : Items.f_42647_);
        // Cost is per-item value times amount, so 4 of the 5-food item cost 20 food.
        int amount = export == Items.f_42406_ || export == Items.f_151050_ ? 4 : 8; ItemStack cargo = new ItemStack(export, amount); int foodCost = food(cargo) * amount; int materialCost = materials(cargo) * amount;
        // The source must keep a reserve after paying: food of at least max(8, its protected food)
        // and 8 materials.
        if (source.food() < foodCost + Math.max(8, RegionManager.protectedFood(level, source)) || source.materials() < materialCost + 8) return false;
        // addResources takes materials, food and then a treasury change, as the calls in deliver
        // also show.
        ClayKingdomData.get(level).addResources(source, -materialCost, -foodCost, 0); courier.setBuildingCargo(cargo); courier.getPersistentData().m_128379_(MANIFEST, true); return true;
    }
    public static boolean deliver(ServerLevel level, ClayKingdomData.Kingdom source, ClayKingdomData.Kingdom destination, ClaySoldierEntity courier) {
        ItemStack cargo = courier.getBuildingCargo(); if (cargo.m_41619_() || !courier.getPersistentData().m_128471_(MANIFEST)) return false;
        // Cargo worth nothing is refused and stays on the courier with its manifest. The summary
        // is built before the cargo slot is emptied.
        int food = food(cargo) * cargo.m_41613_(); int materials = materials(cargo) * cargo.m_41613_(); if (food + materials == 0) return false; String summary = cargo.m_41613_() + " " + cargo.m_41786_().getString();
        courier.setBuildingCargo(ItemStack.f_41583_); courier.getPersistentData().m_128473_(MANIFEST); ClayKingdomData data = ClayKingdomData.get(level); data.addResources(destination, materials, food, 0);
        // The destination pays at most 3 from its treasury, nothing if the treasury is empty, and
        // the same amount goes to the source.
        int payment = Math.min(3, destination.treasury()); data.addResources(destination, 0, 0, -payment); data.addResources(source, 0, 0, payment); record(level, source, destination, true, summary);
        CrossroadsReactions.welcome(level, destination, courier.m_20182_()); return true;
    }
    public static void record(ServerLevel level, ClayKingdomData.Kingdom source, ClayKingdomData.Kingdom destination, boolean success, String summary) {
        // Both kingdoms get the same route line; a failure shows "delivery interrupted" instead of
        // the summary.
        CrossroadsData data = CrossroadsData.get(level); String route = source.name() + " -> " + destination.name() + ": " + (success ? summary : "delivery interrupted");
        for (ClayKingdomData.Kingdom kingdom : List.of(source, destination)) { CrossroadsData.Town town = data.town(kingdom.id()); town.route = route; if (success) town.delivered++; else town.failed++; }
        data.m_77762_();
    }
    /**
     * Clears the envoy link on every town that names this soldier, not only the first.
     */
    public static void envoyEnded(ServerLevel level, ClaySoldierEntity soldier) { CrossroadsData data = CrossroadsData.get(level); for (CrossroadsData.Town town : data.towns.values()) if (soldier.m_20148_().equals(town.envoy)) { town.envoy = null; data.m_77762_(); } }
}
