/*
 * Registers one creative tab, MAIN. Its builder chain sets a title from the translation key
 * itemGroup.claysoldiers, supplies a red-team soldier doll stack, and passes a lambda that fills
 * the tab contents. That lambda reads ModItems entries through get(), so it works only after item
 * registration. It first adds configured stacks (soldier dolls per team, mount dolls per family
 * variant, three disruptors), then plain items, then each fleet, living-world and building kit in
 * enum order. An item registered in ModItems appears in this tab only if this lambda adds it.
 */
package de.obdazo.mods.claysoldiers.registry;

import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.FleetKind;
import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.data.MountFamily;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.item.DisruptorItem;
import de.obdazo.mods.claysoldiers.item.MountDollItem;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** The creative tab holding the soldiers, doll kits and blocks. */
public final class ModTabs {
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "claysoldiers");

    public static final RegistryObject<CreativeModeTab> MAIN = TABS.register("main", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.claysoldiers"))
            .m_257737_(() -> SoldierDollItem.create(TeamType.RED, 1))
            .m_257501_((params, output) -> {
                // Adds one stack of count 1 per TeamType, in enum order, built by
                // SoldierDollItem.create.
                for (TeamType team : TeamType.values()) {
                    output.m_246342_(SoldierDollItem.create(team, 1));
                }
                for (MountFamily fam : MountFamily.values()) {
                    // Adds variantCount() stacks per family. For example, a family with 3 variants
                    // gives v = 0, 1 and 2, and a family with 0 variants adds nothing.
                    for (int v = 0; v < fam.variantCount(); v++) {
                        output.m_246342_(MountDollItem.create(fam, v, 1));
                    }
                }
                // Adds three disruptor stacks with materials 0, 1 and 2. A new ItemStack is made
                // on each pass, so setMaterial changes only that entry.
                for (int mat = 0; mat < 3; mat++) {
                    ItemStack disruptor = new ItemStack(ModItems.DISRUPTOR.get());
                    DisruptorItem.setMaterial(disruptor, mat);
                    output.m_246342_(disruptor);
                }
                // From here on, whole items are passed to m_246326_ instead of prepared stacks.
                // The call order is the order the items appear in the tab.
                output.m_246326_(ModItems.DOLL_BRICK_SOLDIER.get());
                output.m_246326_(ModItems.SHEAR_BLADE.get());
                output.m_246326_(ModItems.LEXICON.get());
                output.m_246326_(ModItems.BATTLE_COMMAND_STAFF.get());
                output.m_246326_(ModItems.TEAM_SPAWNER.get());
                output.m_246326_(ModItems.ARENA_CONTROLLER.get());
                output.m_246326_(ModItems.VILLAGE_CORE.get());
                output.m_246326_(ModItems.CLAY_ATLAS.get());
                output.m_246326_(ModItems.KINGDOM_DEPOT.get());
                output.m_246326_(ModItems.CLAY_BALLISTA.get());
                output.m_246326_(ModItems.CLAY_CATAPULT.get());
                output.m_246326_(ModItems.CLAY_RAM.get());
                output.m_246326_(ModItems.CLAY_TURRET.get());
                output.m_246326_(ModItems.KILN_GUARDIAN.get());
                output.m_246326_(ModItems.LANTERN_SPRITE.get());
                output.m_246326_(ModItems.TRADE_BOAT.get());
                output.m_246326_(ModItems.TRADE_CART.get());
                output.m_246326_(ModItems.FISHING_SKIFF.get());
                output.m_246326_(ModItems.CARGO_BARGE.get());
                output.m_246326_(ModItems.MERCHANT_BOAT.get());
                output.m_246326_(ModItems.HARBOR_CHARTER.get());
                output.m_246326_(ModItems.PACK_SNAIL.get());
                output.m_246326_(ModItems.CLAY_WINDMILL.get());
                output.m_246326_(ModItems.TOWN_LANTERN.get());
                output.m_246326_(ModItems.MINI_FERRY.get());
                output.m_246326_(ModItems.CRAB_BOAT.get());
                output.m_246326_(ModItems.VILLAGE_MUSICIAN.get());
                output.m_246326_(ModItems.TRAVELING_TINKER.get());
                // Each enum loop adds every kit in declaration order. fleet, living and building
                // return entries that ModItems fills for every constant, so get() here never meets
                // a missing kind.
                for (FleetKind kind : FleetKind.values()) {
                    output.m_246326_(ModItems.fleet(kind).get());
                }
                for (LivingWorldKind kind : LivingWorldKind.values()) {
                    output.m_246326_(ModItems.living(kind).get());
                }
                for (BuildingKind kind : BuildingKind.values()) {
                    output.m_246326_(ModItems.building(kind).get());
                }
            })
            .m_257652_());

    private ModTabs() {}

    /**
     * Must be called on the mod event bus like the item register, or MAIN is never created.
     */
    public static void register(IEventBus bus) {
        TABS.register(bus);
    }
}
