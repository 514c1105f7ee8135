/*
 * Plays launcher sessions in child JVMs and inspects the map folders and screenshots they leave
 * behind. One test charts terrain, corrupts a stored tile, restarts and switches resource packs.
 * Another checks that server, realm and dimension identities get separate storage, and a third
 * turns on cave mapping underground. Storage paths are derived through MapWorldIdentity and
 * TerrainTileStore, so the assertions look wherever those classes place files.
 */
package com.sytaza.cartographer.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytaza.cartographer.GameSession;
import com.sytaza.cartographer.client.map.cache.MapWorldIdentity;
import com.sytaza.cartographer.client.map.cache.TerrainTileKey;
import com.sytaza.cartographer.client.map.cache.TerrainTileStore;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Terrain charting and cave mapping through the launcher. */
class TerrainChartingJobTest {
    private static final String OVERWORLD = "minecraft:overworld";
    /** The stand-in game's world seed, part of a singleplayer map's identity. */
    private static final long SEED = 1_234_567L;

    @Test
    void walkedTerrainIsShownAfterRestartRechartedWhenCorruptAndResetByAPackChange(@TempDir Path game)
            throws IOException, InterruptedException {
        // North-up at 8 blocks a pixel, so the land around X 400 shows east of the player at spawn.
        writeConfig(game, "{\"version\":4,\"orientation\":\"NORTH_UP\",\"zoomLevel\":8.0}");
        // The player spends 100 ticks at X 400 and 200 back at spawn, so both areas get charted in
        // this session.
        GameSession.play(game, "move 400 90 0\ntick 100\nmove 0 69 0\ntick 200\nquit\n");

        // The singleplayer identity combines the save folder, the seed and the dimension id.
        Path overworld = MapWorldIdentity.singleplayer(game.resolve("saves/New World"), SEED, OVERWORLD)
                .resolveStorageDirectory(maps(game));
        TerrainTileStore store = new TerrainTileStore(overworld);
        TerrainTileKey spawn = TerrainTileKey.fromBlock(0, 0);
        // Fixed path of the spawn tile's style marker, whose text is compared again after the
        // second session.
        Path spawnMarker = overworld.resolve("style-v1/tiles/r.0.0/t.0.0.cfp");
        assertTrue(Files.isRegularFile(store.tileFile(TerrainTileKey.fromBlock(400, 0))));
        assertTrue(Files.isRegularFile(spawnMarker));
        // Level-of-detail tiles go under lod-v1 and are searched at any depth.
        assertTrue(hasFiles(overworld.resolve("lod-v1"), ".ctile"));
        String markerBefore = Files.readString(spawnMarker);
        // Overwriting the spawn tile with text makes it unreadable for the next session.
        Files.writeString(store.tileFile(spawn), "not a tile");

        Path restarted = game.resolve("restarted.png");
        Path repacked = game.resolve("repacked.png");
        // The player stays at spawn: the land around X 400 can only come from the tiles on disk.
        GameSession.play(game, "tick 100\nscreenshot " + restarted + "\npacks vanilla programmer_art\ntick 100\nscreenshot "
                + repacked + "\nquit\n");

        // Before the pack change, the land around X 400 is drawn from disk.
        assertNotEquals(0, chartedPixelsAroundX400(restarted));
        // After switching to the vanilla and programmer_art packs nothing is drawn there: the
        // charted terrain is reset rather than shown in the old style.
        assertEquals(0, chartedPixelsAroundX400(repacked));
        // The changed marker text shows that the spawn tile was written again under the new style.
        assertNotEquals(markerBefore, Files.readString(spawnMarker));
        try (Stream<Path> region = Files.list(store.tileFile(spawn).getParent())) {
            // The unreadable tile was set aside in its region folder under a corrupt- name, not
            // deleted.
            assertTrue(region.anyMatch(file -> file.getFileName().toString().startsWith("t.0.0.ctile.corrupt-")));
        }
        // The spawn tile loads again with explored cells, so it was charted anew.
        assertTrue(store.load(spawn).orElseThrow().exploredCellCount() > 0);
    }

