/*
 * Stand-in for the host server that runs the plug-in (Paper), which is not rebuilt here. It creates
 * the worlds it is given, loads a plug-in through its plugin.yml and enables it, runs scheduled
 * tasks on one server thread at 20 ticks a second and async tasks on other threads, calls the
 * listeners' @EventHandler methods, and lets players join, quit, move, take damage and run
 * commands. What a caller asks of it runs on the server thread. Tests drive it in-process;
 * StandInConsole gives it a console. Log lines and messages are printed to the given stream.
 */
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {

    private static final long TICK_NANOS = 50_000_000L;

    private final File folder;
    private final PrintStream out;
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<RegisteredHandler> handlers = new ArrayList<>();
    private final Map<String, OnlinePlayer> players = new ConcurrentHashMap<>();
    private final Set<String> joinedBefore = new HashSet<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Recipient console = new Recipient("CONSOLE");
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private final Thread thread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private volatile long currentTick;

    /**
     * Creates the named worlds, none when no name is given, and starts the server thread.
     */
    public StandInServer(File folder, PrintStream out, String... worldNames) {
        this.folder = folder;
        this.out = out;
        for (String name : worldNames) {
            createWorld(name);
        }
        Bukkit.setServer(this);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Adds a world with its spawn at 0.5 64 0.5, as a world loaded while the server runs.
     */
    public World createWorld(String name) {
        World world = new World(name, 0.5, 64, 0.5);
        worlds.add(world);
        return world;
    }

    /**
     * Loads the plug-in whose plugin.yml and classes the loader holds, with its data folder in
     * plugins/NAME/ under the server folder, and enables it. One that fails to enable is logged
     * and disabled.
     */
    public JavaPlugin load(ClassLoader loader) {
        return sync(() -> {
            PluginDescriptionFile description;
            try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
                if (in == null) {
                    throw new IllegalArgumentException("No plugin.yml found");
                }
                description = new PluginDescriptionFile(in);
            }
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                    .getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(folder, "plugins/" + description.getName()),
                    logger(description.getName()));
            plugins.add(plugin);
            plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
            try {
                plugin.setEnabled(true);
            } catch (RuntimeException | LinkageError e) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling", e);
                disable(plugin);
            }
            return plugin;
        });
    }

    /**
     * Disables every enabled plug-in, the last loaded first; the server goes on ticking.
     */
    public void disablePlugins() {
        sync(() -> {
            for (int i = plugins.size() - 1; i >= 0; i--) {
                disable(plugins.get(i));
            }
            return null;
        });
    }

    /**
     * Unlike the server, disabling here neither cancels the plug-in's scheduled tasks nor
     * unregisters its listeners, so both go on running after the plug-in is disabled.
     */
    private void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getName());
        try {
            plugin.setEnabled(false);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling", e);
        }
    }

    /**
     * Disables the plug-ins, then ends the server thread.
     */
    public void stop() throws InterruptedException {
        disablePlugins();
        running = false;
        thread.join();
        async.shutdownNow();
    }

    /**
     * Lets the server run this many ticks before returning.
     */
    public void waitTicks(long ticks) throws InterruptedException {
        long target = currentTick + ticks;
        while (currentTick < target) {
            Thread.sleep(5);
        }
    }

    public OnlinePlayer join(String name, boolean op) {
        return sync(() -> {
            if (players.containsKey(name)) {
                throw new IllegalArgumentException(name + " is online already");
            }
            if (worlds.isEmpty()) {
                throw new IllegalStateException("The server has no world to join");
            }
            // A returning player starts at the first world's spawn again, where a real server
            // would put them back where they quit.
            OnlinePlayer player = new OnlinePlayer(name, op, !joinedBefore.add(name), worlds.get(0).getSpawnLocation());
            players.put(name, player);
            callEvent(new PlayerJoinEvent(player));
            return player;
        });
    }

    public void quit(String name) {
        sync(() -> {
            OnlinePlayer player = getPlayer(name);
            callEvent(new PlayerQuitEvent(player));
            players.remove(name);
            player.online = false;
            return null;
        });
    }

    /**
     * Moves the player from where they stand to x y z in the named world, or in their own world
     * when worldName is null. They stand there afterwards unless the event teleported them.
     */
    public void move(String name, double x, double y, double z, String worldName) {
        sync(() -> {
            OnlinePlayer player = getPlayer(name);
            Location from = player.location;
            World world = worldName == null ? from.getWorld() : getWorld(worldName);
            if (world == null) {
                throw new IllegalArgumentException("No world named " + worldName);
            }
            Location to = new Location(world, x, y, z, from.getYaw(), from.getPitch());
            int teleports = player.teleports;
            callEvent(new PlayerMoveEvent(player, from, to));
            if (player.teleports == teleports) {
                player.location = to;
            }
            return null;
        });
    }

    public void damage(String name) {
        sync(() -> {
            callEvent(new EntityDamageEvent(getPlayer(name)));
            return null;
        });
    }

    /**
     * Runs a command line, without its slash, as the sender typed it.
     */
    public void command(CommandSender sender, String line) {
        sync(() -> {
            String[] words = line.trim().split("\\s+");
            PluginCommand command = find(words[0]);
            if (command == null) {
                sender.sendMessage("Unknown command: " + words[0]);
                return null;
            }
            try {
                // The server checks the command's permission first and sends its usage when
                // onCommand returns false. Here the executor runs for any sender and its return
                // value is ignored.
                command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
            } catch (RuntimeException e) {
                print("[SEVERE] Command '" + line + "' failed: " + e);
                sender.sendMessage("An internal error occurred while running this command");
            }
            return null;
        });
    }

    /**
     * Returns the completions for the last word of a command line; a line that ends in a space
     * completes an empty word.
     */
    public List<String> tabComplete(CommandSender sender, String line) {
        return sync(() -> {
            String[] words = line.stripLeading().split(" ", -1);
            PluginCommand command = find(words[0]);
            if (command == null || command.getTabCompleter() == null || words.length < 2) {
                return List.of();
            }
            // Unlike the server, a completer that returns null gives no completions here rather
            // than the names of online players, and a line of one word completes no command names.
            List<String> completions = command.getTabCompleter().onTabComplete(sender, command, words[0],
                    Arrays.copyOfRange(words, 1, words.length));
            return completions == null ? List.of() : completions;
        });
    }

    private PluginCommand find(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.isEnabled() ? plugin.getCommand(label.toLowerCase(Locale.ROOT)) : null;
            if (command != null && command.getExecutor() != null) {
                return command;
            }
        }
        return null;
    }

    public OnlinePlayer getPlayer(String name) {
        OnlinePlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        return player;
    }

    public Recipient getConsole() {
        return console;
    }

    /**
     * Every log line of the plug-ins and the server so far, as printed.
     */
    public List<String> getLog() {
        return log;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public World getWorld(String name) {
        // The match is case-sensitive here, whereas the server finds a world by its lower-cased
        // name.
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored. The server refuses to register for a plug-in that is not
        // enabled; this registers for any, and a handler stays for good.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                handlers.add(new RegisteredHandler(listener, method, handler.priority()));
            }
        }
        handlers.sort(Comparator.comparing(RegisteredHandler::priority));
    }

    private void callEvent(Object event) {
        for (RegisteredHandler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                print("[SEVERE] Could not pass " + event.getClass().getSimpleName() + " to "
                        + handler.listener().getClass().getSimpleName() + ": " + e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period below 1 becomes 1 here, so a negative period repeats every tick, where the
        // server runs such a task only once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task handle = new Task(plugin, task, 0);
        async.execute(() -> {
            if (!handle.cancelled) {
                run(handle);
            }
        });
        return handle;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    /**
     * A period of 0 runs the task once.
     */
    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, period);
        task.nextTick = currentTick + Math.max(1, delay);
        tasks.add(task);
        return task;
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            try {
                Runnable job = jobs.poll(next - System.nanoTime(), TimeUnit.NANOSECONDS);
                if (job != null) {
                    job.run();
                    continue;
                }
            } catch (InterruptedException e) {
                return;
            }
            long tick = ++currentTick;
            for (Task task : tasks) {
                if (task.cancelled) {
                    tasks.remove(task);
                } else if (task.nextTick <= tick) {
                    if (task.period > 0) {
                        task.nextTick += task.period;
                    } else {
                        tasks.remove(task);
                    }
                    run(task);
                }
            }
            next += TICK_NANOS;
        }
    }

    private void run(Task task) {
        try {
            task.runnable.run();
        } catch (RuntimeException e) {
            print("[SEVERE] A task of " + task.plugin.getClass().getSimpleName() + " failed: " + e);
        }
    }

    /**
     * Runs the work on the server thread and waits for it; its exception reaches the caller.
     */
    private <T> T sync(Callable<T> work) {
        FutureTask<T> job = new FutureTask<>(work);
        if (Thread.currentThread() == thread) {
            job.run();
        } else {
            jobs.add(job);
        }
        try {
            return job.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(e.getCause().toString(), e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private void print(String line) {
        log.add(line);
        out.println(line);
    }

    /**
     * A permission that no plug-in declares is for operators only.
     */
    private boolean permits(String permission, boolean op) {
        for (JavaPlugin plugin : plugins) {
            String byDefault = plugin.getDescription().getPermissionDefault(permission);
            if (byDefault != null) {
                // Only the exact spelling "not op" gives the permission to non-operators here. The
                // server also reads "notop", "!op" and similar spellings that way, but this treats
                // them as operator-only.
                return switch (byDefault.toLowerCase(Locale.ROOT)) {
                    case "true" -> true;
                    case "false" -> false;
                    case "not op" -> !op;
                    default -> op;
                };
            }
        }
        return op;
    }

    private record RegisteredHandler(Listener listener, Method method, EventPriority priority) {
    }

    private static final class Task implements BukkitTask {

        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextTick;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable runnable, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * The console, which has every permission, and the part of a player that gets messages.
     */
    public class Recipient implements CommandSender {

        private final String name;
        private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

        private Recipient(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            out.println("[to " + (this == console ? "console" : name) + "] " + message);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        /**
         * Every message this sender got, oldest first.
         */
        public List<String> getMessages() {
            return messages;
        }
    }

    public final class OnlinePlayer extends Recipient implements Player {

        private final UUID uniqueId;
        private final boolean op;
        private final boolean playedBefore;
        private volatile Location location;
        private volatile boolean online = true;
        private int teleports;

        private OnlinePlayer(String name, boolean op, boolean playedBefore, Location location) {
            super(name);
            this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.op = op;
            this.playedBefore = playedBefore;
            this.location = location;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permits(permission, op);
        }

        @Override
        public UUID getUniqueId() {
            return uniqueId;
        }

        /** Each call gives a new copy, as on a real server. */
        @Override
        public Location getLocation() {
            Location at = location;
            return new Location(at.getWorld(), at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch());
        }

        @Override
        public boolean teleport(Location target) {
            // The server fires a PlayerTeleportEvent that may stop the teleport. Here no event is
            // fired and the move always succeeds.
            location = target;
            teleports++;
            return true;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public boolean hasPlayedBefore() {
            return playedBefore;
        }

        /**
         * The stand-in deals no fall damage, so there is nothing to reset.
         */
        @Override
        public void setFallDistance(float distance) {
        }
    }
}
