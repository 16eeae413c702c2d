// Stand-in for Paper's API.
package org.bukkit;

public class World {

    private final String name;

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    /**
     * Only logs; Paper's save writes the world to disk.
     */
    public void save() { Bukkit.getServer().out("Saved world " + name); }
    public void setAutoSave(boolean value) { Bukkit.getServer().out("Auto-save of " + name + ": " + value); }
}
