/*
 * Checks that the compatibility plugins register what the mod expects, by handing each plugin
 * hand-written registration callbacks that record what it passes in. The JEI test collects subtype
 * items, and collects info pages keyed by their first text line. The Jade test collects entity
 * tooltip providers and renders the first one for a red soldier and for the player. A single game
 * from Launcher.start is created once and shared by both tests, so any world state one test leaves
 * behind is visible to the other.
 */
package de.obdazo.mods.claysoldiers.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.compat.jade.ClaySoldiersJadePlugin;
import de.obdazo.mods.claysoldiers.compat.jei.ClaySoldiersJeiPlugin;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.fml.loading.Launcher;
import snownee.jade.api.IEntityComponentProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PluginTest {
    private static Launcher.Game game;

    @BeforeAll
    static void start() {
        game = Launcher.start(true);
    }

    @Test
    void jeiTellsDollVariantsApartAndShowsEnglishInfoPages() {
        ClaySoldiersJeiPlugin plugin = new ClaySoldiersJeiPlugin();
        Set<Item> subtypes = new HashSet<>();
        // The callback receives the items as an array and adds them to a set, so repeated
        // registrations of the same item collapse and order does not matter for the containsAll
        // check.
        plugin.registerItemSubtypes(items -> subtypes.addAll(List.of(items)));
        assertTrue(subtypes.containsAll(List.of(ModItems.DOLL_SOLDIER.get(), ModItems.DOLL_GECKO.get(), ModItems.DISRUPTOR.get())));

        // LinkedHashMap keeps pages in registration order, which the key-list assertion below
        // depends on; a second page with the same first line would replace the earlier one and
        // shorten the list.
        Map<String, List<ItemStack>> pages = new LinkedHashMap<>();
        // Only the two info methods are overridden, and both record a page under the string of its
        // first text component.
        plugin.registerRecipes(new IRecipeRegistration() {
            @Override public void addItemStackInfo(List<ItemStack> stacks, Component... text) {
                pages.put(text[0].getString(), stacks);
            }
            @Override public void addIngredientInfo(ItemLike item, Component... text) {
                pages.put(text[0].getString(), List.of(new ItemStack(item)));
            }
        });
        assertEquals(List.of("Dolls", "Command staff", "Team spawner", "Arena controller", "Village core", "Clay atlas", "Clay world"),
                List.copyOf(pages.keySet()));
        List<ItemStack> dolls = pages.get("Dolls");
        // There is one doll stack per TeamType, and counting the distinct teams proves no team is
        // shown twice: with n teams, both counts must equal n.
        assertEquals(TeamType.values().length, dolls.size());
        assertEquals(TeamType.values().length, dolls.stream().map(SoldierDollItem::getTeam).distinct().count());
        assertEquals(5, pages.get("Clay world").size());
    }

    @Test
    void jadeTooltipDescribesSoldiersOnly() {
        List<IEntityComponentProvider> providers = new ArrayList<>();
        // The callback asserts the entity class on every registration, so the plugin may register
        // providers only for ClaySoldierEntity; the first recorded provider is the one checked
        // below.
        new ClaySoldiersJadePlugin().registerClient((provider, type) -> {
            assertEquals(ClaySoldierEntity.class, type);
            providers.add(provider);
        });
        assertEquals(ClaySoldiersJadePlugin.SOLDIER_INFO, providers.get(0).getUid());

        // A fresh red soldier is expected to give four lines: the first begins with its team role
        // and the fourth reports zero upgrades.
        ClaySoldierEntity soldier = ModEntities.CLAY_SOLDIER.get().m_20615_(game.overworld);
        soldier.setTeam(TeamType.RED);
        List<String> lines = tooltip(providers.get(0), soldier);
        assertEquals(4, lines.size());
        assertTrue(lines.get(0).startsWith("Team role: Red soldier doll, "), lines.get(0));
        assertEquals("Upgrade count: 0", lines.get(3));
        // The player is not a clay soldier, so the provider must add no lines at all.
        assertEquals(List.of(), tooltip(providers.get(0), game.player));
    }

    private static List<String> tooltip(IEntityComponentProvider provider, Entity entity) {
        List<String> lines = new ArrayList<>();
        // Collects each line as a plain string; the lambda supplies the entity being described,
        // and null is passed as the third argument.
        provider.appendTooltip(line -> lines.add(line.getString()), () -> entity, null);
        return lines;
    }
}
