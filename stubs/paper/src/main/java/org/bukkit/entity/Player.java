// Stand-in for Paper's API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public class Player implements CommandSender {

    private final String name;
    private final boolean op;
    public Inventory open;

    public Player(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()); }
    /**
     * Grants every permission to ops and none to others; Bukkit checks attachments and defaults.
     */
    public boolean hasPermission(String permission) { return op; }
    public void sendMessage(String message) { Bukkit.getServer().out("[" + name + "] " + message); }
    public void closeInventory() { open = null; }

    public void openInventory(Inventory inventory) {
        open = inventory;
        sendMessage("opened " + inventory);
    }

    public void kickPlayer(String message) {
        Bukkit.getServer().players.remove(name);
        Bukkit.getServer().out(name + " was kicked: " + message);
    }
}
