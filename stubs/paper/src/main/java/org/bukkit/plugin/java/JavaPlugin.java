// Stand-in for Paper's API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private PluginDescriptionFile description;
    private YamlConfiguration config;
    private boolean enabled;

    public void init(PluginDescriptionFile description) { this.description = description; }

    public void onEnable() { }
    public void onDisable() { }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public boolean isEnabled() { return enabled; }
    public String getName() { return description.getName(); }
    public PluginDescriptionFile getDescription() { return description; }
    public Logger getLogger() { return Logger.getLogger(getName()); }
    public Server getServer() { return Bukkit.getServer(); }
    /**
     * This stub derives the folder from the world container, while Paper supplies it when the
     * plugin is loaded.
     */
    public File getDataFolder() { return new File(Bukkit.getWorldContainer(), "plugins/" + getName()); }
    public PluginCommand getCommand(String name) { return getServer().getPluginCommand(name); }

    private File configFile() { return new File(getDataFolder(), "config.yml"); }

    public YamlConfiguration getConfig() {
        // Loads only the file on disk, while Paper also applies the bundled config.yml as
        // defaults.
        if (config == null) config = YamlConfiguration.loadConfiguration(configFile());
        return config;
    }

    public void saveConfig() {
        try { getConfig().save(configFile()); } catch (IOException e) { getLogger().severe("Could not save config.yml: " + e); }
    }

    public void saveDefaultConfig() {
        File file = configFile();
        if (file.exists()) return;
        file.getParentFile().mkdirs();
        try { Files.copy(getClass().getResourceAsStream("/config.yml"), file.toPath()); } catch (IOException e) { getLogger().severe("Could not save config.yml: " + e); }
    }
}
