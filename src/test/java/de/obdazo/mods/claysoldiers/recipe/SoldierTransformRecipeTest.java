/*
 * Loads the soldier_transform recipe once from the server's recipe manager and checks its results
 * on crafting grids. The cases are: dyes and a glass pane recolouring every doll, a catalyst that
 * washes dolls to CLAY and leaves an item behind, a resource inside a cross of four dolls, and a
 * brick doll with a tear restoring one doll. grid fills a container slot by slot. craft asserts
 * that the recipe's match test and its assemble agree, then reduces the output to a team and count
 * string, so each case is a single string comparison.
 */
package de.obdazo.mods.claysoldiers.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The soldier_transform recipe as the server loaded it from its JSON. */
class SoldierTransformRecipeTest {
    /**
     * The game and the recipe are static and set once in start, since the tests only read them;
     * the one config change is undone in a finally block.
     */
    private static Launcher.Game game;
    private static Recipe<?> recipe;

    @BeforeAll
    static void start() {
        game = Launcher.start(true);
        // orElseThrow makes a missing or renamed recipe fail the setup at once, instead of failing
        // each test with a null recipe.
        recipe = game.server.m_129894_().m_44043_(new ResourceLocation("claysoldiers", "soldier_transform")).orElseThrow();
    }

    private static ItemStack item(String id) {
        return new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id)));
    }

    private static ItemStack doll(TeamType team) {
        return SoldierDollItem.create(team, 1);
    }

    /** A 3x3 grid filled from slot 0 on with the stacks (null leaves a slot empty). */
    private static TransientCraftingContainer grid(ItemStack... stacks) {
        // The null menu and the 3 by 3 size give a standalone grid. Slots past the last stack stay
        // empty, so a short argument list fills only the top rows.
        TransientCraftingContainer grid = new TransientCraftingContainer(null, 3, 3);
        for (int i = 0; i < stacks.length; i++) if (stacks[i] != null) grid.m_6836_(i, stacks[i]);
        return grid;
    }

    /** The crafted dolls as "team x count", or "" when the grid does not match. */
    private static String craft(TransientCraftingContainer grid) {
        // Both the match test and assemble run on the same grid, and the assertion ties them
        // together: a non-empty output must mean a match and an empty one must mean no match, so
        // the empty string covers both.
        boolean matches = recipe.m_5818_(grid, game.overworld);
        ItemStack out = recipe.m_5874_(grid, game.overworld.m_9598_());
        assertEquals(matches, !out.m_41619_());
        // Three dolls turned red become "red x3": the team id, then " x" and the output count.
        return out.m_41619_() ? "" : SoldierDollItem.getTeam(out).id() + " x" + out.m_41613_();
    }

    @Test
    void dyeTurnsEveryDollInTheGridToItsTeam() {
        // The null in slot 3 shows that gaps between items are allowed; the two CLAY dolls and the
        // BLUE doll all count, giving 3.
        assertEquals("red x3", craft(grid(doll(TeamType.CLAY), doll(TeamType.BLUE), item("red_dye"), null, doll(TeamType.CLAY))));
        // A light gray dye gives CLAY rather than a light gray team, while the light gray stained
        // glass pane on the next line gives the lightgrayglass team.
        assertEquals("clay x1", craft(grid(doll(TeamType.RED), item("light_gray_dye"))));
        assertEquals("lightgrayglass x1", craft(grid(doll(TeamType.RED), item("light_gray_stained_glass_pane"))));
    }

    @Test
    void waterWashesDollsAndLeavesTheBucket() {
        var grid = grid(doll(TeamType.RED), doll(TeamType.BLUE), new ItemStack(Items.f_42447_));
        assertEquals("clay x2", craft(grid));
        // The leftover list reports what stays in each slot after crafting; slot 2, where the
        // catalyst sat, must hold the expected remaining item.
        assertTrue(recipe.m_7457_(grid).get(2).m_150930_(Items.f_42446_));
    }

    @Test
    void resourceNeedsFourDollsInACrossAroundIt() {
        ItemStack d = doll(TeamType.CLAY);
        // The cross is slots 1, 3, 5 and 7 around the resource in the centre slot 4, and the copy
        // of d fills slot 7, so four dolls become "melon x4".
        assertEquals("melon x4", craft(grid(null, d, null, d, new ItemStack(Items.f_42028_), d, null, d.m_41777_())));
        // The same kinds of items with the resource in a corner and a doll in the centre do not
        // match, so positions matter and not just counts.
        assertEquals("", craft(grid(new ItemStack(Items.f_42028_), d, null, d, d, d, null, d)));
        // Only three arms of the cross are filled, slots 1, 3 and 5, so the grid is rejected.
        assertEquals("", craft(grid(null, d, null, d, new ItemStack(Items.f_42028_), d)));
    }

    @Test
    void brickDollAndTearRestoreOneDollKeepingTearAndDoll() {
        // One GREEN doll is crafted, and the leftovers empty the brick doll's slot while keeping
        // the tear and the GREEN doll in theirs, so the team comes from the doll already in the
        // grid.
        var grid = grid(new ItemStack(ModItems.DOLL_BRICK_SOLDIER.get()), new ItemStack(Items.f_42586_), doll(TeamType.GREEN));
        assertEquals("green x1", craft(grid));
        var left = recipe.m_7457_(grid);
        assertTrue(left.get(0).m_41619_());
        assertTrue(left.get(1).m_150930_(Items.f_42586_) && SoldierDollItem.getTeam(left.get(2)) == TeamType.GREEN);
        // Without a doll in the grid the restored doll is CLAY; with two dolls, on the next line,
        // the grid is rejected.
        assertEquals("clay x1", craft(grid(new ItemStack(ModItems.DOLL_BRICK_SOLDIER.get()), new ItemStack(Items.f_42586_))));
        assertEquals("", craft(grid(new ItemStack(ModItems.DOLL_BRICK_SOLDIER.get()), new ItemStack(Items.f_42586_), doll(TeamType.RED), doll(TeamType.RED))));
    }

    @Test
    void secondCatalystForeignItemsAndADisabledOptionReject() {
        // Two dyes, a dye with an unrelated item, and a dye with no doll are all rejected.
        assertEquals("", craft(grid(doll(TeamType.CLAY), item("red_dye"), item("blue_dye"))));
        assertEquals("", craft(grid(doll(TeamType.CLAY), item("red_dye"), new ItemStack(Items.f_42398_))));
        assertEquals("", craft(grid(item("red_dye"))));
        // The config value is shared by all tests, so finally restores it even if the assertion
        // fails; the check after the block confirms that the same grid crafts again once the
        // option is back on.
        ModConfig.RECIPE_DYED_SOLDIERS.set(false);
        try {
            assertEquals("", craft(grid(doll(TeamType.CLAY), item("red_dye"))));
        } finally {
            ModConfig.RECIPE_DYED_SOLDIERS.set(true);
        }
        assertFalse(craft(grid(doll(TeamType.CLAY), item("red_dye"))).isEmpty());
    }
}
