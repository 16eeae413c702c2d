// Stand-in for Paper's API.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    /**
     * Ignored here; Bukkit stores both settings.
     */
    public YamlConfigurationOptions header(String header) { return this; }
    public YamlConfigurationOptions copyDefaults(boolean value) { return this; }
}
