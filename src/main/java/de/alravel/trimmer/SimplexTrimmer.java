/*
 * Plugin entry point that creates the GUI, process and report components, registers them as
 * listeners, and gives them shared access to the config, the tool jar path and one another through
 * its getters.
 */
package de.alravel.trimmer;

import java.io.File;

import org.bstats.bukkit.Metrics;
import org.bukkit.plugin.java.JavaPlugin;

public class SimplexTrimmer extends JavaPlugin {

    private static SimplexTrimmer instance;
    private GuiManager guiManager;
    private ProcessManager processManager;
    private ReportListener reportListener;

    private File toolFile;

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();

        // The jar's existence in the data folder decides whether openMainMenu shows the download
        // prompt.
        toolFile = new File(getDataFolder(), "mcaselector.jar");

        // GuiManager and ProcessManager reach each other through these getters, so both must exist
        // before any listener is registered.
        processManager = new ProcessManager(this);
        guiManager = new GuiManager(this);
        reportListener = new ReportListener(this);

        getCommand("trimworld").setExecutor(new CommandHandler(this));

        // Register Listeners
        getServer().getPluginManager().registerEvents(guiManager, this);
        getServer().getPluginManager().registerEvents(processManager, this);
        getServer().getPluginManager().registerEvents(reportListener, this);

        // bStats metrics start only when the metrics config flag is true.
        if (getConfig().getBoolean("metrics")) {
            // ID BSTATS KAMU
            new Metrics(this, 24502);
        }
    }

    @Override
    public void onDisable() {
        // The null check covers an onEnable that stopped before the manager was created; any
        // running child process is destroyed.
        if (processManager != null) processManager.stopProcess();
    }

    public static SimplexTrimmer getInstance() { return instance; }
    public GuiManager getGuiManager() { return guiManager; }
    public ProcessManager getProcessManager() { return processManager; }
    public File getToolFile() { return toolFile; }

    /**
     * Uses the tool-url config value, falling back to a built-in download address.
     */
    public String getToolUrl() {
        return getConfig().getString("tool-url", "https://github.com/Querz/mcaselector/releases/download/2.6.1/mcaselector-2.6.1.jar");
    }
}
