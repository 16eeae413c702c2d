/*
 * Builds the chest menus where a player picks world folders and a chunk-age threshold, then hands
 * that choice to the process manager. The selection lives in two maps keyed by player UUID.
 * openMainMenu redraws the whole 54-slot inventory from that state, and onClick changes the state
 * and reopens the menu, so every click shows a freshly built inventory. If the tool jar is
 * missing, a download prompt replaces the menu, and its clicks go to the process manager. Clock
 * items carry their tick value in their persistent data container, while world items are matched
 * back to folders by display name.
 */
package de.alravel.trimmer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class GuiManager implements Listener {

    private final SimplexTrimmer plugin;

    // Simpan data Seleksi per Player
    private final Map<UUID, Set<File>> selectedWorlds = new HashMap<>();
    /**
     * Threshold in ticks per player; starts at T_30S and may be overwritten with any integer
     * through setThreshold.
     */
    private final Map<UUID, Integer> selectedThreshold = new HashMap<>();

    // Constants
    private static final int T_30S = 600;
    /**
     * Values are game ticks at 20 per second: 600 = 30 s, 1200 = 1 min, 6000 = 5 min, 12000 = 10
     * min.
     */
    private static final int T_1M = 1200;
    private static final int T_5M = 6000;
    private static final int T_10M = 12000;

    public GuiManager(SimplexTrimmer plugin) {
        this.plugin = plugin;
    }

    // --- OPEN MAIN MENU ---
    public void openMainMenu(Player player) {
        // Trimming needs the tool jar, so when it is absent the download prompt is opened instead
        // of the menu.
        if (!plugin.getToolFile().exists()) {
            openDownloadConfirm(player);
            return;
        }

        // Init Data
        selectedWorlds.putIfAbsent(player.getUniqueId(), new HashSet<>());
        // putIfAbsent keeps the earlier selection and threshold, so toggles build up across
        // redraws.
        selectedThreshold.putIfAbsent(player.getUniqueId(), T_30S);

        Inventory inv = Bukkit.createInventory(null, 54, Component.text("§8Simplex Trimmer Menu"));
        // The bottom-row panes drawn here are later overwritten by the threshold items at 46-50
        // and the start button at 53.
        fillBorder(inv);

        // Scan World (Top Level Only)
        List<File> worlds = detectWorlds();
        Set<File> selected = selectedWorlds.get(player.getUniqueId());

        // Placement Logic (Centered)
        int slot = 10;
        // World icons fill the inner 7x4 area starting at slot 10; when the slot reaches column 8
        // (e.g. 17, since 18 % 9 == 0) it jumps by 2 to 19, past both border columns; the stop
        // past 43 caps the list at 28 worlds.
        for (File world : worlds) {
            if (slot > 43) break;
            if ((slot + 1) % 9 == 0) slot += 2; // Skip border

            // Size is recomputed on every redraw by walking the folder; e.g. 5,242,880 bytes shows
            // as "5.00 MB".
            long sizeBytes = getFolderSize(world);
            String sizeMb = String.format("%.2f MB", sizeBytes / (1024.0 * 1024.0));
            // File equality compares paths, so a freshly scanned File matches the stored one for
            // the same folder.
            boolean isSelected = selected.contains(world);

            Material icon = getIconForWorld(world.getName());
            ItemStack item = createItem(icon,
                    "§b" + world.getName(),
                    "§7Path: §8" + world.getPath(),
                    "§7Size: §e" + sizeMb,
                    "",
                    isSelected ? "§a§lSELECTED" : "§c§lNOT SELECTED");

            if (isSelected) addGlow(item);
            inv.setItem(slot++, item);
        }

        // Threshold Section
        int currentT = selectedThreshold.get(player.getUniqueId());
        // Presets sit in the bottom row; the preset equal to currentT is marked active.
        inv.setItem(46, createThresholdItem(T_30S, "30 Seconds", "§7Deletes chunks played < 30s", currentT));
        inv.setItem(47, createThresholdItem(T_1M, "1 Minute", "§7Deletes chunks played < 1m", currentT));
        inv.setItem(48, createThresholdItem(T_5M, "5 Minutes", "§7Deletes chunks played < 5m", currentT));
        inv.setItem(49, createThresholdItem(T_10M, "10 Minutes", "§7Deletes chunks played < 10m", currentT));

        // A value matching no preset can only come from the Expert chat input, so the command
        // block then shows that value and glows.
        boolean isCustom = (currentT != T_30S && currentT != T_1M && currentT != T_5M && currentT != T_10M);
        ItemStack expert = createItem(Material.COMMAND_BLOCK, "§d§lExpert Mode", "§7Input custom tick value", isCustom ? "§aCurrent: " + currentT : "§7Click to set");
        if (isCustom) addGlow(expert);
        inv.setItem(50, expert);

        // Start Button
        boolean canStart = !selected.isEmpty();
        // The block type doubles as the button's state: onClick acts on EMERALD_BLOCK and ignores
        // REDSTONE_BLOCK.
        ItemStack start = createItem(canStart ? Material.EMERALD_BLOCK : Material.REDSTONE_BLOCK,
                canStart ? "§a§lSTART OPTIMIZATION" : "§cSelect a world first",
                "§7Requires confirmation.");
        inv.setItem(53, start);

        player.openInventory(inv);
    }

    /**
     * The title contains "Download", which onClick uses to route clicks for this prompt.
     */
    private void openDownloadConfirm(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("§8Download Tool?"));
        ItemStack yes = createItem(Material.LIME_WOOL, "§a§lDOWNLOAD NOW", "§7Requires internet access.");
        ItemStack no = createItem(Material.RED_WOOL, "§c§lCANCEL", "§7Manual install required otherwise.");
        inv.setItem(11, yes);
        inv.setItem(15, no);
        player.openInventory(inv);
    }

    // --- CLICK HANDLER ---
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        // Menus are recognised only by title text: "Simplex Trimmer" for the main menu and
        // "Download" for the prompt; clicks in either are cancelled so items cannot be taken.
        String title = event.getView().getTitle();

        if (title.contains("Simplex Trimmer")) {
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType() == Material.GRAY_STAINED_GLASS_PANE) return;

            // Reads the tick value that createThresholdItem stored under the "value" key, then
            // redraws the menu to move the active mark.
            if (clicked.getType() == Material.CLOCK) {
                Integer val = clicked.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "value"), PersistentDataType.INTEGER);
                if (val != null) selectedThreshold.put(player.getUniqueId(), val);
                openMainMenu(player);
                return;
            }
            // Closes the menu and waits for a number in chat; ProcessManager.onChat later calls
            // setThreshold and reopens the menu.
            if (clicked.getType() == Material.COMMAND_BLOCK) {
                player.closeInventory();
                plugin.getProcessManager().requestCustomInput(player);
                return;
            }
            // Passes the player's current selection and threshold, which are captured for the
            // later chat confirmation.
            if (clicked.getType() == Material.EMERALD_BLOCK) {
                player.closeInventory();
                plugin.getProcessManager().requestBackupConfirmation(player, selectedWorlds.get(player.getUniqueId()), selectedThreshold.get(player.getUniqueId()));
                return;
            }
            if (clicked.getType() == Material.REDSTONE_BLOCK) return;

            // Toggle World Selection
            List<File> worlds = detectWorlds();
            // World items are identified by display name with the "§b" colour prefix from
            // openMainMenu removed, compared with the names from a fresh scan; a name with no
            // matching folder changes nothing.
            String name = clicked.getItemMeta().getDisplayName().replaceFirst("^§b", ""); // Remove "§b"
            for (File w : worlds) {
                if (w.getName().equals(name)) {
                    Set<File> set = selectedWorlds.get(player.getUniqueId());
                    if (set.contains(w)) set.remove(w);
                    else set.add(w);
                    openMainMenu(player);
                    return;
                }
            }
        } else if (title.contains("Download")) {
            event.setCancelled(true);
            // Lime wool starts the asynchronous download, and red wool only closes the prompt.
            if (event.getCurrentItem() == null) return;
            if (event.getCurrentItem().getType() == Material.LIME_WOOL) {
                player.closeInventory();
                plugin.getProcessManager().downloadTool(player);
            } else if (event.getCurrentItem().getType() == Material.RED_WOOL) {
                player.closeInventory();
            }
        }
    }

    // --- HELPER METHODS ---

    // SCANNER CANGGIH: Hanya ambil folder yang punya region ATAU folder dimensi
    private List<File> detectWorlds() {
        // Only direct children of the server's world container count, and only if they contain
        // region, DIM1 or DIM-1; e.g. a folder without these is skipped. A null listing gives an
        // empty list.
        List<File> list = new ArrayList<>();
        File container = Bukkit.getWorldContainer();
        File[] files = container.listFiles();

        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // VALIDASI KETAT:
                    // Folder harus punya 'region' folder langsung ATAU salah satu folder dimensi
                    boolean isValidWorld = new File(f, "region").exists() ||
                            new File(f, "DIM1").exists() ||
                            new File(f, "DIM-1").exists();

                    if (isValidWorld) {
                        list.add(f);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Sums the byte length of every regular file under the folder, recursively; any exception,
     * such as a missing folder, gives 0. Also used by ProcessManager and ReportListener.
     */
    public long getFolderSize(File folder) {
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            return paths.filter(p -> p.toFile().isFile()).mapToLong(p -> p.toFile().length()).sum();
        } catch (Exception e) { return 0L; }
    }

    /**
     * Substring checks in order: "world_nether" gives netherrack, and any name containing "end",
     * such as "world_the_end", gives end stone.
     */
    private Material getIconForWorld(String name) {
        if (name.contains("nether")) return Material.NETHERRACK;
        if (name.contains("end")) return Material.END_STONE;
        return Material.GRASS_BLOCK;
    }

    /**
     * Lore lines come from the varargs; with none given, the lore is an empty list.
     */
    private ItemStack createItem(Material mat, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(Arrays.asList(lore));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Stores the tick value on the item for onClick to read back, and marks the preset equal to
     * current as active with a hidden enchant glint.
     */
    private ItemStack createThresholdItem(int value, String name, String desc, int current) {
        ItemStack item = createItem(Material.CLOCK, "§6Filter: " + name, desc, (current == value) ? "§a§lACTIVE" : "§7Click to select");
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "value"), PersistentDataType.INTEGER, value);
        if (current == value) { meta.addEnchant(Enchantment.UNBREAKING, 1, true); }
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * An Unbreaking enchant with its line hidden gives the item a glint without visible enchant
     * text.
     */
    private void addGlow(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);
    }

    /**
     * Covers row 0 (0-8), row 5 (45-53) and columns 0 and 8 of the rows between.
     */
    private void fillBorder(Inventory inv) {
        ItemStack pane = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 54; i++) if (i < 9 || i > 44 || i % 9 == 0 || i % 9 == 8) inv.setItem(i, pane);
    }

    /**
     * Stores the value as given; openMainMenu treats any non-preset value as custom.
     */
    public void setThreshold(UUID uuid, int val) { selectedThreshold.put(uuid, val); }
}
