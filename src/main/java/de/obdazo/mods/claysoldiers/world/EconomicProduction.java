/*
 * Runs the per-building side of the clay economy: work turns building stock into products through
 * convert, assign picks an errand for a soldier by job, and arrived finishes that errand once the
 * soldier reaches its target. Errands pass state through the soldier's persistent data, where
 * "ClaySupplyItem" names the item to fetch, and through the civilian life's task, target and
 * destination ids that assign, load and equip set. Work tools come from a forge recipe, are
 * claimed in arrived as 32 uses under "ClayToolUses", and are spent by boostConstruction through
 * useTool.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Building recipes, supply hauling, work tools and tool-boosted construction for the living economy. */
public final class EconomicProduction {
    /**
     * Takes every input and adds count of output, or changes nothing. Example: a stock holding 3
     * of an input that the recipe needs 2 of keeps 1 and gains 1 output, provided the output fits.
     */
    public static boolean convert(final SimpleContainer stock, final Map<Item, Integer> inputs, final Item output, final int count) {
        // Counts are summed over all slots, so inputs may be spread across several stacks.
        for (Map.Entry<Item, Integer> entry : inputs.entrySet()) if (stock.m_18947_(entry.getKey()) < entry.getValue()) return false;
        // Trial run on a copy so the stock stays untouched when the output does not fit.
        SimpleContainer trial = new SimpleContainer(stock.m_6643_());
        for (int slot = 0; slot < trial.m_6643_(); slot++) trial.m_6836_(slot, stock.m_8020_(slot).m_41777_());
        // Inputs are removed before the output is added, so the slots they free can hold the
        // output.
        inputs.forEach(trial::m_19170_);
        // Any leftover means the output did not fully fit, and the real stock has not been
        // touched.
        if (!trial.m_19173_(new ItemStack(output, count)).m_41619_()) return false;
        // Commits by copying the trial's slots back one by one.
        for (int slot = 0; slot < trial.m_6643_(); slot++) stock.m_6836_(slot, trial.m_8020_(slot));
        return true;
    }
    public static boolean work(final ClayBuildingEntity building) {
        if (!LivingEconomy.enabled() || !building.complete()) return false; SimpleContainer stock = building.stock();
        // Once the forge has held either of these items it counts as a tool workshop; nothing here
        // clears the flag.
        if (building.kind() == BuildingKind.FORGE && (stock.m_18947_(Items.f_151050_) > 0 || stock.m_18947_(Items.f_42414_) > 0))
            building.getPersistentData().m_128379_("ClayToolWorkshop", true);
        return switch (building.kind()) {
            case POTTER -> convert(stock, Map.of(Items.f_41837_, 2), Items.f_42414_, 1);
            // The tool recipe is tried first, and || means at most one recipe runs per call; the
            // second runs only when the first cannot.
            case FORGE -> convert(stock, Map.of(Items.f_42416_, 1, Items.f_42398_, 2, Items.f_42414_, 1), ModItems.WORK_TOOLS.get(), 1) ||
                convert(stock, Map.of(Items.f_151050_, 1, Items.f_42414_, 1), Items.f_42416_, 1);
            case CARPENTER -> convert(stock, Map.of(Items.f_41837_, 1), Items.f_42647_, 4);
            default -> false;
        };
    }
    public static boolean keepIron(final ClayBuildingEntity building) {
        // True while a workshop forge holds fewer than 8 of the item that the tool recipe consumes
        // and the second forge recipe makes.
        return LivingEconomy.enabled() && building.getPersistentData().m_128471_("ClayToolWorkshop") && building.stock().m_18947_(Items.f_42416_) < 8;
    }
    /**
     * Inputs per building kind; couriers top these up when a building holds fewer than 4.
     */
    public static List<Item> needs(final ClayBuildingEntity building) {
        return switch (building.kind()) {
            case POTTER -> List.of(Items.f_41837_); case FORGE -> List.of(Items.f_42414_, Items.f_42398_, Items.f_151050_);
            case CARPENTER -> List.of(Items.f_41837_); case BAKERY -> List.of(ModItems.CLAY_FLOUR.get(), Items.f_42405_);
            default -> List.of();
        };
    }
    /**
     * Storage kinds, which may give out any needed item and take in surplus goods.
     */
    public static boolean store(final ClayBuildingEntity building) {
        return switch (building.kind()) { case EXCHANGE, WAREHOUSE, MARKET, GRAND_MARKET, GRANARY -> true; default -> false; };
    }
    /**
     * Only the first matching slot is used, so the result can fall short of amount even when later
     * slots hold more: 3 in that slot with amount 4 gives 3. Empty when nothing matches.
     */
    public static ItemStack take(final SimpleContainer stock, final Item item, final int amount) {
        for (int slot = 0; slot < stock.m_6643_(); slot++) if (stock.m_8020_(slot).m_150930_(item))
            return stock.m_7407_(slot, Math.min(amount, stock.m_8020_(slot).m_41613_()));
        return ItemStack.f_41583_;
    }
    public static boolean assign(ServerLevel level, ClayKingdomData.Kingdom kingdom, List<ClayBuildingEntity> buildings, ClaySoldierEntity soldier) {
        // Only buildings that admit the soldier serve as sources or destinations.
        if (!LivingEconomy.enabled()) return false; List<ClayBuildingEntity> permitted = buildings.stream().filter(b -> b.admits(soldier)).toList();
        if (soldier.getKingdomJob() == KingdomJob.COURIER) {
            // First pass: refills an input a building has fewer than 4 of from another building
            // holding it, if that one is storage or the producer of the item (potter or
            // carpenter).
            for (ClayBuildingEntity destination : permitted) for (Item item : needs(destination)) if (destination.stock().m_18947_(item) < 4)
                for (ClayBuildingEntity source : permitted) if (source != destination && source.stock().m_18947_(item) > 0 &&
                    (store(source) || item == Items.f_42414_ && source.kind() == BuildingKind.POTTER || item == Items.f_42398_ && source.kind() == BuildingKind.CARPENTER)) return load(soldier, source, destination, item);
            // Second pass: moves a good held above its reserve from a non-storage building into a
            // storage building that holds under 32 of it and can take at least one more.
            for (ClayBuildingEntity source : permitted) if (!store(source)) for (EconomyData.Good good : EconomyData.Good.values()) if (source.stock().m_18947_(good.item()) > good.reserve)
                for (ClayBuildingEntity destination : permitted) if (store(destination) && destination.stock().m_18947_(good.item()) < 32 &&
                    destination.stock().m_19183_(new ItemStack(good.item()))) return load(soldier, source, destination, good.item());
        }
        if (soldier.getKingdomJob() == KingdomJob.BUILDER || soldier.getKingdomJob() == KingdomJob.MINER) {
            // Miners supply forges and builders supply potters or carpenters, paid from kingdom
            // materials rather than taken from a building.
            BuildingKind output = soldier.getKingdomJob() == KingdomJob.MINER ? BuildingKind.FORGE : BuildingKind.POTTER;
            Item item = output == BuildingKind.FORGE ? Items.f_151050_ : Items.f_41837_;
            for (ClayBuildingEntity destination : permitted) if ((destination.kind() == output || output == BuildingKind.POTTER && destination.kind() == BuildingKind.CARPENTER) &&
                destination.stock().m_18947_(item) < 4 && kingdom.materials() >= 16) {
                soldier.getPersistentData().m_128359_("ClaySupplyItem", BuiltInRegistries.f_257033_.m_7981_(item).toString());
                // No source building id is passed, so arrived treats this errand as a supply paid
                // from kingdom pools.
                soldier.civilian.assign(CivilianLife.Task.ECONOMY_SUPPLY, kingdom.core().m_122012_(), null, destination.m_20148_()); return true;
            }
        }
        // Reached when no errand was found; couriers and miners fall through too, but equip turns
        // them away.
        return equip(permitted, soldier);
    }
    public static boolean equip(final List<ClayBuildingEntity> buildings, final ClaySoldierEntity soldier) {
        // Only builders and blacksmiths with no tool uses left are sent for tools.
        if (!LivingEconomy.enabled() || soldier.getPersistentData().m_128451_("ClayToolUses") != 0 || soldier.getKingdomJob() != KingdomJob.BUILDER && soldier.getKingdomJob() != KingdomJob.BLACKSMITH) return false;
        for (ClayBuildingEntity building : buildings) if (building.admits(soldier) && building.stock().m_18947_(ModItems.WORK_TOOLS.get()) > 0) {
            soldier.civilian.assign(CivilianLife.Task.EQUIP_TOOLS, building.porch(), building.m_20148_(), null); return true;
        }
        return false;
    }
    /**
     * Records the item to fetch, then sends the soldier to the source porch with both building
     * ids, which arrived reads back as target and destination.
     */
    private static boolean load(final ClaySoldierEntity soldier, final ClayBuildingEntity source, final ClayBuildingEntity destination, final Item item) {
        soldier.getPersistentData().m_128359_("ClaySupplyItem", BuiltInRegistries.f_257033_.m_7981_(item).toString());
        soldier.civilian.assign(CivilianLife.Task.ECONOMY_LOAD, source.porch(), source.m_20148_(), destination.m_20148_()); return true;
    }
    public static void arrived(final ServerLevel level, final CivilianLife life) {
        ClaySoldierEntity soldier = life.soldier; ClayKingdomData.Kingdom kingdom = ClayKingdomData.get(level).byId(soldier.getKingdomId()).orElse(null);
        // Both ids are looked up again on arrival, since the buildings may be gone.
        ClayBuildingEntity source = life.target != null && level.m_8791_(life.target) instanceof ClayBuildingEntity b ? b : null;
        ClayBuildingEntity destination = life.destination != null && level.m_8791_(life.destination) instanceof ClayBuildingEntity b ? b : null;
        if (!LivingEconomy.enabled() || kingdom == null) { life.cancel(); return; }
        if (life.task == CivilianLife.Task.EQUIP_TOOLS) {
            // The conditions are checked again because the stock or the soldier's uses may have
            // changed on the way.
            if (source != null && source.admits(soldier) && soldier.getPersistentData().m_128451_("ClayToolUses") == 0 && source.stock().m_18947_(ModItems.WORK_TOOLS.get()) > 0) {
                source.stock().m_19170_(ModItems.WORK_TOOLS.get(), 1); soldier.getPersistentData().m_128405_("ClayToolUses", 32); source.recordVisit();
            }
            // The tool errand ends here whether or not a tool was taken.
            life.cancel(); return;
        }
        // The destination must still admit the soldier, and the soldier must carry nothing.
        if (destination == null || !destination.admits(soldier) || !soldier.getBuildingCargo().m_41619_()) { life.cancel(); return; }
        // A null parse result falls back to Items.f_41852_, which the next check refuses.
        ResourceLocation id = ResourceLocation.m_135820_(soldier.getPersistentData().m_128461_("ClaySupplyItem")); Item item = id == null ? Items.f_41852_ : BuiltInRegistries.f_257033_.m_7745_(id);
        ItemStack cargo = ItemStack.f_41583_;
        // The destination must be able to take at least one of the item.
        if (item != Items.f_41852_ && destination.stock().m_19183_(new ItemStack(item))) {
            // A supply errand turns 8 kingdom materials into 2 items. If materials have fallen
            // below 16 meanwhile, the source is null, so cargo stays empty and the errand is
            // cancelled.
            if (life.task == CivilianLife.Task.ECONOMY_SUPPLY && kingdom.materials() >= 16 && (item == Items.f_41837_ || item == Items.f_151050_)) {
                ClayKingdomData.get(level).addResources(kingdom, -8, 0, 0); cargo = new ItemStack(item, 2);
            } else if (source != null && source.admits(soldier)) cargo = take(source.stock(), item, 4);
        }
        if (cargo.m_41619_()) { life.cancel(); return; }
        // The DELIVER task carries the cargo to the destination porch.
        soldier.setBuildingCargo(cargo); life.assign(CivilianLife.Task.DELIVER, destination.porch(), destination.m_20148_(), null);
    }
    public static void boostConstruction(final ClaySoldierEntity soldier, final ClayBuildingEntity building) {
        if (!LivingEconomy.enabled() || soldier.isClayChild() || soldier.getPersistentData().m_128451_("ClayToolUses") <= 0) return;
        // Runs up to 20 construction steps, stopping when the building completes or construct
        // returns false; a building 5 steps from done runs 5.
        boolean changed = false; for (int laborPoints = 0; laborPoints < 20 && !building.complete() && building.construct(); laborPoints++) changed = true;
        // Costs one tool use per call however many steps ran, and none if no step ran.
        if (changed) useTool(soldier);
    }
    public static boolean useTool(final ClaySoldierEntity soldier) {
        // Stored uses are clamped to 0..32 first, so a stored 40 becomes 31 after one use and a
        // negative value counts as none.
        int uses = Math.max(0, Math.min(32, soldier.getPersistentData().m_128451_("ClayToolUses")));
        if (!LivingEconomy.enabled() || soldier.isClayChild() || uses == 0) return false;
        soldier.getPersistentData().m_128405_("ClayToolUses", uses - 1); return true;
    }
}
