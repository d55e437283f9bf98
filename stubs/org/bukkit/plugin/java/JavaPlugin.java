// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;
import standin.StandInServer;

/** Takes its name, data folder and commands from the plugin.yml the server is loading. */
public abstract class JavaPlugin implements Plugin {
    private final Server server;
    private final String name;
    private final File dataFolder;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Logger logger;
    private FileConfiguration config;

    protected JavaPlugin() {
        StandInServer.Loading loading = StandInServer.loading;
        server = loading.server(); name = loading.name(); dataFolder = loading.dataFolder();
        for (String command : loading.commands()) commands.put(command, new PluginCommand(command));
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { StandInServer.out("[" + name + "] " + (r.getLevel() == Level.INFO ? "" : r.getLevel() + ": ") + r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    public void onEnable() {}
    public void onDisable() {}
    public String getName() { return name; }
    public Server getServer() { return server; }
    public Logger getLogger() { return logger; }
    /**
     * This is an exact, case-sensitive lookup, whereas Bukkit lowercases the name and also tries
     * the plugin-prefixed form.
     */
    public PluginCommand getCommand(String command) { return commands.get(command); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Copies the bundled config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        // Loads the data-folder file, or the bundled one only when that file is absent, whereas
        // Bukkit loads the file and sets the bundled config.yml as its defaults, so keys missing
        // from the file fall back there.
        try (InputStream in = file.exists() ? new FileInputStream(file) : getClass().getClassLoader().getResourceAsStream("config.yml")) {
            config = new FileConfiguration(in == null ? null : new Yaml().load(in));
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
