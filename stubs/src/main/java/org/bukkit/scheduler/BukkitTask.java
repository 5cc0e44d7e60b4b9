// Stand-in for the server API's BukkitTask: a handle to a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {

    /**
     * Stops the task from running again; a run already under way finishes.
     */
    void cancel();
}
