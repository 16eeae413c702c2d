/*
 * Runs the trimming job: chat-driven confirmation and custom input, the tool download, then the
 * trim itself in child java processes. requestBackupConfirmation stores a Runnable per player, and
 * typing "confirm" schedules it on the main thread. startTrimming enters maintenance mode, records
 * sizes in the config, kicks players and saves worlds, then runs runLogic off the main thread.
 * runLogic starts one child process per region folder, one after another, and finally restarts the
 * server. During maintenance, onLogin refuses logins with a message built from the status fields
 * that runLogic updates.
 */
package de.alravel.trimmer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class ProcessManager implements Listener {

    private final SimplexTrimmer plugin;
    /**
     * Pending chat actions per player: a confirmation runs its stored task, and an input entry
     * makes the next message be read as a threshold.
     */
    private final Map<UUID, Runnable> pendingConfirmations = new HashMap<>();
    private final Set<UUID> pendingInput = new HashSet<>();

    /**
     * Volatile because the async trim thread writes these and the async pre-login thread reads
     * them.
     */
    private volatile boolean maintenanceMode = false;
    private volatile String currentWorldName = "§7Initializing...";
    private volatile int currentProgress = 0;

    /**
     * The child currently running, kept so stopProcess can destroy it when the plugin disables.
     */
    private Process currentProcess;
    /**
     * Captures the first integer followed by "%", e.g. "Deleting 42%" gives 42.
     */
    private final Pattern progressPattern = Pattern.compile("(\\d+)%");

    public ProcessManager(SimplexTrimmer plugin) {
        this.plugin = plugin;
    }

    public void stopProcess() {
        if (currentProcess != null && currentProcess.isAlive()) {
            currentProcess.destroy();
        }
    }

    // --- INPUT & CONFIRMATION ---
    public void requestCustomInput(Player player) {
        pendingInput.add(player.getUniqueId());
        player.closeInventory();
        player.sendMessage(plugin.getConfig().getString("messages.expert-prompt"));
    }

    public void requestBackupConfirmation(Player player, Set<File> worlds, int threshold) {
        player.sendMessage(plugin.getConfig().getString("messages.backup-warning"));
        // The worlds and threshold are captured in the closure now; a later request from the same
        // player replaces the earlier task.
        pendingConfirmations.put(player.getUniqueId(), () -> startTrimming(player, worlds, threshold));
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Input is checked first, so a player with both pending has the message read as a number.
        // An invalid entry such as "abc" keeps the input pending, while any parsable integer,
        // including a negative one, is accepted.
        if (pendingInput.contains(uuid)) {
            event.setCancelled(true);
            try {
                int val = Integer.parseInt(event.getMessage());
                plugin.getGuiManager().setThreshold(uuid, val);
                pendingInput.remove(uuid);
                // The chat event fires off the main thread, so reopening the inventory is
                // scheduled back onto it.
                Bukkit.getScheduler().runTask(plugin, () -> plugin.getGuiManager().openMainMenu(player));
            } catch (NumberFormatException e) {
                player.sendMessage(plugin.getConfig().getString("messages.invalid-number"));
            }
            return;
        }

        if (pendingConfirmations.containsKey(uuid)) {
            event.setCancelled(true);
            // The check is a lower-cased substring match, so "I CONFIRM" counts; "confirm" is
            // checked before "cancel".
            String msg = event.getMessage().toLowerCase();
            if (msg.contains("confirm")) {
                Runnable task = pendingConfirmations.remove(uuid);
                Bukkit.getScheduler().runTask(plugin, task);
            } else if (msg.contains("cancel")) {
                pendingConfirmations.remove(uuid);
                player.sendMessage("§cOperation cancelled.");
            } else {
                player.sendMessage("§7Please type §aconfirm §7or §ccancel§7.");
            }
        }
    }

    public void downloadTool(Player initiator) {
        initiator.sendMessage(plugin.getConfig().getString("messages.download-start"));
        // Streams the URL into the tool file in 1 KiB chunks off the main thread; on any failure
        // the partial file is deleted, so openMainMenu keeps offering the download.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try (BufferedInputStream in = new BufferedInputStream(new URL(plugin.getToolUrl()).openStream());
                 FileOutputStream fileOutputStream = new FileOutputStream(plugin.getToolFile())) {
                byte[] dataBuffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = in.read(dataBuffer, 0, 1024)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
                initiator.sendMessage(plugin.getConfig().getString("messages.download-success"));
                Bukkit.getScheduler().runTask(plugin, () -> plugin.getGuiManager().openMainMenu(initiator));
            } catch (Exception e) {
                plugin.getToolFile().delete();
                initiator.sendMessage(plugin.getConfig().getString("messages.download-fail"));
            }
        });
    }

    private void startTrimming(CommandSender initiator, Set<File> worlds, int threshold) {
        // Guards against a second start; this class never clears the flag, and the run ends in a
        // restart or shutdown.
        if (maintenanceMode) return;
        maintenanceMode = true;

        // The size before trimming and the world names are saved to the config so ReportListener
        // can compute the savings after the restart.
        long totalSize = 0;
        for (File w : worlds) totalSize += plugin.getGuiManager().getFolderSize(w);

        plugin.getConfig().set("stats.pre-trim-size", totalSize);
        plugin.getConfig().set("stats.worlds", new ArrayList<>(worlds.stream().map(File::getName).toList()));
        plugin.saveConfig();

        String prefix = plugin.getConfig().getString("messages.prefix");
        // Turns the literal two-character "\n" sequences from the config into real line breaks.
        String kickMsg = plugin.getConfig().getString("messages.kick-message").replace("\\n", "\n");

        Bukkit.broadcastMessage(prefix + "§aStarting optimization...");

        // Kicking and saving happen on the main thread; autosave is turned off so the server does
        // not write region files while the tool edits them, and only then is the trim started
        // asynchronously.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for(Player p : Bukkit.getOnlinePlayers()) p.kickPlayer(kickMsg);
            for(World world : Bukkit.getWorlds()) {
                world.save();
                world.setAutoSave(false);
            }
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> runLogic(worlds, threshold));
        });
    }

    /**
     * For each selected world, finds every region folder and runs the tool in delete mode on its
     * parent with the query "InhabitedTime < threshold", e.g. 1200 gives "InhabitedTime < 1200";
     * the heap comes from trimmer-heap, default 4G.
     */
    private void runLogic(Set<File> worlds, int threshold) {
        try {
            String heap = plugin.getConfig().getString("trimmer-heap", "4G");
            String query = "InhabitedTime < " + threshold;

            for (File worldFolder : worlds) {
                List<File> regions = new ArrayList<>();
                findRegionFolders(worldFolder, regions);

                for (File region : regions) {
                    // The tool gets the dimension root, e.g. world/DIM-1/region gives world/DIM-1.
                    File dimRoot = region.getParentFile();
                    updateStatus(dimRoot.getName(), worldFolder.getName());

                    plugin.getLogger().info("Trimming: " + dimRoot.getAbsolutePath());
                    ProcessBuilder pb = new ProcessBuilder("java", "-Xmx" + heap, "-Djava.awt.headless=true", "-jar", plugin.getToolFile().getAbsolutePath(), "--mode", "delete", "--world", dimRoot.getAbsolutePath(), "--query", query);

                    // Merging stderr into stdout lets the single reader drain all output, so the
                    // child cannot stall on a full pipe.
                    pb.redirectErrorStream(true);
                    currentProcess = pb.start();

                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(currentProcess.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            plugin.getLogger().info("[MCA] " + line);
                            Matcher m = progressPattern.matcher(line);
                            if (m.find()) {
                                try { currentProgress = Integer.parseInt(m.group(1)); } catch (Exception ignored) {}
                            }
                        }
                    }
                    // Waiting here keeps the children strictly sequential, one region folder at a
                    // time.
                    currentProcess.waitFor();
                }
            }

            // After all folders are done, a Spigot restart is attempted; if it throws, the server
            // shuts down.
            Bukkit.getScheduler().runTask(plugin, () -> {
                plugin.getLogger().info("Restarting...");
                for(World w : Bukkit.getWorlds()) w.setAutoSave(false);
                try { Bukkit.spigot().restart(); } catch (Exception e) { Bukkit.shutdown(); }
            });

        } catch (Exception e) {
            // Any failure, such as the child process failing to start, shuts the server down
            // instead of restarting it.
            e.printStackTrace();
            Bukkit.getScheduler().runTask(plugin, Bukkit::shutdown);
        }
    }

    /**
     * Depth-first search that stops descending at any folder named region; e.g. world yields
     * world/region, world/DIM-1/region and world/DIM1/region.
     */
    private void findRegionFolders(File dir, List<File> results) {
        if (dir.getName().equals("region")) {
            results.add(dir);
            return;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) if (file.isDirectory()) findRegionFolders(file, results);
        }
    }

    /**
     * Resets progress for the new child and builds the label; e.g. folder "DIM-1" under root
     * "world" gives "world/DIM-1", shown as Nether. A region folder directly in the world gives
     * just the world name, shown as Overworld unless that name contains "nether" or "end".
     */
    private void updateStatus(String folder, String root) {
        currentProgress = 0;
        String path = root.equals(folder) ? folder : root + "/" + folder;
        if (path.contains("nether") || path.contains("DIM-1")) currentWorldName = "§cNether (" + path + ")";
        else if (path.contains("end") || path.contains("DIM1")) currentWorldName = "§5The End (" + path + ")";
        else currentWorldName = "§aOverworld (" + path + ")";
    }

    /**
     * Fills the %world% and %progress% placeholders from the volatile status fields and refuses
     * the login.
     */
    @EventHandler(ignoreCancelled = true)
    public void onLogin(AsyncPlayerPreLoginEvent event) {
        if (!maintenanceMode) return;
        String msg = plugin.getConfig().getString("messages.login-deny")
                .replace("\\n", "\n")
                .replace("%world%", currentWorldName)
                .replace("%progress%", String.valueOf(currentProgress));
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, msg);
    }
}
