// Stand-in for the Bukkit API (no registry here serves it): a loaded plugin.
package org.bukkit.plugin;

import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    Server getServer();

    String getName();

    Logger getLogger();
}
