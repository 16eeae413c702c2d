// Stand-in for Paper's server, run in a server folder.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Server {

    public final Map<String, Player> players = new ConcurrentHashMap<>();
    public final List<String> log = new CopyOnWriteArrayList<>();
    final File folder;
    final List<World> worlds = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile boolean running = true;

    final BukkitScheduler scheduler = new BukkitScheduler() {
        // The task only joins the queue that tick drains. It runs when the test or main loop
        // ticks, not on Paper's next 50 ms server tick.
        public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, () -> tasks.add(task)); }
        // Each task gets its own new thread; Paper runs async tasks on a thread pool.
        public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, () -> new Thread(task).start()); }
    };

    private BukkitTask schedule(Plugin plugin, Runnable start) {
        // Throws IllegalStateException where Paper's scheduler throws
        // IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        start.run();
        return new BukkitTask() { };
    }

    public Server(File folder) throws Exception {
        Bukkit.server = this;
        this.folder = folder;
        for (File world : list(folder.listFiles(dir -> new File(dir, "level.dat").exists()))) worlds.add(new World(world.getName()));
        ClassLoader parent = getClass().getClassLoader();
        for (File jar : list(new File(folder, "plugins").listFiles(jar -> jar.getName().endsWith(".jar")))) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, parent);
            load(loader, loader.findResource("plugin.yml"));
        }
        for (URL yml : Collections.list(parent.getResources("plugin.yml"))) load(parent, yml);
        for (JavaPlugin plugin : plugins) plugin.setEnabled(true);
    }

    private static List<File> list(File[] files) {
        return files == null ? List.of() : List.of(files);
    }

    @SuppressWarnings("unchecked")
    private void load(ClassLoader loader, URL yml) throws Exception {
        Map<String, Object> description;
        try (InputStream in = yml.openStream()) { description = new Yaml().load(in); }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(new PluginDescriptionFile((String) description.get("name"), String.valueOf(description.get("version"))));
        ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet().forEach(name -> commands.put(name, new PluginCommand()));
        plugins.add(plugin);
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }
    public Spigot spigot() { return new Spigot(); }

    public static class Spigot {
        // as Paper's without a restart script
        public void restart() { Bukkit.shutdown(); }
    }

    public void out(String line) {
        System.out.println(line);
        log.add(line);
    }

    public boolean tick(long millis) throws InterruptedException {
        // Runs at most one task per call, waiting up to millis for it, and prints and swallows its
        // runtime exceptions. Paper runs every due task each tick.
        Runnable task = tasks.poll(millis, TimeUnit.MILLISECONDS);
        if (task == null) return false;
        try { task.run(); } catch (RuntimeException e) { e.printStackTrace(); }
        return true;
    }

    // join NAME [op], NAME /COMMAND, NAME click SLOT, NAME chat TEXT, COMMAND (the console's), stop
    public void console(String line) {
        String[] words = line.split(" ", 3);
        Player player = players.get(words[0]);
        if (line.equals("stop")) shutdown();
        else if (words[0].equals("join")) join(words[1], words.length > 2 && words[2].equals("op"));
        else if (player == null || words.length < 2) dispatch(message -> out("[Console] " + message), line);
        else if (words[1].startsWith("/")) dispatch(player, line.substring(words[0].length() + 2));
        else if (words[1].equals("click") && player.open != null) pluginManager.callEvent(new InventoryClickEvent(player,
                new InventoryView(player.open.title), player.open.getItem(Integer.parseInt(words[2]))));
        else if (words[1].equals("chat")) {
            AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(player, words[2]);
            pluginManager.callEvent(chat);
            if (!chat.isCancelled()) Bukkit.broadcastMessage("<" + player.getName() + "> " + words[2]);
        } else out("Unknown line: " + line);
    }

    private void join(String name, boolean op) {
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent();
        pluginManager.callEvent(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            out(name + " could not join: " + login.getKickMessage());
            return;
        }
        Player player = new Player(name, op);
        players.put(name, player);
        out(name + " joined");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void dispatch(CommandSender sender, String line) {
        String[] args = line.split(" ");
        PluginCommand command = commands.get(args[0]);
        if (command == null) sender.sendMessage("Unknown command: " + args[0]);
        else command.execute(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
    }

    public void shutdown() {
        // Only disables plugins and logs; Paper's shutdown also kicks players and saves worlds.
        if (!running) return;
        running = false;
        for (JavaPlugin plugin : plugins) plugin.setEnabled(false);
        out("Server stopped");
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("").getAbsoluteFile());
        Thread input = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(line -> server.tasks.add(() -> server.console(line)));
            server.tasks.add(server::shutdown);
        });
        input.setDaemon(true);
        input.start();
        while (server.running) server.tick(1000);
        System.exit(0);
    }
}
