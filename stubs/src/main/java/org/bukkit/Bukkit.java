// Stand-in for the Bukkit API (no registry here serves it): the static entry points the plugin calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    private Bukkit() {}

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    /** No players join the stand-in server. */
    public static Collection<? extends Player> getOnlinePlayers() {
        return List.of();
    }
}
