// Stand-in for the Bukkit API (no registry here serves it): a command that a plugin declares.
package org.bukkit.command;

public class Command {
}
