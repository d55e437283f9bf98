// Stand-in for the Paper server (stubs/), not the real thing: loads the plugin through plugin.yml as Paper does,
// runs its scheduler, events and commands on one tick loop, and writes what players would see as lines of text.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, BukkitScheduler, GlobalRegionScheduler {
    /** What JavaPlugin's constructor takes from the plugin.yml being loaded. */
    public record Loading(StandInServer server, String name, File dataFolder, List<String> commands) {}
    public static Loading loading;
    private static StandInServer current;

    /** Every line written so far. */
    public final List<String> output = new ArrayList<>();
    public final CommandSender console = new ConsoleSender();
    private final PrintStream print;
    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager();
    private final World world = new World();
    private final Map<String, Player> players = new LinkedHashMap<>();
    /** Players who quit, kept as a server keeps their saved data. */
    private final Map<String, Player> left = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<LivingEntity> dying = new ArrayList<>();
    private long currentTick;
    private JavaPlugin plugin;
    private boolean enabled;

    public StandInServer(File pluginsFolder, PrintStream print) {
        this.pluginsFolder = pluginsFolder; this.print = print;
        current = this;
        Bukkit.setServer(this);
    }

    public static StandInServer get() { return current; }
    public static void out(String line) { current.output.add(line); if (current.print != null) current.print.println(line); }
    public static String text(Component c) { return MiniMessage.miniMessage().serialize(c); }

    /** Reads plugin.yml from the classpath, creates its main class with a data folder and its commands, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load() throws Exception {
        Map<String, Object> yml;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) { yml = new Yaml().load(in); }
        String name = (String) yml.get("name");
        Map<String, Object> commands = (Map<String, Object>) yml.getOrDefault("commands", Map.of());
        loading = new Loading(this, name, new File(pluginsFolder, name), new ArrayList<>(commands.keySet()));
        out("Enabling " + name + " v" + yml.get("version"));
        plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
        try { plugin.onEnable(); enabled = true; }
        catch (Throwable t) { out("Error occurred while enabling " + name + ": " + t); }
        return plugin;
    }

    public void stop() {
        if (!enabled) return;
        enabled = false;
        out("Disabling " + plugin.getName());
        // Only onDisable runs, so tasks and listeners stay registered, whereas Bukkit cancels the
        // plugin's tasks and unregisters its listeners when it disables the plugin.
        try { plugin.onDisable(); } catch (Throwable t) { out("Error occurred while disabling " + plugin.getName() + ": " + t); }
    }

    /** One tick: respawns, due tasks in order, then the world. */
    public void tick() {
        currentTick++;
        // Respawn is automatic at 0 0 0 and calls no PlayerRespawnEvent, which Paper calls when a
        // player respawns.
        for (LivingEntity e : dying) { e.revive(); e.teleport(new Location(world, 0, 0, 0)); out(e.getName() + " respawned"); }
        dying.clear();
        for (Task t : new ArrayList<>(tasks)) {
            if (t.cancelled || t.next > currentTick) continue;
            if (t.owner != null && !(t.owner instanceof Player p ? p.isOnline() : t.owner.isValid())) {
                t.cancelled = true;
                if (t.retired != null) t.retired.run();
                continue;
            }
            try { t.body.accept(t); } catch (Throwable e) { out("Task of " + plugin.getName() + " failed: " + e); }
            if (t.period > 0) t.next = currentTick + t.period; else t.cancelled = true;
        }
        tasks.removeIf(t -> t.cancelled);
        world.tick();
    }

    public Task schedule(long delay, long period, Entity owner, Runnable retired, Consumer<? super Task> body) {
        Task t = new Task(body, owner, retired, Math.max(0, period));
        t.next = currentTick + Math.max(1, delay);
        tasks.add(t);
        return t;
    }

    public Player join(String name, boolean op) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        Player p = left.containsKey(name) ? left.remove(name).rejoin() : new Player(name, op, new Location(world, 0, 0, 0));
        // No PlayerJoinEvent is called, unlike Paper, which calls it on every join.
        players.put(name, p);
        out(name + " joined the game");
        return p;
    }

    public void quit(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.remove();
        players.remove(p.getName());
        left.put(p.getName(), p);
        out(p.getName() + " left the game");
    }

    /** A player dies with PlayerDeathEvent and respawns at the next tick; other entities are removed. */
    public void died(LivingEntity e) {
        out(e.getName() + " died");
        if (e instanceof Player p) { pluginManager.callEvent(new PlayerDeathEvent(p)); dying.add(p); }
        else e.remove();
    }

    /** A snowball from the eye at 1.5 along the look; null when the launch event was cancelled. */
    public Snowball launch(LivingEntity shooter, ItemStack thrown) {
        Location eye = shooter.getEyeLocation();
        ItemStack one = thrown.clone();
        one.setAmount(1);
        Snowball ball = new Snowball(eye, shooter instanceof ProjectileSource s ? s : null, one);
        ball.setVelocity(eye.getDirection().multiply(1.5));
        ProjectileLaunchEvent event = new ProjectileLaunchEvent(ball);
        pluginManager.callEvent(event);
        if (event.isCancelled()) { ball.remove(); out("Snowball launch by " + shooter.getName() + " cancelled"); return null; }
        out("Snowball launched by " + shooter.getName() + " at " + eye);
        return ball;
    }

    public void projectileHit(Projectile p, Entity hit) {
        out(p.getName() + " hit " + (hit == null ? "the ground" : hit.getName()) + " at " + p.getLocation());
        // The event carries only the projectile, whereas Paper's also names the entity or block
        // that was hit.
        pluginManager.callEvent(new ProjectileHitEvent(p));
        p.remove();
    }

    /** Runs "/label args" for a sender, or prints its completions. */
    public void dispatch(CommandSender sender, String line, boolean tab) {
        String[] parts = tab ? line.substring(1).split(" ", -1) : line.substring(1).trim().split("\\s+");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = enabled && loading.commands().contains(label) ? plugin.getCommand(label) : null;
        if (command == null) { out("Unknown command: /" + label); return; }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        // The executor's boolean result is ignored and no plugin.yml permission is tested, whereas
        // Bukkit tests the permission first and sends the usage text when onCommand returns false.
        try {
            if (tab) out("[" + sender.getName() + " tab] " + (command.getTabCompleter() == null ? List.of() : command.getTabCompleter().onTabComplete(sender, command, label, args)));
            else if (command.getExecutor() != null) command.getExecutor().onCommand(sender, command, label, args);
        } catch (Throwable t) {
            out("Command /" + label + " failed: " + t);
        }
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return this; }
    public GlobalRegionScheduler getGlobalRegionScheduler() { return this; }
    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    public Player getPlayerExact(String name) {
        for (Player p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        // Takes the first player in join order whose name starts with the text, whereas Bukkit
        // picks the prefix match whose name length is closest to the text.
        for (Player p : players.values()) if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) return p;
        return null;
    }
    public Player getPlayer(UUID id) {
        for (Player p : players.values()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }
    public List<World> getWorlds() { return List.of(world); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(delay, 0, null, null, t -> task.run()); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(delay, Math.max(1, period), null, null, t -> task.run()); }
    /**
     * Delays and periods below 1 are raised to 1, whereas Folia's global scheduler rejects them
     * with IllegalArgumentException.
     */
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay) { return schedule(delay, 0, null, null, task); }
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period) { return schedule(delay, Math.max(1, period), null, null, task); }

    /** The console has every permission. */
    public static class ConsoleSender implements CommandSender {
        public String getName() { return "console"; }
        public void sendMessage(String message) { out("[console] " + message); }
        public boolean hasPermission(String permission) { return true; }
    }

    /** A task of the tick loop, as either scheduler hands it out. */
    public static class Task implements BukkitTask, ScheduledTask {
        private final Consumer<? super Task> body;
        private final Entity owner;
        private final Runnable retired;
        private final long period;
        private long next;
        private boolean cancelled;
        Task(Consumer<? super Task> body, Entity owner, Runnable retired, long period) { this.body = body; this.owner = owner; this.retired = retired; this.period = period; }

        public void cancel() { cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    /** Folia's per-entity scheduler: its tasks run while the entity is there. */
    public static class EntityTasks implements EntityScheduler {
        private final Entity entity;
        public EntityTasks(Entity entity) { this.entity = entity; }

        public boolean run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) { current.schedule(1, 0, entity, retired, task); return true; }
        /**
         * As in the global scheduler, delays and periods below 1 are raised to 1 where Folia's
         * entity scheduler throws IllegalArgumentException.
         */
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay) { return current.schedule(delay, 0, entity, retired, task); }
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay, long period) { return current.schedule(delay, Math.max(1, period), entity, retired, task); }
    }
}
