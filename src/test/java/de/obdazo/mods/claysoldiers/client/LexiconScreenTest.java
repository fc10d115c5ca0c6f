/*
 * Drives the lexicon book screen. It opens the screen from the held item, sends clicks, typed
 * characters, keys and wheel turns, and reads each frame through a GuiGraphics that records only
 * text drawn at known layout positions. Tabs choose the list on the left page, the search box
 * filters it, and the title of the selected entry shows on the right. A config option forces the
 * Unicode font only while the screen is open.
 */
package de.obdazo.mods.claysoldiers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.client.screen.LexiconScreen;
import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LexiconScreenTest {
    /** Where the book sits in the 427x240 GUI: left page at X, right page at RIGHT, top at Y. */
    private static final int X = 11, Y = 13, RIGHT = X + 204;
    private Minecraft mc;
    private LexiconScreen screen;

    /** The list rows (left page) and the article title (right page) of one frame. */
    private static final class Page extends GuiGraphics {
        final List<String> rows = new ArrayList<>();
        String title;
        String message;

        Page() { super(427, 240); }

        /**
         * A string drawn at X + 15 counts as a list row; one at the right page's Y + 38 is the
         * article title. If the screen's layout moves, nothing is recorded and the tests fail.
         */
        @Override public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
            if (x == X + 15) rows.add(text);
            if (x == RIGHT + 15 && y == Y + 38) title = text;
            return 0;
        }
        @Override public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
            // A Component drawn at Y + 57 on the right page is the page message, such as the
            // no-results note.
            if (x == RIGHT + 15 && y == Y + 57) message = text.getString();
            return 0;
        }
    }

    private Page frame() {
        Page page = new Page();
        // The mouse is at 0, 0 and the partial tick is 0, so no hover affects the frame.
        screen.m_88315_(page, 0, 0, 0.0F);
        return page;
    }

    private void open() {
        LocalPlayer local = mc.f_91074_;
        ItemStack book = new ItemStack(ModItems.LEXICON.get());
        local.m_21008_(InteractionHand.MAIN_HAND, book);
        // Uses the held book as a right-click would, and the open screen must then be a
        // LexiconScreen.
        book.m_41720_().m_7203_(local.m_9236_(), local, InteractionHand.MAIN_HAND);
        screen = assertInstanceOf(LexiconScreen.class, mc.f_91080_);
    }

    @BeforeEach
    void start() {
        // A new game and a newly opened book for every test, so tab, search text and scroll start
        // fresh.
        mc = Launcher.start(true).minecraft;
        open();
    }

    @Test
    void tabsSwitchThePageAndTheSearchFiltersIt() {
        Page info = frame();
        assertEquals(List.of("Info", "Misc chestaccess", "Misc dispenser", "Misc disruptor"), info.rows);
        assertEquals("Info", info.title);

        // The tab strip starts at X + 14, and this point lands on the Soldiers tab.
        screen.m_6375_(X + 14 + 58 + 27, Y + 18, 0); // Soldiers tab
        Page soldiers = frame();
        assertEquals(9, soldiers.rows.size());
        assertEquals("Clay soldier doll", soldiers.title);

        screen.m_6375_(X + 30, Y + 40, 0); // search box
        "GLASS".chars().forEach(c -> screen.m_5534_((char) c, 0));
        Page glass = frame();
        assertEquals("Lightgrayglass soldier doll", glass.title);
        // Rows are compared in lower case, so the filter is expected to ignore case.
        assertTrue(glass.rows.stream().allMatch(row -> row.toLowerCase().contains("glass")), glass.rows.toString());

        screen.m_5534_('x', 0);
        Page none = frame();
        // One more character leaves no match: the list is empty and the right page shows the
        // message instead of a title.
        assertEquals(List.of(), none.rows);
        assertEquals("Lexicon no results", none.message);
    }

    @Test
    void keysWheelAndClicksMoveTheSelectionAndKeepItInView() {
        screen.m_6375_(RIGHT + 14 + 87 + 41, Y + 18, 0); // World tab
        assertEquals("Throw deploy", frame().title);
        // 264 is the GLFW down key. Nine presses select the tenth entry, which shows as the ninth
        // visible row because the list has scrolled by one.
        for (int i = 0; i < 9; i++) screen.m_7933_(264, 0, 0); // down
        Page tenth = frame();
        assertEquals(tenth.title, tenth.rows.get(8));
        assertEquals("Auto boarding", tenth.rows.get(0));
        screen.m_7933_(265, 0, 0); // up
        screen.m_6050_(X + 50, Y + 100, 1.0); // wheel up on the list
        Page eighth = frame();
        // Up plus one wheel step selects the eighth entry, shown at row 6, so the scroll offset of
        // one is unchanged.
        assertEquals(eighth.title, eighth.rows.get(6));

        // Rows begin at Y + 57 and are 14 pixels tall, so this point is 5 pixels into the third
        // row.
        screen.m_6375_(X + 50, Y + 57 + 2 * 14 + 5, 0); // third visible row
        Page clicked = frame();
        assertEquals(clicked.rows.get(2), clicked.title);
        screen.m_6050_(RIGHT + 50, Y + 100, -1.0); // wheel over the article leaves the list alone
        assertEquals(clicked.title, frame().title);
    }

    @Test
    void forcedUnicodeFontLastsWhileTheBookIsOpenAndEscapeClosesIt() {
        try {
            ModConfig.LEXICON_FORCE_UNICODE.set(true);
            mc.m_91152_(null);
            open();
            // Opening the book with the option on turns the game's force-Unicode option on; escape
            // (key 256) closes the screen and turns it off again.
            assertTrue(mc.f_91066_.m_231819_().m_231551_());
            screen.m_7933_(256, 0, 0);
            assertNull(mc.f_91080_);
            assertFalse(mc.f_91066_.m_231819_().m_231551_());
        } finally {
            ModConfig.LEXICON_FORCE_UNICODE.set(false);
        }
    }
}
