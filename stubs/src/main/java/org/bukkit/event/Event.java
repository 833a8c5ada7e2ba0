// Stand-in for the Bukkit API (no registry here serves it): an event with its class's handler list.
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();
}
