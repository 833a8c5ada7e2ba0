// Stand-in for the Bukkit API (no registry here serves it): whoever runs a command.
package org.bukkit.command;

public interface CommandSender {
    boolean isOp();

    void sendMessage(String message);
}
