/*
 * Answers the plugin's admin command. A sender that is not a player, or a player without
 * trimmer.admin, gets a red refusal. Any other player gets the main menu from
 * plugin.getGuiManager().
 */
package de.alravel.trimmer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandHandler implements CommandExecutor {

    private final SimplexTrimmer plugin;

    public CommandHandler(SimplexTrimmer plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command.");
            return true;
        }
        Player player = (Player) sender;
        if (!player.hasPermission("trimmer.admin")) {
            player.sendMessage("§cYou don't have permission to do that.");
            return true;
        }
        // The label and arguments are ignored. Every path returns true, so Bukkit never prints the
        // command's usage text.
        plugin.getGuiManager().openMainMenu(player);
        return true;
    }
}
