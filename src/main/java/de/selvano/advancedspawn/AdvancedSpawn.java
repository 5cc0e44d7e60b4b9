/*
 * Bootstraps the plugin when the server enables it. It builds the scheduler wrapper and writes the
 * default config and message files. It loads messages before the config manager that receives
 * them, registers the spawn and warmup listeners, and binds the three commands. Other classes
 * reach the shared services through the getters below, so every field is assigned here before any
 * command or event can use it. On disable, pending scheduled work is cancelled through the same
 * scheduler wrapper.
 */
package de.selvano.advancedspawn;

import de.selvano.advancedspawn.command.AdminCommand;
import de.selvano.advancedspawn.command.SetSpawnCommand;
import de.selvano.advancedspawn.command.SpawnCommand;
import de.selvano.advancedspawn.command.SpawnWarmup;
import de.selvano.advancedspawn.config.ConfigManager;
import de.selvano.advancedspawn.config.MessageManager;
import de.selvano.advancedspawn.listener.SpawnListener;
import de.selvano.advancedspawn.update.UpdateChecker;

import java.util.Objects;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class AdvancedSpawn extends JavaPlugin {

    private MessageManager messages;
    private ConfigManager configManager;
    private UpdateChecker updateChecker;
    private SchedulerAdapter scheduler;
    private SpawnWarmup warmup;

    @Override
    public void onEnable() {
        // Built first so that getScheduler already returns a value to every component constructed
        // later in this method.
        this.scheduler = new SchedulerAdapter(this);
        // Bukkit writes the bundled config.yml only when no file exists yet, so edited values
        // survive restarts.
        saveDefaultConfig();

        messages = new MessageManager(this);
        // Defaults are written before load so that the very first start still finds a messages
        // file to read.
        messages.saveDefaults();
        messages.load();

        // Takes the already loaded MessageManager, which is why messages are set up first.
        configManager = new ConfigManager(this, messages);
        configManager.load();

        updateChecker = new UpdateChecker(this);

        getServer().getPluginManager().registerEvents(new SpawnListener(this), this);
        // Kept in a field because the same instance is both a registered listener and exposed
        // through getWarmup.
        warmup = new SpawnWarmup(this);
        getServer().getPluginManager().registerEvents(warmup, this);

        // getCommand returns null for a command missing from plugin.yml, so requireNonNull makes
        // enabling fail at once instead of at first use.
        Objects.requireNonNull(getCommand("setspawn")).setExecutor(new SetSpawnCommand(this));
        Objects.requireNonNull(getCommand("spawn")).setExecutor(new SpawnCommand(this));
        // One instance serves as both executor and tab completer, so both see the same plugin
        // reference.
        AdminCommand adminCommand = new AdminCommand(this);
        PluginCommand admin = Objects.requireNonNull(getCommand("advancedspawn"));
        admin.setExecutor(adminCommand);
        admin.setTabCompleter(adminCommand);

        getLogger().info(messages.prefixed("plugin-enabled", "AdvancedSpawn successfully enabled!"));
        displayStartupBanner();

        if (configManager.isUpdateCheckEnabled()) {
            // Null is passed as the sender because no one issued this check; it runs only when the
            // config enables update checks.
            updateChecker.check(null);
        }
    }

    @Override
    public void onDisable() {
        // Drops warmups and update callbacks still scheduled, so none runs after the plugin stops.
        scheduler.cancelAll();
    }

    private void displayStartupBanner() {
        getLogger().info("§a§l----------------------------------------------------");
        getLogger().info("§b§l|   _   ||      | |  | |  ||   _   ||  |  | ||       ||       ||      | |       ||       ||   _   || | _ | ||  |  | |");
        getLogger().info("§b§l|  |_|  ||  _    ||  |_|  ||  |_|  ||   |_| ||       ||    ___||  _    ||  _____||    _  ||  |_|  || || || ||   |_| |");
        getLogger().info("§b§l|       || | |   ||       ||       ||       ||       ||   |___ | | |   || |_____ |   |_| ||       ||       ||       |");
        getLogger().info("§b§l|       || |_|   ||       ||       ||  _    ||      _||    ___|| |_|   ||_____  ||    ___||       ||       ||  _    |");
        getLogger().info("§b§l|   _   ||       | |     | |   _   || | |   ||     |_ |   |___ |       | _____| ||   |    |   _   ||   _   || | |   |");
        getLogger().info("§b§l|__| |__||______|   |___|  |__| |__||_|  |__||_______||_______||______| |_______||___|    |__| |__||__| |__||_|  |__|");
        getLogger().info("§a§l----------------------------------------------------");
        getLogger().info("§e§l               By SampleDev                       ");
        getLogger().info("§a§l----------------------------------------------------");
    }

    public MessageManager getMessages() {
        return messages;
    }

    public SchedulerAdapter getScheduler() {
        return scheduler;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public UpdateChecker getUpdateChecker() {
        return updateChecker;
    }

    public SpawnWarmup getWarmup() {
        return warmup;
    }
}
