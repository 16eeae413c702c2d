// Stand-in for Paper's API.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/**
 * Declares only part of Paper's Plugin methods.
 */
public interface Plugin {
    String getName();
    File getDataFolder();
    PluginDescriptionFile getDescription();
    Logger getLogger();
    boolean isEnabled();
}
