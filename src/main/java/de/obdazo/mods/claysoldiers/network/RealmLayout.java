/*
 * Fits the realm screen inside the screen with an 8-pixel margin on each side, capped at 620 by
 * 410. It then derives the tab grid, the content band and the footer from that width, height and
 * column count.
 */
package de.obdazo.mods.claysoldiers.network;

public record RealmLayout(int width, int height, int columns) {
    public static RealmLayout fit(final int screenWidth, final int screenHeight) {
        int width = Math.min(620, screenWidth - 16);
        int height = Math.min(410, screenHeight - 16);
        return new RealmLayout(width, height, width >= 560 ? 4 * 2 : 4);
    }

    public int tabWidth() {
        return (width - 20) / columns;
    }

    public int tabX(final int tab) {
        return 10 + tab % columns * tabWidth();
    }

    public int tabY(final int tab) {
        return 28 + tab / columns * 23;
    }

    public int contentTop() {
        // Assumes eight tabs: 8 columns give one row of tabs (top 28+23+5=56), 4 columns give two
        // rows (top 28+46+5=79).
        return 28 + 8 / columns * 23 + 5;
    }

    public int footer() {
        return height - 25;
    }

    public int contentBottom(final int page) {
        return footer() - (page == 4 ? 92 : page == 7 ? 76 : page == 5 ? 52 : page == 1 || page == 6 ? 29 : 12);
    }

    public int visibleLines(final int page) {
        return Math.max(1, (contentBottom(page) - contentTop()) / 12);
    }
}
