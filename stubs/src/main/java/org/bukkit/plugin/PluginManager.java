// Stand-in for the server API's PluginManager.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    /**
     * Registers every public method of the listener that carries @EventHandler and takes one
     * event.
     */
    void registerEvents(Listener listener, Plugin plugin);
}
