/*
 * Registers clay soldier items with JEI. It marks the doll and tool items as varying by NBT, so
 * their variants are listed apart. It also adds info pages: one shared by a doll of every team,
 * one each for five tool and block items, and one shared by five kingdom and siege items.
 */
package de.obdazo.mods.claysoldiers.compat.jei;

import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.Arrays;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public final class ClaySoldiersJeiPlugin implements IModPlugin {
    /**
     * JEI knows this plugin by the id returned from getPluginUid.
     */
    private static final ResourceLocation ID = new ResourceLocation("claysoldiers", "jei");

    @Override
    public ResourceLocation getPluginUid() {
        return ID;
    }

    @Override
    public void registerItemSubtypes(ISubtypeRegistration registration) {
        // Stacks of these items that differ only in NBT show as separate entries, which keeps each
        // team's doll in the list.
        registration.useNbtForSubtypes(ModItems.DOLL_SOLDIER.get(), ModItems.DOLL_HORSE.get(), ModItems.DOLL_PEGASUS.get(),
                ModItems.DOLL_TURTLE.get(), ModItems.DOLL_BUNNY.get(), ModItems.DOLL_GECKO.get(),
                ModItems.DISRUPTOR.get(), ModItems.BATTLE_COMMAND_STAFF.get());
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // One doll stack per TeamType, each with a count of 1. With six teams, six stacks share
        // the single info page below.
        List<ItemStack> dolls = Arrays.stream(TeamType.values())
                .map(team -> SoldierDollItem.create(team, 1))
                .toList();
        registration.addItemStackInfo(dolls, Component.m_237115_("jei.claysoldiers.dolls"));
        // Each of these five items gets its own page with its own translation key.
        registration.addIngredientInfo(ModItems.BATTLE_COMMAND_STAFF.get(), Component.m_237115_("jei.claysoldiers.command_staff"));
        registration.addIngredientInfo(ModItems.TEAM_SPAWNER.get(), Component.m_237115_("jei.claysoldiers.team_spawner"));
        registration.addIngredientInfo(ModItems.ARENA_CONTROLLER.get(), Component.m_237115_("jei.claysoldiers.arena_controller"));
        registration.addIngredientInfo(ModItems.VILLAGE_CORE.get(), Component.m_237115_("jei.claysoldiers.village_core"));
        registration.addIngredientInfo(ModItems.CLAY_ATLAS.get(), Component.m_237115_("jei.claysoldiers.clay_atlas"));
        // These five stacks share one page, so they all show the same clay_world text.
        registration.addItemStackInfo(List.of(
                new ItemStack(ModItems.KINGDOM_DEPOT.get()),
                new ItemStack(ModItems.CLAY_BALLISTA.get()),
                new ItemStack(ModItems.CLAY_CATAPULT.get()),
                new ItemStack(ModItems.CLAY_RAM.get()),
                new ItemStack(ModItems.CLAY_TURRET.get())
        ), Component.m_237115_("jei.claysoldiers.clay_world"));
    }
}
