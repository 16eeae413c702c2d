// Stand-in for Paper's API.
package org.bukkit.plugin;

public record PluginDescriptionFile(String getName, String getVersion) { }
