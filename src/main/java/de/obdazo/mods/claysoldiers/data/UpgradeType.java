/*
 * Catalogues each soldier upgrade with a lookup id, a category, a uses count and an item-stack
 * predicate. find maps a stack to the upgrade it represents by testing each predicate in
 * declaration order, and byId maps stored text back to a constant. nameKey and textKey build
 * lexicon translation keys from the id. Most predicates match one or a few specific items or a
 * tag. FOOD, GOGGLES, SKULL, CONCRETEPOWDER and BUTTON delegate to private helpers, which test the
 * item or the block class behind a block item.
 */
package de.obdazo.mods.claysoldiers.data;

import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.ConcretePowderBlock;
import net.minecraft.world.level.block.GlassBlock;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;

public enum UpgradeType {
    /**
     * Constructor order is id, category, uses, matcher. uses() returns the count as given, and
     * many entries pass -1.
     */
    STICK("stick", UpgradeCategory.MAIN_HAND, 20, stack -> stack.m_150930_(Items.f_42398_)),
    ARROW("arrow", UpgradeCategory.MAIN_HAND, -1, stack -> stack.m_150930_(Items.f_42412_)),
    BONE("bone", UpgradeCategory.MAIN_HAND, 30, stack -> stack.m_150930_(Items.f_42500_)),
    BLAZEROD("blazerod", UpgradeCategory.MAIN_HAND, 20, stack -> stack.m_150930_(Items.f_42585_)),
    SHEARBLADE("shearblade", UpgradeCategory.MAIN_HAND, 25, stack -> stack.m_150930_(ModItems.SHEAR_BLADE.get())),
    GRAVEL("gravel", UpgradeCategory.OFF_HAND, 15, stack -> stack.m_150930_(Items.f_41832_)),
    SNOW("snow", UpgradeCategory.OFF_HAND, 10, stack -> stack.m_150930_(Items.f_42452_) || stack.m_150930_(Items.f_41979_) || stack.m_150930_(Items.f_41981_)),
    FIRECHARGE("firecharge", UpgradeCategory.OFF_HAND, 15, stack -> stack.m_150930_(Items.f_42613_)),
    EMERALD("emerald", UpgradeCategory.OFF_HAND, 5, stack -> stack.m_150930_(Items.f_42616_) || stack.m_150930_(Items.f_42110_)),
    SPECKLEDMELON("speckledmelon", UpgradeCategory.MAIN_HAND, 25, stack -> stack.m_150930_(Items.f_42546_)),
    QUARTZ("quartz", UpgradeCategory.OFF_HAND, 4, stack -> stack.m_150930_(Items.f_42692_)),
    BOWL("bowl", UpgradeCategory.OFF_HAND, 20, stack -> stack.m_150930_(Items.f_42399_)),
    WHEAT("wheat", UpgradeCategory.BEHAVIOR, -1, stack -> stack.m_150930_(Items.f_42405_)),
    NETHERWART("netherwart", UpgradeCategory.BEHAVIOR, -1, stack -> stack.m_150930_(Items.f_42588_)),
    FERMENTEDSPIDEREYE("fermentedspidereye", UpgradeCategory.BEHAVIOR, -1, stack -> stack.m_150930_(Items.f_42592_)),
    ROTTENFLESH("rottenflesh", UpgradeCategory.BEHAVIOR, -1, stack -> stack.m_150930_(Items.f_42583_)),
    SPONGE("sponge", UpgradeCategory.BEHAVIOR, -1, stack -> stack.m_150930_(Items.f_41902_) || stack.m_150930_(Items.f_41903_)),
    FLINT("flint", UpgradeCategory.ENHANCEMENT, -1, stack -> stack.m_150930_(Items.f_42484_)),
    IRONBLOCK("ironblock", UpgradeCategory.ENHANCEMENT, -1, stack -> stack.m_150930_(Items.f_41913_)),
    PRISMSHARD("prismshard", UpgradeCategory.ENHANCEMENT, -1, stack -> stack.m_150930_(Items.f_42695_)),
    /**
     * WOOL matches by item tag rather than by a specific item, so any item in that tag counts.
     */
    WOOL("wool", UpgradeCategory.ENHANCEMENT, -1, stack -> stack.m_204117_(ItemTags.f_13167_)),
    SUGARCANE("sugarcane", UpgradeCategory.ENHANCEMENT, -1, stack -> stack.m_150930_(Items.f_41909_)),
    COAL("coal", UpgradeCategory.ENHANCEMENT, -1, stack -> stack.m_150930_(Items.f_42413_) || stack.m_150930_(Items.f_42414_)),
    GOLDINGOT("goldingot", UpgradeCategory.ENHANCEMENT, -1, stack -> stack.m_150930_(Items.f_42417_)),
    EGG("egg", UpgradeCategory.MISC, -1, stack -> stack.m_150930_(Items.f_42521_)),
    GLOWSTONE("glowstone", UpgradeCategory.MISC, -1, stack -> stack.m_150930_(Items.f_42525_) || stack.m_150930_(Items.f_42054_)),
    FEATHER("feather", UpgradeCategory.MISC, -1, stack -> stack.m_150930_(Items.f_42402_)),
    FOOD("food", UpgradeCategory.MISC, 4, UpgradeType::isGenericFood),
    GOGGLES("goggles", UpgradeCategory.MISC, -1, UpgradeType::isGlass),
    LEATHER("leather", UpgradeCategory.MISC, 20, stack -> stack.m_150930_(Items.f_42454_)),
    RABBITHIDE("rabbithide", UpgradeCategory.MISC, 20, stack -> stack.m_150930_(Items.f_42649_)),
    SUGAR("sugar", UpgradeCategory.MISC, -1, stack -> stack.m_150930_(Items.f_42501_)),
    MAGMACREAM("magmacream", UpgradeCategory.MISC, -1, stack -> stack.m_150930_(Items.f_42542_)),
    GOLDNUGGET("goldnugget", UpgradeCategory.MISC, -1, stack -> stack.m_150930_(Items.f_42587_)),
    /**
     * The id here, redshroom, differs from the constant name, so byId accepts both "redshroom"
     * (via the id) and "redmushroom" (via valueOf). The same holds for BROWNMUSHROOM and
     * brownshroom.
     */
    REDMUSHROOM("redshroom", UpgradeCategory.MISC, 1, stack -> stack.m_150930_(Items.f_41953_)),
    GUNPOWDER("gunpowder", UpgradeCategory.MISC, -1, stack -> stack.m_150930_(Items.f_42403_)),
    FIREWORKSTAR("fireworkstar", UpgradeCategory.MISC, -1, stack -> stack.m_150930_(Items.f_42689_)),
    BROWNMUSHROOM("brownshroom", UpgradeCategory.MISC, 2, stack -> stack.m_150930_(Items.f_41952_)),
    SKULL("skull", UpgradeCategory.MISC, -1, UpgradeType::isSkull),
    PAPER("paper", UpgradeCategory.MISC, -1, stack -> stack.m_150930_(Items.f_42516_) || stack.m_150930_(Items.f_42517_)),
    CONCRETEPOWDER("concretepowder", UpgradeCategory.MISC, -1, UpgradeType::isConcretePowder),
    BUTTON("button", UpgradeCategory.MISC, -1, UpgradeType::isButton),
    CLAY("clay", UpgradeCategory.MISC, 4, stack -> stack.m_150930_(Items.f_42461_)),
    GHASTTEAR("ghasttear", UpgradeCategory.MISC, 2, stack -> stack.m_150930_(Items.f_42586_)),
    REDSTONE("redstone", UpgradeCategory.MISC, 4, stack -> stack.m_150930_(Items.f_42451_) || stack.m_150930_(Items.f_42153_)),
    SLIMEBALL("slimeball", UpgradeCategory.MISC, 5, stack -> stack.m_150930_(Items.f_42518_) || stack.m_150930_(Items.f_42204_)),
    DIAMOND("diamond", UpgradeCategory.MISC, -1, stack -> stack.m_150930_(Items.f_42415_)),
    DIAMONDBLOCK("diamondblock", UpgradeCategory.MISC, -1, stack -> stack.m_150930_(Items.f_41959_)),
    ENDERPEARL("enderpearl", UpgradeCategory.MISC, -1, stack -> stack.m_150930_(Items.f_42584_)),
    WHEATSEEDS("wheatseeds", UpgradeCategory.MISC, -1, stack -> stack.m_150930_(Items.f_42404_)),
    BLAZEPOWDER("blazepowder", UpgradeCategory.MISC, 1, stack -> stack.m_150930_(Items.f_42593_)),
    LILYPAD("lilypad", UpgradeCategory.MISC, -1, stack -> stack.m_150930_(Items.f_42094_)),
    RABBITFOOT("rabbitfoot", UpgradeCategory.MISC, -1, stack -> stack.m_150930_(Items.f_42648_)),
    PRISMCRYSTAL("prismcrystal", UpgradeCategory.MISC, -1, stack -> stack.m_150930_(Items.f_42696_)),
    FIREWORKROCKET("fireworkrocket", UpgradeCategory.MISC, 1, stack -> stack.m_150930_(Items.f_42688_)),
    /**
     * The CORE entries are the last five constants, so find tests them after every other matcher.
     */
    IRONINGOT("ironingot", UpgradeCategory.CORE, -1, stack -> stack.m_150930_(Items.f_42416_)),
    BRICK("brick", UpgradeCategory.CORE, -1, stack -> stack.m_150930_(Items.f_42460_)),
    STRING("string", UpgradeCategory.CORE, 1, stack -> stack.m_150930_(Items.f_42401_)),
    CACTUS("cactus", UpgradeCategory.CORE, -1, stack -> stack.m_150930_(Items.f_41982_)),
    NETHERBRICK("netherbrick", UpgradeCategory.CORE, -1, stack -> stack.m_150930_(Items.f_42691_));

