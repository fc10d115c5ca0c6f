/*
 * Renders every entity type and item registered under the claysoldiers namespace into a counter
 * that acts as both buffer source and vertex consumer. It checks that each model is drawn, and
 * that item models stay within size. It also checks the dolls' item model properties and tint
 * colours. One game, started once for the class, serves all the tests.
 */
package de.obdazo.mods.claysoldiers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.obdazo.mods.claysoldiers.data.MountFamily;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.item.MountDollItem;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.item.ItemPropertyFunction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RendererTest {
    private static Launcher.Game game;

    @BeforeAll
    static void start() {
        game = Launcher.start(true);
    }

    /** Counts the vertices a renderer emits and the largest coordinate among them. */
    static final class Counter implements VertexConsumer, MultiBufferSource {
        /**
         * Counts finished vertices, not vertex positions.
         */
        int vertices;
        double extent;

        /**
         * Every render type gets this same consumer, so all layers add to one count.
         */
        @Override public VertexConsumer m_6299_(net.minecraft.client.renderer.RenderType type) { return this; }
        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            // Keeps the largest absolute coordinate on any axis; a value of at most 1.0 means
            // every vertex lies within one unit of the origin on each axis.
            extent = Math.max(extent, Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z))));
            return this;
        }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
        /**
         * A vertex counts only once it is ended.
         */
        @Override public void m_5752_() { vertices++; }
        @Override public void m_7404_(int r, int g, int b, int a) { }
        @Override public void m_141991_() { }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    void everyEntityTypeHasARendererThatDrawsItsModel() {
        int types = 0;
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // Types from other namespaces, vanilla included, are skipped.
            if (!BuiltInRegistries.ENTITY_TYPE.m_7981_(type).m_135827_().equals("claysoldiers")) continue;
            types++;
            EntityRenderer renderer = game.minecraft.getEntityRenderer(type);
            assertNotNull(renderer, "renderer of " + type);
            // Thrown-item renderers are only checked to exist; what they draw is not counted.
            if (renderer instanceof ThrownItemRenderer) continue;
            Entity entity = type.m_20615_(game.overworld);
            Counter counter = new Counter();
            // Yaw 0, partial tick 0 and packed light 0xF000F0, which is full brightness.
            renderer.m_7392_(entity, 0.0F, 0.0F, new PoseStack(), counter, 0xF000F0);
            assertTrue(counter.vertices > 0, "nothing drawn for " + type);
            assertNotNull(renderer.m_5478_(entity), "texture of " + type);
        }
        // Fails if 50 or fewer types matched, so a namespace mismatch cannot pass unnoticed.
        assertTrue(types > 50, "entity types: " + types);
    }

    @Test
    void kitItemsDrawTheirModelInsideTheItemBox() {
        int kits = 0;
        for (Item item : BuiltInRegistries.f_257033_) {
            if (!BuiltInRegistries.f_257033_.m_7981_(item).m_135827_().equals("claysoldiers")) continue;
            Counter counter = new Counter();
            // Renders the stack in the FIXED display context at full brightness into the counter.
            game.minecraft.m_91291_().m_269128_(new ItemStack(item), ItemDisplayContext.FIXED, 0xF000F0, 0, new PoseStack(), counter, game.overworld, 0);
            String name = item.getClass().getSimpleName();
            // Kits and the trade vehicle item are picked by class name and must draw a model
            // within one unit of the origin; every other mod item must emit no vertices into this
            // counter.
            if (name.endsWith("KitItem") || name.equals("TradeVehicleItem")) {
                kits++;
                assertTrue(counter.vertices > 0, "nothing drawn for " + item);
                assertTrue(counter.extent <= 1.0, item + " reaches " + counter.extent);
            } else {
                assertEquals(0, counter.vertices, "flat item " + item);
            }
        }
        assertTrue(kits > 30, "kits: " + kits);
    }

    @Test
    void itemModelPropertiesAndColoursFollowTheTeamAndTheVariant() {
        Minecraft mc = game.minecraft;
        ItemPropertyFunction team = ItemProperties.getProperty(ModItems.DOLL_SOLDIER.get(), new ResourceLocation("claysoldiers", "team_model"));
        // team_model is 1 for REDGLASS, 2 for MELON and 0 for BLUE; the level and entity arguments
        // are null.
        assertEquals(1.0F, team.call(SoldierDollItem.create(TeamType.REDGLASS, 1), null, null, 0));
        assertEquals(2.0F, team.call(SoldierDollItem.create(TeamType.MELON, 1), null, null, 0));
        assertEquals(0.0F, team.call(SoldierDollItem.create(TeamType.BLUE, 1), null, null, 0));
        ItemStack doll = SoldierDollItem.create(TeamType.BLUE, 1);
        // Tint layer 0 takes the team colour, and layer 1 stays white.
        assertEquals(TeamType.BLUE.color(), mc.getItemColor(doll, 0));
        assertEquals(0xFFFFFF, mc.getItemColor(doll, 1));
        // a gecko variant picks its body from variant / 6 and its spots from variant % 6
        ItemStack gecko = MountDollItem.create(MountFamily.GECKO, 14, 1);
        ItemStack other = MountDollItem.create(MountFamily.GECKO, 2 * 6 + 5, 1);
        assertEquals(mc.getItemColor(gecko, 0), mc.getItemColor(other, 0));
        assertTrue(mc.getItemColor(gecko, 1) != mc.getItemColor(other, 1));
    }
}
