/*
 * Runs each model preview program with a temporary PNG path and checks that the picture holds more
 * than 16 distinct colours, a sign that models were drawn and the image is not flat. The harbor
 * verifier writes no picture here and passes as long as it throws nothing.
 */
package de.obdazo.mods.claysoldiers.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.client.model.BuildingModelPreview;
import de.obdazo.mods.claysoldiers.client.model.FleetModelPreview;
import de.obdazo.mods.claysoldiers.client.model.HarborModelVerifier;
import de.obdazo.mods.claysoldiers.client.model.LivingWorldModelPreview;
import de.obdazo.mods.claysoldiers.client.model.VillageModelPreview;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelPreviewTest {
    @TempDir
    Path dir;

    /**
     * Lets the static main of each program be passed as a method reference.
     */
    private interface Program {
        void main(String[] args) throws Exception;
    }

    /** Runs the program on a fresh path and returns how many colours its picture holds. */
    private int colours(Program program, String name) throws Exception {
        File file = dir.resolve(name + ".png").toFile();
        program.main(new String[] { file.getPath() });
        BufferedImage image = ImageIO.read(file);
        Set<Integer> colours = new HashSet<>();
        // Only every second pixel on both axes is read, which is a quarter of the image.
        for (int y = 0; y < image.getHeight(); y += 2) {
            for (int x = 0; x < image.getWidth(); x += 2) colours.add(image.getRGB(x, y));
        }
        return colours.size();
    }

    @Test
    void everyPreviewProgramWritesAPictureOfItsModels() throws Exception {
        assertTrue(colours(BuildingModelPreview::main, "buildings") > 16);
        assertTrue(colours(FleetModelPreview::main, "fleet") > 16);
        assertTrue(colours(LivingWorldModelPreview::main, "living") > 16);
        assertTrue(colours(VillageModelPreview::main, "village") > 16);
        HarborModelVerifier.main(new String[0]);
    }
}