    @Test
    void serverRealmAndEachDimensionAreChartedApart(@TempDir Path game)
            throws IOException, InterruptedException {
        // --server and --realm reach the launcher as GameSession options after the game directory.
        GameSession.play(game, "dimension minecraft:the_nether\ntick 60\nquit\n", "--server", "play.example.net");
        GameSession.play(game, "tick 60\nquit\n", "--realm", "play.example.net");

        assertTrue(hasFiles(MapWorldIdentity.multiplayer("play.example.net", "minecraft:the_nether")
                .resolveStorageDirectory(maps(game)), ".ctile"));
        // The server overworld was never entered, so its folder does not exist at all.
        assertFalse(Files.exists(MapWorldIdentity.multiplayer("play.example.net", OVERWORLD)
                .resolveStorageDirectory(maps(game))));
        assertTrue(hasFiles(MapWorldIdentity.realm("play.example.net", OVERWORLD)
                .resolveStorageDirectory(maps(game)), ".ctile"));
        try (Stream<Path> worlds = Files.list(maps(game).resolve("worlds-v1"))) {
            // Two sessions leave two entries in worlds-v1, so the server and the realm with the
            // same host do not share one.
            assertEquals(2, worlds.count());
        }
    }

    @Test
    void caveMappingChartsAndShowsTheCaveBandAroundAnUndergroundPlayer(@TempDir Path game)
            throws IOException, InterruptedException {
        // Cave mapping is switched on through the fairPlay member.
        writeConfig(game, "{\"version\":4,\"fairPlay\":{\"caveMappingEnabled\":true}}");
        Path shot = game.resolve("cave.png");
        // A cave under snowy plains, its floor at Y 11.
        String output = GameSession.play(game, "move -56 12 -56\ntick 150\nscreenshot " + shot + "\nquit\n");

        // The printed screen reports the cave band from Y 0 to 15, which contains the floor at Y
        // 11.
        assertTrue(output.contains("CAVE Y 0..15"), output);
        Path overworld = MapWorldIdentity.singleplayer(game.resolve("saves/New World"), SEED, OVERWORLD)
                .resolveStorageDirectory(maps(game));
        // Cave tiles sit in their own tree, in band folder b.0.
        assertTrue(hasFiles(overworld.resolve("caves-v1/b.0/tiles-v1"), ".ctile"));
        // Around the player the minimap shows cave floor, tinted blue, not the grey snow above it.
        BufferedImage image = ImageIO.read(shot.toFile());
        boolean caveFloorShown = false;
        // One matching pixel in the 31 by 31 box is enough, because the flag is or-ed.
        for (int y = 40; y <= 70; y++) {
            for (int x = 538; x <= 568; x++) {
                int argb = image.getRGB(x, y);
                int red = (argb >> 16) & 0xFF;
                int green = (argb >> 8) & 0xFF;
                int blue = argb & 0xFF;
                // Blue-tinted means blue is at least 0x40 and the channels are strictly ordered
                // blue, green, red; grey snow has near-equal channels and fails.
                caveFloorShown |= blue >= 0x40 && blue > green && green > red;
            }
        }
        assertTrue(caveFloorShown);
    }

    private static void writeConfig(Path game, String json) throws IOException {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/307-studios-cartographer.json"), json);
    }

    private static Path maps(Path game) {
        return game.resolve("307-studios-cartographer/maps");
    }

    private static boolean hasFiles(Path directory, String suffix) throws IOException {
        // A missing directory gives false rather than the exception Files.walk would throw.
        if (!Files.isDirectory(directory)) return false;
        try (Stream<Path> files = Files.walk(directory)) {
            return files.anyMatch(file -> file.toString().endsWith(suffix));
        }
    }

    /** Minimap pixels of a 5 by 5 box around X 400, Z 0 that show land; unexplored ones are near black. */
    private static int chartedPixelsAroundX400(Path screenshot) throws IOException {
        BufferedImage image = ImageIO.read(screenshot.toFile());
        int charted = 0;
        // The box spans x 574 to 578 and y 53 to 57, 25 pixels, so the count runs from 0 to 25.
        for (int y = 53; y <= 57; y++) {
            for (int x = 574; x <= 578; x++) {
                int argb = image.getRGB(x, y);
                // A pixel counts as charted when its brightest channel reaches 0x40.
                int brightest = Math.max(argb & 0xFF, Math.max((argb >> 8) & 0xFF, (argb >> 16) & 0xFF));
                if (brightest >= 0x40) charted++;
            }
        }
        return charted;
    }
}
