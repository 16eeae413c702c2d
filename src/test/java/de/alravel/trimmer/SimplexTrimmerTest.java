/*
 * Starts a Server in a fresh temp folder with the plugin enabled, then drives it with console
 * lines (joins, commands, inventory clicks, chat). Each test checks the server log, Alex's open
 * inventory and files on disk. Each start() builds a new Server, which rebinds the static Bukkit
 * server, so SimplexTrimmer.getInstance() and message() read the newest plugin. Main-thread tasks
 * run only when the test ticks the server, and await() ticks while it polls the log for results
 * that arrive asynchronously.
 */
package de.alravel.trimmer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimplexTrimmerTest {

    /**
     * A new folder for each test, used as the server folder, so plugins/ and any world folders are
     * created under it.
     */
    @TempDir
    File dir;
    /**
     * Replaced by each start(); the Server constructor also sets the static Bukkit server.
     */
    private Server server;

    @Test
    void startRefusesOthersAndDownloadsTheTool() throws Exception {
        start();
        assertTrue(new File(dir, "plugins/SimplexTrimmer/config.yml").exists());
        assertTrue(new File(dir, "plugins/bStats/config.yml").exists(), "metrics: true starts bStats");
        // A bare command comes from the console. Steve joins without op, and this server grants
        // permissions only to ops, so only Alex gets past both checks.
        console("trimworld", "join Steve", "Steve /trimworld", "join Alex op", "Alex /trimworld");
        assertTrue(server.log.containsAll(List.of("[Console] §cOnly players can use this command.", "[Steve] §cYou don't have permission to do that.")));
        // With no tool file in the folder yet, the command opens the download prompt. Slot 15
        // closes it, and slot 11, below, starts a download.
        assertEquals("§8Download Tool?", open().title);
        console("Alex click 15");
        assertNull(open());

        // Port 0 lets the system pick a free loopback port, which is read back to build the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/mcaselector.jar", exchange -> {
            // Length 0 sends a chunked body. With a query string the handler throws before close,
            // so the response never finishes and the download must count as failed.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("tool".getBytes());
            if (exchange.getRequestURI().getQuery() != null) throw new RuntimeException("cut midway");
            exchange.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort();
        SimplexTrimmer plugin = SimplexTrimmer.getInstance();
        // Changed in memory only; each download below uses the URL set just before it.
        plugin.getConfig().set("tool-url", url + "/mcaselector.jar?cut");
        console("Alex /trimworld", "Alex click 11");
        await(message("download-fail"));
        // The unfinished download leaves no tool file behind, and the prompt is closed.
        assertFalse(plugin.getToolFile().exists());
        assertNull(open());
        plugin.getConfig().set("tool-url", url + "/mcaselector.jar");
        console("Alex /trimworld", "Alex click 11");
        // openInventory logs "opened" plus the inventory text, which starts with the title, so
        // this waits for the main menu.
        await("opened §8Simplex Trimmer Menu");
        http.stop(0);
        assertEquals("tool", Files.readString(plugin.getToolFile().toPath()));
    }

    @Test
    void menuListsWorldsAndSetsTheThreshold() throws Exception {
        // world has a region folder, end has only DIM1, and logs has neither. With no level.dat
        // the server knows no worlds, yet the menu lists world and end but not logs.
        for (String folder : List.of("world/region", "end/DIM1", "logs")) new File(dir, folder).mkdirs();
        startWithTool("Alex /trimworld");
        String menu = open().toString();
        assertTrue(menu.contains(" §bworld [") && menu.contains(" §bend [") && !menu.contains("logs"));
        // Slot 53 is a redstone block while nothing is selected and turns to an emerald block once
        // slot 10 is selected.
        assertEquals(Material.REDSTONE_BLOCK, open().getItem(53).getType());
        console("Alex click 10");
        assertTrue(open().getItem(10).toString().endsWith("§a§lSELECTED] (glowing)"));
        assertEquals(Material.EMERALD_BLOCK, open().getItem(53).getType());
        console("Alex click 10");
        assertTrue(open().getItem(10).toString().endsWith("§c§lNOT SELECTED]"));

        // After slot 48 is clicked it is active and slot 46 is not.
        console("Alex click 48");
        assertTrue(open().getItem(48).toString().contains("ACTIVE"));
        assertFalse(open().getItem(46).toString().contains("ACTIVE"));

        // Slot 50 closes the menu and asks for a number in chat. The text abc is rejected, and the
        // next line, 2400, is still taken as the answer.
        console("Alex click 50", "Alex chat abc");
        assertTrue(server.log.containsAll(List.of("[Alex] " + message("expert-prompt"), "[Alex] " + message("invalid-number"))));
        assertNull(open());
        console("Alex chat 2400");
        // Runs one queued main-thread task, waiting up to a second, before the reopened menu is
        // checked.
        server.tick(1000);
        assertTrue(open().getItem(50).toString().contains("§aCurrent: 2400"));
    }

    @Test
    void confirmedRunDeletesIdleChunksAndReportsOnceAfterTheRestart() throws Exception {
        // One region with two chunks: InhabitedTime 100 at index 0 and 50000 at index 1. level.dat
        // makes world a server world, so it is saved before the restart.
        Path region = dir.toPath().resolve("world/region/r.0.0.mca");
        Files.createDirectories(region.getParent());
        Files.createFile(dir.toPath().resolve("world/level.dat"));
        writeRegion(region, 100, 50000);
        long before = Files.size(region);
        // After the start click, maybe gets a reminder and cancel aborts. Then hi, with no prompt
        // left, is broadcast as normal chat.
        startWithTool("Alex /trimworld", "Alex click 10", "Alex click 53", "Alex chat maybe", "Alex chat cancel", "Alex chat hi");
        assertTrue(server.log.containsAll(List.of("[Alex] " + message("backup-warning"), "[Alex] §cOperation cancelled.",
                "[Alex] §7Please type §aconfirm §7or §ccancel§7.", "[Broadcast] <Alex> hi")));
        // False means no task was queued after the cancel.
        assertFalse(server.tick(100));
        console("Alex /trimworld", "Alex click 53", "Alex chat confirm");
        server.tick(100);
        // A login during the run is refused with the login-deny text, shown before any world has
        // progressed.
        console("join Bob");
        assertTrue(server.log.contains("Bob could not join: " + message("login-deny").replace("\\n", "\n")
                .replace("%world%", "§7Initializing...").replace("%progress%", "0")));
        // await keeps ticking, so scheduled steps of the run go on until the server stops.
        await("Server stopped");
        assertTrue(server.log.containsAll(List.of("Alex was kicked: " + message("kick-message").replace("\\n", "\n"), "Saved world world")));
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(region));
        // Location entry 0, for InhabitedTime 100, is zeroed, while entry 1, for 50000, is kept.
        assertTrue(header.getInt(0) == 0 && header.getInt(4) != 0, "only the chunk below 600 ticks is deleted");

        // Megabytes freed, to two decimals as the report prints them. Dropping one chunk of 74
        // sectors (303104 bytes) gives 0.29.
        String saved = String.format("%.2f", (before - Files.size(region)) / (1024.0 * 1024.0));
        assertNotEquals("0.00", saved);
        // A second Server in the same folder reloads the plugin, as after the restart.
        start();
        console("join Steve", "join Alex op", "join Alex op");
        assertEquals(List.of("[Alex] " + message("report-header"), "[Alex] " + message("report-total").replace("%saved%", saved)),
                server.log.stream().filter(line -> line.startsWith("[")).toList(), "to the op alone, once");
    }

    @Test
    void stopEndsTheRunningTool() throws Exception {
        Path region = dir.toPath().resolve("world/region/r.0.0.mca");
        Files.createDirectories(region.getParent());
        // A named pipe replaces the region file. Reading it blocks with no writer, so the tool
        // process stays alive. It needs mkfifo, so it runs only on Unix.
        new ProcessBuilder("mkfifo", region.toString()).start().waitFor(); // the tool blocks reading it
        startWithTool("Alex /trimworld", "Alex click 10", "Alex click 53", "Alex chat confirm");
        server.tick(1000);
        ProcessHandle tool = null;
        // Polls up to 1000 times, ticking 10 ms each time, for a child process of this JVM: the
        // tool the plugin started.
        for (int i = 0; i < 1000 && tool == null; i++, server.tick(10)) tool = ProcessHandle.current().children().findAny().orElse(null);
        Thread.sleep(500);
        console("stop");
        // Passes only if stopping the server ends the tool within 10 seconds; otherwise get throws
        // TimeoutException.
        tool.onExit().get(10, TimeUnit.SECONDS);
    }

    private void start() throws Exception {
        server = new Server(dir);
    }

    private void startWithTool(String... lines) throws Exception {
        start();
        // Copied before Alex joins, so /trimworld opens the main menu instead of the download
        // prompt.
        Files.copy(Path.of("stubs/mcaselector/target/mcaselector.jar"), SimplexTrimmer.getInstance().getToolFile().toPath());
        console("join Alex op");
        console(lines);
    }

    private void console(String... lines) {
        for (String line : lines) server.console(line);
    }

    /**
     * Alex's open inventory, or null once it is closed.
     */
    private Inventory open() {
        return server.players.get("Alex").open;
    }

    private String message(String key) {
        return SimplexTrimmer.getInstance().getConfig().getString("messages." + key);
    }

    private void await(String text) throws Exception {
        // Polls for up to 30 seconds. Each pass ticks for up to 20 ms, which also runs one queued
        // task.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; server.tick(20)) {
            if (server.log.stream().anyMatch(line -> line.contains(text))) return;
        }
        fail("never printed: " + text);
    }

    /** A chunk for each InhabitedTime, each with 300 KB that does not compress. */
    private static void writeRegion(Path file, long... inhabitedTimes) throws Exception {
        // Chunks start at byte 8192, after the 4 KiB location table and the 4 KiB timestamp table.
        // The timestamps stay zero.
        ByteBuffer region = ByteBuffer.allocate(1 << 20).position(8192);
        for (int i = 0; i < inhabitedTimes.length; i++) {
            byte[] data = new byte[300_000];
            // Seeded by index, so the bytes, which zlib cannot shrink, are the same on every run.
            new Random(i).nextBytes(data);
            ByteArrayOutputStream nbt = new ByteArrayOutputStream();
            BinaryTagIO.writer().write(CompoundBinaryTag.builder().putLong("InhabitedTime", inhabitedTimes[i])
                    .putByteArray("Data", data).build(), nbt, BinaryTagIO.Compression.ZLIB);
            // Rounds up the NBT plus the 4-byte length and the 1 compression byte. Just over
            // 300000 bytes of NBT needs 74 sectors of 4096.
            int start = region.position(), sectors = (nbt.size() + 5 + 4095) / 4096;
            // The first chunk starts at byte 8192, sector 2, so its entry is 2 << 8 | 74. The
            // length field counts the compression byte 2 (zlib) plus the data.
            region.putInt(4 * i, start / 4096 << 8 | sectors).putInt(nbt.size() + 1).put((byte) 2).put(nbt.toByteArray());
            // Skips to the next sector boundary, so each chunk fills whole sectors.
            region.position(start + sectors * 4096);
        }
        // Writes only the used part: 8192 header bytes plus 74 sectors for each chunk.
        Files.write(file, Arrays.copyOf(region.array(), region.position()));
    }
}
