/*
 * Draws a two-page book screen: the left page lists entries for a chosen category and the right
 * page shows the wrapped text of the selected entry. Drawing and the input handlers rebuild the
 * entry list from the current page and search text each time, then work on three shared indices:
 * the selected entry, the first visible list row and the first visible article line. The category
 * buttons and the search box's responder reset all three to zero, and drawing clamps them back
 * into range, so a shrinking list never leaves them past its end. An optional Unicode font
 * override is applied when the widgets are added and undone by the method that restores
 * previousUnicode.
 */
package de.obdazo.mods.claysoldiers.client.screen;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.MountFamily;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.data.UpgradeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class LexiconScreen extends Screen {
    /**
     * Both pages draw the same 200x213 region from the top-left of this 256x256 texture.
     */
    private static final ResourceLocation BACKGROUND = new ResourceLocation("claysoldiers",
            "textures/gui/lexicon/background.png");
    private static final int PAGE_WIDTH = 200;
    private static final int PAGE_HEIGHT = 213;
    private static final int PAGE_GAP = 4;
    /**
     * Both pages plus the gap, 404 pixels, are centred as one unit.
     */
    private static final int BOOK_WIDTH = PAGE_WIDTH * 2 + PAGE_GAP;
    private static final int LIST_VISIBLE = 9;
    private static final int ARTICLE_VISIBLE = 14;
    private static final int TEXT_COLOR = 0x3A2B20;
    private static final int MUTED_COLOR = 0x6E5742;

    /**
     * Shared with the button callbacks; entries() switches on it to choose which list to build.
     */
    private Page page = Page.INFO;
    /**
     * Index into the filtered entry list, not into the full category list.
     */
    private int selected;
    /**
     * Index of the first list entry shown.
     */
    private int scroll;
    /**
     * Index of the first wrapped article line shown.
     */
    private int articleScroll;
    private EditBox search;
    /**
     * Holds the font setting from before the override; null means no override is active.
     */
    private Boolean previousUnicode;

    public LexiconScreen() {
        super(Component.m_237115_("item.claysoldiers:lexicon.name"));
    }

    @Override
    protected void m_7856_() {
        // Force the Unicode font while the lexicon is open if the config
        // asks for it, then restore the player's previous setting on close.
        if (ModConfig.LEXICON_FORCE_UNICODE.get()
                && this.previousUnicode == null && this.f_96541_ != null) {
            // Read only once, because the null check keeps a second widget build from overwriting
            // the saved value with the forced true.
            this.previousUnicode = this.f_96541_.f_91066_.m_231819_()
                    .m_231551_();
            this.f_96541_.f_91066_.m_231819_().m_231514_(true);
        }

        // With a 854-pixel-wide screen, x = (854 - 404) / 2 = 225.
        int x = (this.f_96543_ - BOOK_WIDTH) / 2;
        int y = (this.f_96544_ - PAGE_HEIGHT) / 2;
        int rightPageX = x + PAGE_WIDTH + PAGE_GAP;
        for (Page candidate : Page.values()) {
            int i = candidate.ordinal();
            // The first three pages get 54-pixel buttons on the left page at offsets 14, 72 and
            // 130; the rest get 82-pixel buttons on the right page at offsets 14 and 101.
            int buttonX = i < 3 ? x + 14 + i * 58
                    : rightPageX + 14 + (i - 3) * 87;
            int width = i < 3 ? 54 : 82;
            // Switching category changes the list, so all indices restart at zero.
            this.m_142416_(Button.m_253074_(Component.m_237113_(candidate.label), b -> {
                this.page = candidate;
                this.selected = 0;
                this.scroll = 0;
                this.articleScroll = 0;
            }).m_252987_(buttonX, y + 9, width, 18).m_253136_());
        }

        this.search = this.m_142416_(new EditBox(this.f_96547_, x + 14, y + 35, 172, 16,
                Component.m_237115_("sanlib.lexicon.claysoldiers.search.name")));
        this.search.m_94199_(64);
        this.search.m_257771_(Component.m_237115_("sanlib.lexicon.claysoldiers.search.name"));
        // Any text change refilters the list, so the old indices could point at a different or
        // missing entry.
        this.search.m_94151_(value -> {
            this.selected = 0;
            this.scroll = 0;
            this.articleScroll = 0;
        });
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Page textures go under the widgets drawn by super, and all text is drawn after so it
        // sits on top.
        this.m_280273_(graphics);
        int x = (this.f_96543_ - BOOK_WIDTH) / 2;
        int y = (this.f_96544_ - PAGE_HEIGHT) / 2;
        int rightPageX = x + PAGE_WIDTH + PAGE_GAP;
        graphics.m_280163_(BACKGROUND, x, y, 0F, 0F, PAGE_WIDTH, PAGE_HEIGHT, 256, 256);
        graphics.m_280163_(BACKGROUND, rightPageX, y, 0F, 0F, PAGE_WIDTH, PAGE_HEIGHT, 256, 256);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        List<Entry> entries = this.entries();
        // Clamped on each frame because the list can shrink between frames through search or
        // category changes.
        this.scroll = clamp(this.scroll, 0,
                Math.max(0, entries.size() - LIST_VISIBLE));
        // On an empty list this stays 0; the empty branch below never indexes with it.
        this.selected = Math.max(0,
                Math.min(this.selected, Math.max(0, entries.size() - 1)));

        Component hoveredArticle = null;
        for (int i = 0; i < LIST_VISIBLE
                && i + this.scroll < entries.size(); i++) {
            int entryIndex = i + this.scroll;
            int entryY = y + 59 + i * 14;
            Entry entry = entries.get(entryIndex);
            if (entryIndex == this.selected) {
                graphics.m_280509_(x + 11, entryY - 2, x + 189, entryY + 10,
                        0x443A2415);
            }
            String fullTitle = entry.name().getString();
            String title = this.fit(fullTitle, 166);
            graphics.m_280056_(this.f_96547_, title, x + 15, entryY,
                    entryIndex == this.selected ? 0x7A3D00 : TEXT_COLOR, false);
            // A tooltip is offered only when fit() shortened the title, so full titles never get a
            // redundant tooltip.
            if (mouseX >= x + 11 && mouseX < x + 189
                    && mouseY >= entryY - 2 && mouseY < entryY + 11
                    && !title.equals(fullTitle)) {
                hoveredArticle = entry.name();
            }
        }
        drawScrollbar(graphics, x + 188, y + 58, 126, entries.size(),
                LIST_VISIBLE, this.scroll);

        // Only this branch reads selectedEntry, which is why the clamp above may leave selected at
        // 0 on an empty list.
        if (!entries.isEmpty()) {
            Entry selectedEntry = entries.get(this.selected);
            graphics.m_280056_(this.f_96547_,
                    this.fit(selectedEntry.name().getString(), 170),
                    rightPageX + 15, y + 38, 0x553311, false);
            graphics.m_280509_(rightPageX + 14, y + 50, rightPageX + 186, y + 51,
                    0x66553311);
            List<FormattedCharSequence> lines = this
                    .articleLines(selectedEntry);
            // For 20 lines the maximum is 20 - 14 = 6.
            this.articleScroll = clamp(this.articleScroll, 0,
                    Math.max(0, lines.size() - ARTICLE_VISIBLE));
            int textY = y + 57;
            for (int i = this.articleScroll; i < lines.size()
                    && i < this.articleScroll + ARTICLE_VISIBLE; i++) {
                graphics.m_280649_(this.f_96547_, lines.get(i),
                        rightPageX + 15, textY, TEXT_COLOR, false);
                textY += 10;
            }
            drawScrollbar(graphics, rightPageX + 188, y + 57, 139,
                    lines.size(), ARTICLE_VISIBLE, this.articleScroll);
            // Shows the first visible line number against the count of scroll positions; 20 lines
            // give "1" to "7" of 7, and short articles show 1 of 1.
            graphics.m_280614_(this.f_96547_,
                    Component.m_237110_("gui.claysoldiers.lexicon.article_page",
                            this.articleScroll + 1,
                            Math.max(1, lines.size() - ARTICLE_VISIBLE + 1)),
                    rightPageX + 15, y + 196, MUTED_COLOR, false);
        } else {
            graphics.m_280614_(this.f_96547_,
                    Component.m_237115_("gui.claysoldiers.lexicon.no_results"), rightPageX + 15,
                    y + 57, TEXT_COLOR, false);
        }

        graphics.m_280614_(this.f_96547_,
                Component.m_237115_("gui.claysoldiers.lexicon.controls"),
                x + 14, y + 196, MUTED_COLOR, false);
        // Drawn last so the tooltip covers the text of both pages.
        if (hoveredArticle != null) {
            graphics.m_280557_(this.f_96547_, hoveredArticle, mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int x = (this.f_96543_ - BOOK_WIDTH) / 2;
        int y = (this.f_96544_ - PAGE_HEIGHT) / 2;
        // The hit box covers the list area from y+57; a click at y+87 gives (87 - 57) / 14 = 2,
        // the third visible row.
        if (mouseX >= x + 11 && mouseX < x + 189
                && mouseY >= y + 57 && mouseY < y + 185) {
            int index = this.scroll
                    + (int) ((mouseY - y - 57.0D) / 14.0D);
            if (index >= 0 && index < this.entries().size()) {
                this.selected = index;
                this.articleScroll = 0;
            }
            // Returns true for any click in the list area, even one past the last entry, so the
            // click does not pass on to super.
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY,
            double delta) {
        int x = (this.f_96543_ - BOOK_WIDTH) / 2;
        // Scrolling over the right page moves the article; anywhere else moves the list selection.
        if (mouseX >= x + PAGE_WIDTH + PAGE_GAP
                && mouseX < x + PAGE_WIDTH * 2 + PAGE_GAP) {
            List<Entry> entries = this.entries();
            if (!entries.isEmpty()) {
                int maximum = Math.max(0, this.articleLines(entries.get(this.selected)).size()
                        - ARTICLE_VISIBLE);
                // signum makes every scroll event move exactly one line whatever its size; a
                // positive delta moves toward the top.
                this.articleScroll = clamp(
                        this.articleScroll - (int) Math.signum(delta), 0,
                        maximum);
            }
        } else {
            this.moveSelection(-(int) Math.signum(delta));
        }
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // With no entries, all keys go to super so the search box and other handling still work.
        if (this.entries().isEmpty()) return super.m_7933_(key, scan, modifiers);
        // Keys 264 and 265 step the selection by one entry.
        if (key == 264) {
            this.moveSelection(1);
            return true;
        }
        if (key == 265) {
            this.moveSelection(-1);
            return true;
        }
        // Keys 267 and 266 move the article by 13 lines, one less than a full view, so one line
        // stays on screen from the previous view.
        if (key == 267) {
            this.scrollArticle(ARTICLE_VISIBLE - 1);
            return true;
        }
        if (key == 266) {
            this.scrollArticle(-(ARTICLE_VISIBLE - 1));
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public void m_7861_() {
        if (this.previousUnicode != null && this.f_96541_ != null) {
            this.f_96541_.f_91066_.m_231819_()
                    .m_231514_(this.previousUnicode);
            // Cleared so a later call cannot restore the value a second time.
            this.previousUnicode = null;
        }
        super.m_7861_();
    }

    /**
     * Also resets the article to its top, since a different entry is now selected.
     */
    private void moveSelection(int amount) {
        List<Entry> entries = this.entries();
        if (entries.isEmpty() || amount == 0) return;
        this.selected = clamp(this.selected + amount, 0, entries.size()
                - 1);
        this.articleScroll = 0;
        // Keeps the selection inside the visible window; with scroll 0 and selection moving from 8
        // to 9, scroll becomes 9 - 9 + 1 = 1.
        if (this.selected < this.scroll) this.scroll = this.selected;
        if (this.selected >= this.scroll + LIST_VISIBLE)
            this.scroll = this.selected - LIST_VISIBLE + 1;
    }

    private void scrollArticle(int amount) {
        List<Entry> entries = this.entries();
        if (entries.isEmpty()) return;
        // Same limit as drawing uses, so keys cannot scroll past the last full view.
        int maximum = Math.max(0,
                this.articleLines(entries.get(this.selected)).size()
                        - ARTICLE_VISIBLE);
        this.articleScroll = clamp(this.articleScroll + amount, 0, maximum);
    }

    private List<FormattedCharSequence> articleLines(Entry entry) {
        // Link markup keeps only the text before `|`; formatting codes are
        // stripped.
        String text = entry.description().getString()
                .replaceAll("\\{link:([^|}]+)\\|[^}]+}", "$1")
                .replaceAll("\u00a7[0-9A-FK-ORa-fk-or]", "");
        // Wraps to 170 pixels, matching the article's x offset of 15 on the right page.
        return this.f_96547_.m_92923_(Component.m_237113_(text), 170);
    }

    /**
     * Cuts the string to width minus the ellipsis width, then appends the ellipsis, so the result
     * stays within width.
     */
    private String fit(String value, int width) {
        if (this.f_96547_.m_92895_(value) <= width) return value;
        return this.f_96547_.m_92834_(value,
                Math.max(0, width - this.f_96547_.m_92895_("\u2026"))) + "\u2026";
    }

    /**
     * If maximum is below minimum, minimum wins; callers pass max(0, ...) to avoid that case.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(value, maximum));
    }

    /**
     * Draws nothing when everything fits; with height 126, 9 visible of 30, the thumb is max(12,
     * 126*9/30) = 37 pixels and reaches y+89 at offset 21.
     */
    private static void drawScrollbar(GuiGraphics g, int x, int y,
            int height, int total, int visible, int offset) {
        if (total <= visible) return;
        g.m_280509_(x, y, x + 2, y + height, 0x553A2B20);
        int thumb = Math.max(12, height * visible / total);
        int track = height - thumb;
        int thumbY = y + track * offset / Math.max(1, total - visible);
        g.m_280509_(x - 1, thumbY, x + 3, thumbY + thumb, 0xCC7A4F2B);
    }

    /**
     * Builds a fresh list on each call from the current page, then applies the search text if any.
     */
    private List<Entry> entries() {
        List<Entry> result = new ArrayList<>();
        switch (this.page) {
        case INFO -> {
            result.add(new Entry(Component.m_237115_("sanlib.lexicon.claysoldiers"
                            + ".info.name"),
                    Component.m_237115_("gui.claysoldiers.lexicon.about")));
            for (String entry : List.of("chestaccess", "dispenser",
                    "disruptor")) {
                result.add(new Entry(Component.m_237115_("sanlib.lexicon."
                                + "claysoldiers.misc." + entry + ".name"),
                        Component.m_237115_("sanlib.lexicon.claysoldiers.misc."
                                + entry + ".text")));
            }
        }
        case SOLDIERS -> {
            // Team entries share one description template filled in with the team id.
            for (TeamType team : TeamType.values()) {
                result.add(new Entry(
                        Component.m_237115_(team.translationKey()),
                        Component.m_237110_("gui.claysoldiers"
                                + ".lexicon.team", team.id())));
            }
        }
        case MOUNTS -> {
            for (MountFamily family : MountFamily.values()) {
                // Each mount variant becomes its own entry, so families add variantCount() entries
                // each.
                for (int variant = 0; variant < family.variantCount(); variant++) {
                    result.add(new Entry(
                            Component.m_237115_(
                                    family.translationKey(variant)),
                            Component.m_237110_(
                                    "gui.claysoldiers"
                                            + ".lexicon.mount_stats",
                                    (int) family.maxHealth(variant),
                                    family.speed(variant))));
                }
            }
        }
        case UPGRADES -> {
            for (UpgradeType upgrade : UpgradeType.values()) {
                result.add(new Entry(
                        Component.m_237115_(upgrade.nameKey()),
                        Component.m_237115_(upgrade.textKey())));
            }
        }
        case WORLD -> {
            result.add(new Entry(Component.m_237115_("world.claysoldiers."
                            + "throw_deploy.name"),
                    Component.m_237115_("world.claysoldiers."
                            + "throw_deploy.text")));
            for (String entry : List.of(
                    "auto_boarding", "sister_villages",
                    "citizen_social", "citizen_gatherings",
                    "night_shelter", "fleet", "fleet_combat",
                    "fleet_services", "fleet_transport",
                    "slow_growth", "entity_buildings",
                    "building_growth", "building_workshops",
                    "citizen_visits", "building_supplies", "building_services",
                    "kingdoms", "identity", "atlas", "jobs",
                    "routines", "growth", "territory", "roads", "economy",
                    "depot", "loadouts", "quests", "caravans", "diplomacy",
                    "migration", "chronicle", "heroes", "monuments", "ruins",
                    "factions", "events", "wars", "threats", "siege",
                    "kiln_guardian", "lantern_sprite", "trade_boat",
                    "trade_cart", "harbors", "fishing", "boat_variants",
                    "pack_snail", "clay_windmill", "mini_ferry", "crab_boat",
                    "village_musician", "traveling_tinker", "town_design",
                    "living_world", "living_transport", "living_flight",
                    "plane_combat", "living_cable", "living_machines",
                    "living_siege", "living_connections", "living_music",
                    "datapacks")) {
                result.add(new Entry(Component.m_237115_("world.claysoldiers."
                                + entry + ".name"),
                        Component.m_237115_("world.claysoldiers." + entry
                                + ".text")));
            }
        }
        }
        // Matches the lower-cased query as a substring of either the name or the description text,
        // so body text is searchable too.
        if (this.search != null && !this.search.m_94155_().isBlank()) {
            String query = this.search.m_94155_()
                    .toLowerCase(Locale.ROOT);
            return result.stream()
                    .filter(entry -> entry.name().getString()
                            .toLowerCase(Locale.ROOT).contains(query)
                            || entry.description().getString()
                            .toLowerCase(Locale.ROOT).contains(query))
                    .toList();
        }
        return result;
    }

    /**
     * Both parts are components, so their text is resolved only when getString() is called.
     */
    private record Entry(Component name, Component description) {
    }

    private enum Page {
        INFO("Info"), SOLDIERS("Soldiers"), MOUNTS("Mounts"),
        UPGRADES("Upgrades"), WORLD("World");

        /**
         * Used as the literal, untranslated button text.
         */
        final String label;

        Page(String label) {
            this.label = label;
        }
    }
}
