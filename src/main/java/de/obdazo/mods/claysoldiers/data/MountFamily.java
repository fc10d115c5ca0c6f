/*
 * Describes five mount families and turns a family plus an integer variant into names, translation
 * keys, texture paths, texture counts and traits. Most variant methods first reduce the variant
 * with floorMod against entityVariantCount, so any int, negatives included, maps to a valid slot.
 * For horses, pegasi and turtles that count adds one special slot at the end, which the naming and
 * texture methods check before indexing the name arrays. Health and speed come from ModConfig.
 */
package de.obdazo.mods.claysoldiers.data;

import de.obdazo.mods.claysoldiers.config.ModConfig;

import java.util.Locale;

public enum MountFamily {
    HORSE("horse", 10),
    PEGASUS("pegasus", 10),
    TURTLE("turtle", 9),
    BUNNY("bunny", 16),
    GECKO("gecko", 36);

    /**
     * Horses and pegasi share these ten names; indexes 5 to 7 (lapis, clay, carrot) are the ones
     * amphibious() picks out.
     */
    private static final String[] HORSES = {"dirt", "sand", "gravel", "snow", "grass", "lapis", "clay", "carrot", "soulsand", "cake"};
    /**
     * One name per regular TURTLE variant; index 2, netherrack, is the fireproof one.
     */
    private static final String[] TURTLES = {"cobble", "mossy", "netherrack", "melon", "sandstone", "endstone", "pumpkin", "lapis", "cake"};
    /**
     * Sixteen colours, indexed directly by BUNNY variant.
     */
    private static final String[] COLORS = {
        "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"
    };
    /**
     * Six woods; GECKO's 36 variants pair every body wood with every spot wood.
     */
    private static final String[] WOODS = {"oak", "pine", "birch", "jungle", "acacia", "darkoak"};

    private final String id;
    private final int variants;

    MountFamily(String id, int variants) {
        this.id = id;
        this.variants = variants;
    }

    public String id() { return this.id; }
    /**
     * Counts regular variants only, without the special slot.
     */
    public int variantCount() { return this.variants; }
    // horses, pegasi and turtles have one extra special variant after the regular ones
    public int entityVariantCount() {
        return this.variants + (this == HORSE || this == PEGASUS || this == TURTLE ? 1 : 0);
    }

    public boolean isSpecial(int variant) {
        // The special slot is the index equal to variants: 10 for HORSE, which -1 also reaches
        // after floorMod by 11.
        return (this == HORSE || this == PEGASUS || this == TURTLE) && Math.floorMod(variant, this.entityVariantCount()) == this.variants;
    }

    public String variantName(int variant) {
        variant = Math.floorMod(variant, this.entityVariantCount());
        // Checked before the switch because the special index is one past the end of HORSES and
        // TURTLES.
        if (this.isSpecial(variant)) return this == TURTLE ? "kawako" : "nightmare";
        return switch (this) {
            case HORSE, PEGASUS -> HORSES[variant];
            case TURTLE -> TURTLES[variant];
            case BUNNY -> COLORS[variant];
            // Integer division picks the body wood and the remainder picks the spot wood, so
            // variant 8 gives 1 and 2, "pine_birch".
            case GECKO -> WOODS[variant / WOODS.length] + "_" + WOODS[variant % WOODS.length];
        };
    }

    public String translationKey(int variant) {
        return "item.claysoldiers:doll_" + this.id + "." + this.variantName(variant) + ".name";
    }

    public String texturePath(int variant) {
        return this.texturePath(variant, 0);
    }

    public String texturePath(int variant, int textureVariant) {
        variant = Math.floorMod(variant, this.entityVariantCount());
        // Nightmare has two textures, chosen by the parity of textureVariant, while kawako has
        // one.
        if(this.isSpecial(variant)) {
            return this == TURTLE
                ? "textures/entities/mount/turtles/spec_kawako.png"
                : "textures/entities/mount/horses/spec_nightmare" + (Math.floorMod(textureVariant, 2) + 1) + ".png";
        }
        return switch(this) {
            // HORSE and PEGASUS resolve to the same horse texture files.
            case HORSE, PEGASUS -> "textures/entities/mount/horses/" + horseTexture(variant, textureVariant);
            case TURTLE -> "textures/entities/mount/turtles/" + turtleTexture(variant, textureVariant);
            case BUNNY -> "textures/entities/mount/bunnies/" + COLORS[variant] + ".png";
            // Only the body wood is used here; the spot wood comes from overlayTexturePath.
            case GECKO -> "textures/entities/mount/gecko/body_" + WOODS[variant / WOODS.length] + ".png";
        };
    }

