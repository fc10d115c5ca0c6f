package de.obdazo.mods.claysoldiers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void modLoadRegistersEverythingAndTheServerTicks() {
        Launcher.Game game = Launcher.start(true);
        game.tick(20);
        assertEquals(ModItems.DOLL_SOLDIER.get(), BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("claysoldiers", "doll_soldier")));
        assertNotNull(BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("claysoldiers", "village_core")));
        // every living entity type of the mod got its attributes
        for (var type : BuiltInRegistries.ENTITY_TYPE) {
            if (BuiltInRegistries.ENTITY_TYPE.m_7981_(type).m_135827_().equals("claysoldiers") && type.m_20615_(game.overworld) instanceof LivingEntity) {
                assertNotNull(DefaultAttributes.get(type), "attributes of " + type);
            }
        }
        assertNotNull(ModEntities.CLAY_SOLDIER.get());
        assertTrue(DispenserBlock.behavior(ModItems.DOLL_SOLDIER.get()) != null);
        assertEquals(5, Launcher.gameTests().size() - 14);
    }
}