    /**
     * This is the lowercase key used by byId and in both translation keys, and it is not always
     * equal to the lowercased constant name.
     */
    private final String id;
    private final UpgradeCategory category;
    private final int uses;
    /**
     * Only find tests this matcher, and the first constant whose matcher accepts a stack claims
     * it.
     */
    private final Predicate<ItemStack> matcher;

    UpgradeType(String id, UpgradeCategory category, int uses, Predicate<ItemStack> matcher) {
        this.id = id;
        this.category = category;
        this.uses = uses;
        this.matcher = matcher;
    }

    public String id() {
        return this.id;
    }

    public UpgradeCategory category() {
        return this.category;
    }

    public int uses() {
        return this.uses;
    }

    public String nameKey() {
        // For example, REDMUSHROOM gives sanlib.lexicon.claysoldiers.upgrades.redshroom.name, and
        // textKey gives the same key ending in .text.
        return "sanlib.lexicon.claysoldiers.upgrades." + this.id + ".name";
    }

    public String textKey() {
        return "sanlib.lexicon.claysoldiers.upgrades." + this.id + ".text";
    }

    /**
     * A stack for which m_41619_ holds returns null at once. Otherwise each constant is tested in
     * declaration order and the first match wins, so when two matchers accept one stack the
     * earlier constant is returned. A stack that no matcher accepts also gives null, so callers
     * must handle null.
     */
    public static UpgradeType find(ItemStack stack) {
        if( stack.m_41619_() ) {
            return null;
        }
        for( UpgradeType value : values() ) {
            if( value.matcher.test(stack) ) {
                return value;
            }
        }
        return null;
    }

