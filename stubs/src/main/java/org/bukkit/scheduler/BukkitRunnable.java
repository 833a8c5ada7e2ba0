// Stand-in for the Bukkit API (no registry here serves it): a task that schedules itself.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    public void runTask(Plugin plugin) {
        plugin.getServer().getScheduler().runTask(plugin, this);
    }

    public void runTaskAsynchronously(Plugin plugin) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this);
    }

    public void runTaskTimer(Plugin plugin, long delay, long period) {
        plugin.getServer().getScheduler().runTaskTimer(plugin, this, delay, period);
    }
}
