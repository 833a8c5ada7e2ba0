// Stand-in for a Bukkit server (no registry here serves one): it loads plugin jars in one class
// loader, enables them, runs the scheduler and events, and reads console commands from standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** A server whose plugins keep their data under folder/plugins. */
    public Server(File folder) {
        this.folder = folder;
        Bukkit.server = this;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /** Reads the plugin.yml at that address, creates its main class from the loader and enables it on the main thread. */
    @SuppressWarnings("unchecked")
    public Plugin load(ClassLoader loader, URL pluginYml) throws Exception {
        Map<String, Object> description;
        try (InputStream in = pluginYml.openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
            .getDeclaredConstructor().newInstance();
        plugin.initialize(this, name, new File(folder, "plugins/" + name), pluginYml);
        for (Object command : ((Map<Object, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
            commands.put(command.toString(), new PluginCommand(plugin));
        }
        pluginManager.addPlugin(plugin);
        scheduler.callSync(() -> {
            try {
                plugin.setEnabled(true);
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name, e);
            }
            return null;
        });
        return plugin;
    }

    /** Runs a command line as the sender on the main thread; false when no plugin declares the command. */
    public boolean dispatch(CommandSender sender, String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = commands.get(words[0]);
        if (command == null) return false;
        return scheduler.callSync(() -> command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    /** Disables every plugin on the main thread, takes their listeners off, then ends the scheduler's threads. */
    public void stop() throws Exception {
        scheduler.callSync(() -> {
            for (Plugin plugin : pluginManager.getPlugins()) {
                ((JavaPlugin) plugin).setEnabled(false);
                HandlerList.unregisterAll(plugin);
            }
            return null;
        });
        scheduler.shutdown();
    }

    /** Usage: java -jar bukkit-standin.jar [server folder]; loads every jar in its plugins folder. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        Server server = new Server(new File(args.length > 0 ? args[0] : "."));
        File[] jars = new File(server.folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) jars = new File[0];
        URL[] urls = new URL[jars.length];
        for (int i = 0; i < jars.length; i++) urls[i] = jars[i].toURI().toURL();
        ClassLoader loader = new URLClassLoader(urls, Server.class.getClassLoader());
        for (File jar : jars) {
            server.load(loader, new URL("jar:" + jar.toURI() + "!/plugin.yml"));
        }
        Logger.getLogger("Server").info("Done. Type a command, or stop.");

        CommandSender console = new CommandSender() {
            public boolean isOp() {
                return true;
            }

            public void sendMessage(String message) {
                System.out.println(message);
            }
        };
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank() && !server.dispatch(console, line)) {
                console.sendMessage("Unknown command. Commands: " + server.commands.keySet() + ", stop");
            }
        }
        server.stop();
        System.exit(0);
    }
}
