// Stand-in for the server API's Server interface, with the members that plug-ins call.
package org.bukkit;

import java.util.List;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    PluginManager getPluginManager();

    /**
     * Returns the world with that name, or null when the server has none.
     */
    World getWorld(String name);

    /**
     * Returns the worlds in the order they were created.
     */
    List<World> getWorlds();

    BukkitScheduler getScheduler();
}
