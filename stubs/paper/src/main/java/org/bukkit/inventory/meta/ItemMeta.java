// Stand-in for Paper's API.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta {

    private final PersistentDataContainer data = new PersistentDataContainer();
    private String displayName;
    private List<String> lore = List.of();
    private boolean glowing;

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public void setLore(List<String> lore) { this.lore = lore; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    /**
     * Ignored; Bukkit stores the flags.
     */
    public void addItemFlags(ItemFlag... flags) { }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // Only a glow mark is kept; Bukkit stores the enchantment and its level.
        glowing = true;
        return true;
    }

    @Override
    public String toString() { return displayName + " " + lore + (glowing ? " (glowing)" : ""); }
}
