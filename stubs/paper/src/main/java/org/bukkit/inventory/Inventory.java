// Stand-in for Paper's API.
package org.bukkit.inventory;

public class Inventory {

    /**
     * Bukkit keeps the title on the view, not the inventory.
     */
    public final String title;
    private final ItemStack[] items;

    public Inventory(String title, int size) {
        this.title = title;
        this.items = new ItemStack[size];
    }

    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    public ItemStack getItem(int slot) { return items[slot]; }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(title);
        for (int slot = 0; slot < items.length; slot++) if (items[slot] != null) text.append("\n  ").append(slot).append(' ').append(items[slot]);
        return text.toString();
    }
}