    /**
     * Unlike the other byName and byId lookups in these files, this has no default constant. Null
     * yields null, and so does any text that matches neither an id ignoring case nor an uppercased
     * constant name.
     */
    public static UpgradeType byId(String id) {
        if( id == null ) {
            return null;
        }
        for( UpgradeType value : values() ) {
            if( value.id.equalsIgnoreCase(id) ) {
                return value;
            }
        }
        try {
            return valueOf(id.toUpperCase(Locale.ROOT));
        } catch( IllegalArgumentException ignored ) {
            return null;
        }
    }

    /**
     * Accepts an item when m_41472_ holds for it, minus five excluded items. Two of those are the
     * items the SPECKLEDMELON and ROTTENFLESH matchers test, and both constants are declared
     * before FOOD, so find resolves them first anyway.
     */
    private static boolean isGenericFood(ItemStack stack) {
        Item item = stack.m_41720_();
        return item.m_41472_() && !stack.m_150930_(Items.f_42546_) && !stack.m_150930_(Items.f_42583_) && !stack.m_150930_(Items.f_42591_) && !stack.m_150930_(Items.f_42436_) && !stack.m_150930_(Items.f_42437_);
    }

    /**
     * Returns true for one specific item, or for a block item whose block is a GlassBlock, a
     * StainedGlassPaneBlock or one specific block. Any other item, block item or not, fails.
     */
    private static boolean isGlass(ItemStack stack) {
        if( stack.m_150930_(Items.f_42590_) ) {
            return true;
        }
        return stack.m_41720_() instanceof BlockItem blockItem && (blockItem.m_40614_() instanceof GlassBlock || blockItem.m_40614_() instanceof StainedGlassPaneBlock || blockItem.m_40614_() == Blocks.f_50185_);
    }

    /**
     * The class check also admits subclasses, so any block whose type extends ConcretePowderBlock
     * matches, while a non-block item fails the instanceof and returns false. isButton and isSkull
     * follow the same pattern with ButtonBlock and SkullBlock.
     */
    private static boolean isConcretePowder(ItemStack stack) {
        return stack.m_41720_() instanceof BlockItem blockItem && blockItem.m_40614_() instanceof ConcretePowderBlock;
    }

    private static boolean isButton(ItemStack stack) {
        return stack.m_41720_() instanceof BlockItem blockItem && blockItem.m_40614_() instanceof ButtonBlock;
    }

    private static boolean isSkull(ItemStack stack) {
        return stack.m_41720_() instanceof BlockItem blockItem && blockItem.m_40614_() instanceof SkullBlock;
    }
}
