// Stand-in for the Bukkit API (no registry here serves it): a command from a plugin's plugin.yml.
package org.bukkit.command;

public class PluginCommand extends Command {
    private CommandExecutor executor;

    /** Until setExecutor is called, the owning plugin runs the command. */
    public PluginCommand(CommandExecutor owner) {
        this.executor = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor.onCommand(sender, this, label, args);
    }
}
