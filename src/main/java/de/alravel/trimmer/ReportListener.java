/*
 * After a restart, tells the first admin who joins how much space the last trim saved. It compares
 * the pre-trim size stored by ProcessManager with a fresh recursive size of the same world
 * folders, then removes the stats section so the report is shown only once.
 */
package de.alravel.trimmer;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class ReportListener implements Listener {

    private final SimplexTrimmer plugin;

    public ReportListener(SimplexTrimmer plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!event.getPlayer().hasPermission("trimmer.admin")) return;
        // Stats exist only after startTrimming has recorded them.
        if (!plugin.getConfig().contains("stats.pre-trim-size")) return;

        long beforeBytes = plugin.getConfig().getLong("stats.pre-trim-size");
        List<String> worlds = plugin.getConfig().getStringList("stats.worlds");

        // Hitung ukuran SEKARANG (Setelah restart)
        long currentBytes = 0;
        for (String wName : worlds) {
            // World names are resolved against the world container, matching how startTrimming
            // stored them.
            File wFolder = new File(Bukkit.getWorldContainer(), wName);
            currentBytes += plugin.getGuiManager().getFolderSize(wFolder);
        }

        double beforeMb = beforeBytes / (1024.0 * 1024.0);
        double currentMb = currentBytes / (1024.0 * 1024.0);
        // E.g. 500 MB before and 380 MB now gives "120.00"; the result is negative if the worlds
        // grew.
        double savedMb = beforeMb - currentMb;

        event.getPlayer().sendMessage(plugin.getConfig().getString("messages.report-header"));
        event.getPlayer().sendMessage(plugin.getConfig().getString("messages.report-total").replace("%saved%", String.format("%.2f", savedMb)));

        // Bersihkan config agar tidak muncul lagi
        plugin.getConfig().set("stats", null);
        plugin.saveConfig();
    }
}
