/*
 * Each team kind carries a lookup id, a texture base name, an RGB colour, a glass flag, and how
 * many texture variants it has at normal, rare and unique rarity. chooseRarity turns a chance
 * value into a rarity level, limited to the rarities whose variant count is non-zero. texturePath
 * turns that level plus a variant number into a soldier texture path. byId resolves stored text
 * back to a constant, defaulting to CLAY.
 */
package de.obdazo.mods.claysoldiers.data;

import java.util.Locale;

public enum TeamType {
    CLAY("clay", "lightgray", 0x8E8E86, false, 1, 1, 0),
    RED("red", "red", 0xA22823, false, 1, 1, 1),
    YELLOW("yellow", "yellow", 0xFCD030, false, 1, 3, 0),
    GREEN("green", "green", 0x56701B, false, 1, 1, 2),
    BLUE("blue", "blue", 0x373CA1, false, 1, 1, 1),
    ORANGE("orange", "orange", 0xEE7110, false, 1, 1, 0),
    MAGENTA("magenta", "magenta", 0xC64EBD, false, 1, 1, 1),
    LIGHTBLUE("lightblue", "lightblue", 0x41B7DE, false, 1, 1, 0),
    LIME("lime", "lime", 0x77BF1A, false, 1, 1, 0),
    PINK("pink", "pink", 0xEF95B2, false, 1, 1, 0),
    CYAN("cyan", "cyan", 0x159095, false, 1, 1, 0),
    PURPLE("purple", "purple", 0x7D2BAD, false, 1, 2, 2),
    BROWN("brown", "brown", 0x784C2C, false, 1, 2, 2),
    BLACK("black", "black", 0x19191D, false, 1, 1, 1),
    GRAY("gray", "gray", 0x545B5E, false, 1, 1, 0),
    WHITE("white", "white", 0xEAEDED, false, 1, 1, 2),
    MELON("melon", "melon", 0xFFFFFF, false, 1, 1, 0),
    PUMPKIN("pumpkin", "pumpkin", 0xFFFFFF, false, 2, 2, 2),
    REDSTONE("redstone", "redstone", 0xFFFFFF, false, 2, 1, 2),
    COAL("coal", "coal", 0xFFFFFF, false, 1, 1, 1),
    LIGHTGRAYGLASS("lightgrayglass", "lightgrayglass", 0x8E8E86, true, 1, 1, 0),
    REDGLASS("redglass", "redglass", 0xA22823, true, 1, 1, 0),
    YELLOWGLASS("yellowglass", "yellowglass", 0xFCD030, true, 1, 1, 0),
    GREENGLASS("greenglass", "greenglass", 0x56701B, true, 1, 1, 0),
    BLUEGLASS("blueglass", "blueglass", 0x373CA1, true, 1, 1, 0),
    ORANGEGLASS("orangeglass", "orangeglass", 0xEE7110, true, 1, 2, 0),
    MAGENTAGLASS("magentaglass", "magentaglass", 0xC64EBD, true, 1, 1, 0),
    LIGHTBLUEGLASS("lightblueglass", "lightblueglass", 0x41B7DE, true, 1, 1, 0),
    LIMEGLASS("limeglass", "limeglass", 0x77BF1A, true, 1, 1, 1),
    PINKGLASS("pinkglass", "pinkglass", 0xEF95B2, true, 1, 1, 0),
    CYANGLASS("cyanglass", "cyanglass", 0x159095, true, 1, 1, 0),
    PURPLEGLASS("purpleglass", "purpleglass", 0x7D2BAD, true, 1, 1, 0),
    BROWNGLASS("brownglass", "brownglass", 0x784C2C, true, 1, 1, 0),
    BLACKGLASS("blackglass", "blackglass", 0x19191D, true, 1, 1, 1),
    GRAYGLASS("grayglass", "grayglass", 0x545B5E, true, 1, 1, 0),
    WHITEGLASS("whiteglass", "whiteglass", 0xEAEDED, true, 1, 1, 0),
    CARROT("carrot", "carrot", 0xFFFFFF, false, 1, 1, 0),
    POTATO("potato", "potato", 0xFFFFFF, false, 1, 1, 1),
    BEETROOT("beetroot", "beetroot", 0xFFFFFF, false, 1, 1, 1);

    private final String id;
    private final String textureName;
    private final int color;
    private final boolean glass;
    /**
     * These are variant counts per rarity, and zero means the team has no textures at that rarity.
     * Both chooseRarity and texturePath respect this.
     */
    private final int normalVariants;
    private final int rareVariants;
    private final int uniqueVariants;

    TeamType(String id, String textureName, int color, boolean glass, int normalVariants, int rareVariants, int uniqueVariants) {
        this.id = id;
        this.textureName = textureName;
        this.color = color;
        this.glass = glass;
        this.normalVariants = normalVariants;
        this.rareVariants = rareVariants;
        this.uniqueVariants = uniqueVariants;
    }

    public String id() {
        return this.id;
    }

    public int color() {
        return this.color;
    }

    public boolean isGlass() {
        return this.glass;
    }

    public String translationKey() {
        // For example, RED gives item.claysoldiers:doll_soldier.red.name.
        return "item.claysoldiers:doll_soldier." + this.id + ".name";
    }

    /**
     * Rarity 1 selects the rare/ folder and rareVariants, 2 the unique/ folder and uniqueVariants,
     * and anything else the base folder and normalVariants. When the chosen count is zero or less,
     * the base folder is used with a single variant. floorMod keeps the index in range even for
     * negative input. Index 0 gets no suffix and index n gets n+1: YELLOW at rarity 1 with variant
     * 4 gives floorMod(4, 3) = 1, hence rare/yellow2.png. CLAY at rarity 2 has no unique textures
     * and gives lightgray.png.
     */
    public String texturePath(int rarity, int variant) {
        String special = switch( rarity ) {
            case 1 -> "rare/";
            case 2 -> "unique/";
            default -> "";
        };
        int size = switch( rarity ) {
            case 1 -> this.rareVariants;
            case 2 -> this.uniqueVariants;
            default -> this.normalVariants;
        };
        if( size <= 0 ) {
            special = "";
            size = 1;
        }
        var variantIndex = Math.floorMod(variant, size);
        String suffix = variantIndex == 0 ? "" : Integer.toString(variantIndex + 1);
        return "textures/entities/soldiers/" + special + this.textureName + suffix + ".png";
    }

    public int chooseRarity(float chance) {
        // Unique is tried first: below 1.0E-6, a team with unique variants gets 2. Otherwise,
        // below 0.004001, a team with rare variants gets 1, and else 0. CLAY has no unique
        // textures, so a chance of 0 still yields 1.
        return chance < 1.0E-6F && this.uniqueVariants > 0 ? 2 : chance < 0.004001F && this.rareVariants > 0 ? 1 : 0;
    }

    /**
     * Null gives CLAY. Otherwise ids are compared ignoring case, then the uppercased text is tried
     * as a constant name, and anything still unmatched falls back to CLAY.
     */
    public static TeamType byId(String id) {
        if( id == null ) {
            return CLAY;
        }
        for( TeamType value : values() ) {
            if( value.id.equalsIgnoreCase(id) ) {
                return value;
            }
        }
        try {
            return valueOf(id.toUpperCase(Locale.ROOT));
        } catch( IllegalArgumentException ignored ) {
            return CLAY;
        }
    }
}
