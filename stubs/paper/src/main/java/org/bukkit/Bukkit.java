// Stand-in for Paper's API.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    static Server server;

    public static Server getServer() { return server; }
    public static String getName() { return "Paper stand-in"; }
    public static String getVersion() { return "1.21"; }
    public static boolean getOnlineMode() { return false; }
    public static File getWorldContainer() { return server.folder; }
    public static BukkitScheduler getScheduler() { return server.scheduler; }
    public static Collection<Player> getOnlinePlayers() { return List.copyOf(server.players.values()); }
    public static List<World> getWorlds() { return server.worlds; }
    public static Server.Spigot spigot() { return server.spigot(); }
    public static void shutdown() { server.shutdown(); }

    public static int broadcastMessage(String message) {
        server.out("[Broadcast] " + message);
        return server.players.size();
    }

    /**
     * The holder is ignored and the title must be a TextComponent; Paper accepts any Component.
     */
    public static Inventory createInventory(Object holder, int size, Component title) {
        return new Inventory(((TextComponent) title).content(), size);
    }
}