    public String overlayTexturePath(int variant) {
        // Families other than GECKO have no overlay and get an empty string.
        if(this != GECKO) return "";
        // Reduces by variants (36), then the remainder mod 6 matches the spot wood in variantName:
        // variant 8 gives 2, birch.
        int spotWood = Math.floorMod(variant, this.variants) % WOODS.length;
        return "textures/entities/mount/gecko/spots_" + WOODS[spotWood] + ".png";
    }

    public int textureCount(int variant) {
        variant = Math.floorMod(variant, this.entityVariantCount());
        if(this.isSpecial(variant)) return this == TURTLE ? 1 : 2;
        return switch(this) {
            // Each count must match the numbered files in horseTexture: 4 for dirt and 2 for
            // gravel, grass and carrot.
            case HORSE, PEGASUS -> new int[]{4, 1, 2, 1, 2, 1, 1, 2, 1, 1}[variant];
            // Matches turtleTexture: cobble, melon and pumpkin have 2 files and sandstone has 3.
            case TURTLE -> new int[]{2, 1, 1, 2, 3, 1, 2, 1, 1}[variant];
            case BUNNY, GECKO -> 1;
        };
    }

    private static String horseTexture(int variant, int textureVariant) {
        // Expects a regular variant that is already reduced; default covers cake at index 9.
        return switch(variant) {
            // textureVariant wraps by this variant's file count, so any int picks dirt1 to dirt4.
            case 0 -> "dirt" + (Math.floorMod(textureVariant, 4) + 1) + ".png";
            case 1 -> "sand.png";
            case 2 -> "gravel" + (Math.floorMod(textureVariant, 2) + 1) + ".png";
            case 3 -> "snow.png";
            case 4 -> "grass" + (Math.floorMod(textureVariant, 2) + 1) + ".png";
            case 5 -> "lapis.png";
            case 6 -> "clay.png";
            case 7 -> "carrot" + (Math.floorMod(textureVariant, 2) + 1) + ".png";
            case 8 -> "soulsand.png";
            default -> "cake.png";
        };
    }

    private static String turtleTexture(int variant, int textureVariant) {
        return switch(variant) {
            case 0 -> "cobble" + (Math.floorMod(textureVariant, 2) + 1) + ".png";
            case 1 -> "mossy.png";
            case 2 -> "netherrack.png";
            case 3 -> "melon" + (Math.floorMod(textureVariant, 2) + 1) + ".png";
            case 4 -> "sandstone" + (Math.floorMod(textureVariant, 3) + 1) + ".png";
            case 5 -> "endstone.png";
            case 6 -> "pumpkin" + (Math.floorMod(textureVariant, 2) + 1) + ".png";
            case 7 -> "lapis.png";
            default -> "cake.png";
        };
    }

    public double maxHealth(int variant) {
        return ModConfig.mountHealth(this, variant);
    }

    public double speed(int variant) {
        // The configured multiplier scales a base of 0.30, so a multiplier of 1.5 gives 0.45.
        return ModConfig.mountMovementMultiplier(this, variant) * 0.30D;
    }

    public boolean amphibious(int variant) {
        variant = Math.floorMod(variant, this.entityVariantCount());
        // Every turtle is amphibious; horses and pegasi are only for lapis, clay and carrot.
        return this == TURTLE || ((this == HORSE || this == PEGASUS) && (variant == 5 || variant == 6 || variant == 7));
    }

    public boolean fireproof(int variant) {
        variant = Math.floorMod(variant, this.entityVariantCount());
        // Both special variants are fireproof, plus the netherrack turtle.
        return this.isSpecial(variant) || (this == TURTLE && variant == 2);
    }

    public static MountFamily byId(String id) {
        // Null or an unknown id falls back to HORSE, and matching ignores case because the id is
        // uppercased before valueOf.
        if(id != null) {
            try {
                return valueOf(id.toUpperCase(Locale.ROOT));
            } catch(IllegalArgumentException ignored) {
            }
        }
        return HORSE;
    }
}
