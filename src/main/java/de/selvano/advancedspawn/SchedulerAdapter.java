/*
 * Chooses at construction between the Bukkit scheduler and Folia's global, region, entity and
 * async schedulers. The Folia ones are reached only by reflection, so the code needs nothing
 * beyond the Bukkit API to compile. Each public method branches on the folia flag. On Bukkit, a
 * location or entity argument is ignored and the task runs on the main thread (or async). On
 * Folia, the call is forwarded by method name and argument count. Delays and periods are clamped
 * to at least one tick, and reflection failures are logged and become null or false results rather
 * than exceptions.
 */
package de.selvano.advancedspawn;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs plugin work on Paper or Folia without taking a hard dependency on either server API.
 */
public final class SchedulerAdapter {

    /**
     * Platform-neutral handle, so callers can stop a timer without knowing whether a BukkitTask or
     * a Folia task object sits behind it.
     */
    public interface Task {
        void cancel();
    }

    private final Plugin plugin;
    private final boolean folia;
    /**
     * These three stay null off Folia; invoke returns null at once for a null target, so a failed
     * lookup makes later calls silent no-ops.
     */
    private Object globalScheduler;
    private Object regionScheduler;
    private Object asyncScheduler;

    public SchedulerAdapter(Plugin plugin) {
        this.plugin = plugin;
        this.folia = detectFolia();
        if (folia) {
            globalScheduler = call(Bukkit.class, "getGlobalRegionScheduler");
            regionScheduler = call(Bukkit.class, "getRegionScheduler");
            asyncScheduler = call(Bukkit.class, "getAsyncScheduler");
        }
    }

    public static boolean detectFolia() {
        try {
            // The mere presence of this class on the classpath is the detection test; nothing is
            // loaded from it.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public boolean isFolia() {
        return folia;
    }

    public void runGlobal(Runnable runnable) {
        if (folia) {
            // Folia's run takes a Consumer that receives the task handle; consumer() adapts the
            // Runnable and discards that handle.
            invoke(globalScheduler, "run", 2, plugin, consumer(runnable));
        } else {
            Bukkit.getScheduler().runTask(plugin, runnable);
        }
    }

    public void runGlobalLater(Runnable runnable, long delayTicks) {
        // Example: a requested delay of 0 or -5 becomes 1, so the task runs on the next tick at
        // the earliest.
        long delay = Math.max(1L, delayTicks);
        if (folia) {
            invoke(globalScheduler, "runDelayed", 3, plugin, consumer(runnable), delay);
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, runnable, delay);
        }
    }

    public Task globalTimer(Runnable runnable, long delayTicks, long periodTicks) {
        long delay = Math.max(1L, delayTicks);
        long period = Math.max(1L, periodTicks);
        if (folia) {
            Object handle = invoke(globalScheduler, "runAtFixedRate", 4, plugin, consumer(runnable), delay, period);
            // If reflection failed, handle is null and this cancel then does nothing, because
            // invoke returns null for a null target.
            return () -> invoke(handle, "cancel", 0);
        }
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, runnable, delay, period);
        return task::cancel;
    }

    public void runAt(Location location, Runnable runnable) {
        if (folia) {
            // Off Folia the location is ignored and the task simply runs on the main thread on the
            // next tick.
            invoke(regionScheduler, "run", 3, plugin, location, consumer(runnable));
        } else {
            Bukkit.getScheduler().runTask(plugin, runnable);
        }
    }

    public void runAtEntity(Entity entity, Runnable runnable) {
        if (folia) {
            // The trailing null is the retired callback of Folia's entity scheduler, so nothing
            // runs if the entity is removed before the task does.
            invoke(call(entity, "getScheduler"), "run", 3, plugin, consumer(runnable), null);
        } else {
            Bukkit.getScheduler().runTask(plugin, runnable);
        }
    }

    public void runAtEntityLater(Entity entity, Runnable runnable, long delayTicks) {
        long delay = Math.max(1L, delayTicks);
        if (folia) {
            invoke(call(entity, "getScheduler"), "runDelayed", 4, plugin, consumer(runnable), null, delay);
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, runnable, delay);
        }
    }

    public Task entityTimer(Entity entity, Runnable runnable, long delayTicks, long periodTicks) {
        long delay = Math.max(1L, delayTicks);
        long period = Math.max(1L, periodTicks);
        if (folia) {
            Object handle = invoke(call(entity, "getScheduler"), "runAtFixedRate", 5, plugin, consumer(runnable), null, delay, period);
            return () -> invoke(handle, "cancel", 0);
        }
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, runnable, delay, period);
        return task::cancel;
    }

    public void runAsync(Runnable runnable) {
        if (folia) {
            invoke(asyncScheduler, "runNow", 2, plugin, consumer(runnable));
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable);
        }
    }

    public void cancelAll() {
        if (folia) {
            invoke(globalScheduler, "cancelTasks", 1, plugin);
            invoke(asyncScheduler, "cancelTasks", 1, plugin);
        } else {
            Bukkit.getScheduler().cancelTasks(plugin);
        }
    }

    /**
     * Bukkit has one main thread that owns every chunk, so the answer there is always true. On
     * Folia, a failed lookup returns null and so counts as not owned.
     */
    public boolean owns(World world, int chunkX, int chunkZ) {
        if (!folia) {
            return true;
        }
        Object owned = invokeStatic("isOwnedByCurrentRegion", world, chunkX, chunkZ);
        return owned instanceof Boolean && (Boolean) owned;
    }

    /**
     * On Bukkit the teleport happens immediately on the calling thread and the future is already
     * complete. On Folia, teleportAsync completes later, and a missing or non-CompletableFuture
     * result yields false.
     */
    public CompletableFuture<Boolean> teleport(Entity entity, Location target) {
        if (folia) {
            Object future = invoke(entity, "teleportAsync", 1, target);
            if (future instanceof CompletableFuture<?> completable) {
                // Boolean.TRUE::equals also maps a null result to false.
                return completable.thenApply(Boolean.TRUE::equals);
            }
            return CompletableFuture.completedFuture(false);
        }
        return CompletableFuture.completedFuture(entity.teleport(target));
    }

    private static Consumer<Object> consumer(Runnable runnable) {
        return ignored -> runnable.run();
    }

    private Object invokeStatic(String name, Object... args) {
        try {
            // Only the (World, int, int) signature is looked up, whatever name is passed.
            Method method = Bukkit.class.getMethod(name, World.class, int.class, int.class);
            return method.invoke(null, args);
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().log(Level.WARNING, "Folia region lookup failed: " + name, exception);
            return null;
        }
    }

    /**
     * A Class target calls a static no-argument method with a null receiver; any other object
     * calls its own public no-argument method.
     */
    private Object call(Object target, String method) {
        Object owner = target instanceof Class<?> ? null : target;
        Class<?> type = target instanceof Class<?> clazz ? clazz : target.getClass();
        try {
            Method found = type.getMethod(method);
            found.setAccessible(true);
            return found.invoke(owner);
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().log(Level.WARNING, "Folia scheduler lookup failed: " + method, exception);
            return null;
        }
    }

    private Object invoke(Object target, String name, int argCount, Object... args) {
        if (target == null) {
            return null;
        }
        // Takes the first public method whose name and parameter count match, without checking
        // parameter types; a type mismatch surfaces as IllegalArgumentException and is logged.
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != argCount) {
                continue;
            }
            try {
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (ReflectiveOperationException | IllegalArgumentException exception) {
                plugin.getLogger().log(Level.WARNING, "Folia scheduler call failed: " + name, exception);
                return null;
            }
        }
        // No matching method yields null without any log line.
        return null;
    }
}
