// Stand-in for Paper's API.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public record InventoryClickEvent(Player getWhoClicked, InventoryView getView, ItemStack getCurrentItem) {

    // items never move here
    public void setCancelled(boolean cancel) { }
}
