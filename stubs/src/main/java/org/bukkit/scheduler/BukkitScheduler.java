// Stand-in for the server API's BukkitScheduler. Delays and periods are in ticks, 20 a second.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    /**
     * Runs the task on the server thread at the next tick.
     */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /**
     * Runs the task at once on another thread than the server thread.
     */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    /**
     * Cancels every task of the plug-in that waits for a tick, and stops its timers; an async
     * task has started already and runs on.
     */
    void cancelTasks(Plugin plugin);
}
