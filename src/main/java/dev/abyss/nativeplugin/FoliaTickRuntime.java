/*
 * Drives per-tick plugin work on Folia, where per-player state has to be handled on each player's
 * own region thread. One repeating task on the global region scheduler bumps the plugin's
 * tickCount field and sweeps expired cooldowns once a minute. It then hands each online player a
 * one-shot task on that player's entity scheduler. The player task reads and writes plugin fields
 * and calls the plugin's private methods by reflection, so install must store the plugin before
 * the first tick runs. The static fields are shared across threads and are declared atomic or
 * volatile.
 */
package dev.abyss.nativeplugin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class FoliaTickRuntime {
    /**
     * Blocks a second install; it is reset on failure and by shutdown, so installation can be
     * tried again.
     */
    private static final AtomicBoolean installed = new AtomicBoolean();
    /**
     * Set by enableEffects and never cleared here; when true, player ticks also spawn particles
     * for stunned or wing-boosted players.
     */
    private static volatile boolean effects;
    private static volatile Object globalTask;
    private static volatile Object plugin;
    private FoliaTickRuntime() {}

    public static void enableEffects(Object p) {
        // The flag is set before installing, so effects apply even when the bridge is already
        // running and install returns early.
        effects = true;
        if (SchedulerCompat.isFolia()) install(p);
    }

    public static void install(Object p) {
        // Returns at once off Folia or when another call already won the compareAndSet, so only
        // the first successful caller stores its plugin.
        if (!SchedulerCompat.isFolia() || !installed.compareAndSet(false, true)) return;
        // Stored before scheduling because globalTick, playerTick and log all read it.
        plugin = p;
        try {
            Object server = Class.forName("org.bukkit.Bukkit").getMethod("getServer").invoke(null);
            Object grs = server.getClass().getMethod("getGlobalRegionScheduler").invoke(server);
            Consumer<Object> task = ignored -> globalTick();
            // Initial delay and period are 1 tick each; the consumer ignores the task handle it is
            // given.
            globalTask = SchedulerCompat.callCompatible(grs, "runAtFixedRate", p, task, 1L, 1L);
        } catch (Throwable t) {
            // A failed scheduling clears the guard so a later install attempt can run.
            installed.set(false);
            log("Folia tick bridge failed: " + t.getClass().getSimpleName());
        }
    }

    public static void shutdown() {
        // Cancel errors are swallowed so the reset below always happens.
        try { if (globalTask != null) SchedulerCompat.callCompatible(globalTask, "cancel"); } catch (Throwable ignored) {}
        globalTask = null;
        installed.set(false);
    }

    private static void globalTick() {
        try {
            // Captured once, so every player task spawned by this tick sees the same timestamp.
            long now = System.currentTimeMillis();
            Object p = plugin;
            // tickCount is read as a Number and written back boxed as a Long; the new value also
            // drives the every-20-ticks check in playerTick.
            long next = ((Number) getField(p, "tickCount")).longValue() + 1L;
            setField(p, "tickCount", next);
            // Sweeps at most once per 60 seconds: with the last sweep at 100000 ms, a tick at
            // 159999 skips and a tick at 160000 sweeps.
            if (now - ((Number) getField(p, "lastRareCustomCooldownSweepMs")).longValue() >= 60_000L) {
                cleanupMap(p, "redlineCd", now);
                cleanupMap(p, "puzzleCd", now);
                cleanupMap(p, "wingsCd", now);
                setField(p, "lastRareCustomCooldownSweepMs", now);
            }
            Class<?> bukkitClass = Class.forName("org.bukkit.Bukkit");
            Object players = bukkitClass.getMethod("getOnlinePlayers").invoke(null);
            if (players instanceof Iterable<?> it) for (Object player : it) schedulePlayer(player, now, next);
        } catch (Throwable ignored) {}
    }

    private static void schedulePlayer(Object player, long now, long tick) {
        try {
            Object scheduler = player.getClass().getMethod("getScheduler").invoke(player);
            Consumer<Object> task = ignored -> playerTick(player, now, tick);
            // The null third argument is the retired callback, so nothing runs if the player is
            // gone before the task fires.
            SchedulerCompat.callCompatible(scheduler, "run", plugin, task, null);
        } catch (Throwable ignored) {}
    }

    private static void playerTick(Object player, long now, long next) {
        try {
            WingSpeedRuntime.apply(plugin, player);
            UUID id = (UUID) call(player, "getUniqueId");
            Map<UUID,Integer> mace = (Map<UUID,Integer>) getField(plugin, "mace");
            // A positive mace count drops to 0 once the player is on the ground; a missing entry
            // counts as 0.
            if (Boolean.TRUE.equals(call(player, "isOnGround")) && mace.getOrDefault(id, 0) > 0) mace.put(id, 0);
            Map<UUID,Long> crumble = (Map<UUID,Long>) getField(plugin, "crumbleUntil");
            long end = crumble.getOrDefault(id,0L);
            // An elapsed crumble end calls endCrumble and is then treated as none, so the
            // mazeheart revert below can run in the same tick.
            if (end > 0 && end <= now) { invokePrivate(plugin, "endCrumble", player); end = 0L; }
            // Runs only on ticks divisible by 20, for example next 40 but not 41, and only while
            // no crumble is pending.
            if (end <= 0 && next % 20L == 0L) invokePrivate(plugin, "revertMazehearts", player);
            invokePrivate(plugin, "updateScarletModifiers", player);
            invokePrivate(plugin, "drawOriginalActionBar", player, now);
            // The stun and wing checks only test whether the player's UUID is a key; the map
            // values are not read.
            if (effects) {
                Map<UUID,?> stun = (Map<UUID,?>) getField(plugin, "stunTasks");
                if (stun.containsKey(id)) spawnSimpleDust(player, "SQUID_INK", 2);
                Map<UUID,?> wings = (Map<UUID,?>) getField(plugin, "wingBoostTasks");
                if (wings.containsKey(id)) spawnSimpleDust(player, "FLAME", 1);
            }
        } catch (Throwable ignored) {}
    }

    private static void cleanupMap(Object p, String field, long now) throws Exception {
        Map<?, Long> map = (Map<?,Long>) getField(p, field);
        // Entries expire when their stored time is at or before now, so a value of 1000 is removed
        // at now 1000; null values are kept.
        map.entrySet().removeIf(e -> e.getValue() != null && e.getValue() <= now);
    }

    private static void spawnSimpleDust(Object player, String particle, int count) {
        try {
            Object loc = call(player, "getLocation");
            Object world = call(player, "getWorld");
            // The particle constant is looked up by name, so an unknown name throws and is
            // swallowed.
            Object particleType = Class.forName("org.bukkit.Particle").getField(particle).get(null);
            SchedulerCompat.callCompatible(world, "spawnParticle", particleType, loc, count, 0.15, 0.25, 0.15, 0.01);
        } catch (Throwable ignored) {}
    }

    /**
     * Walks from the runtime class up through its superclasses and returns the first declared
     * field with that name, whatever its access.
     */
    private static Object getField(Object target, String name) throws Exception {
        Class<?> cls = target.getClass();
        while (cls != null) {
            try { Field f = cls.getDeclaredField(name); f.setAccessible(true); return f.get(target); }
            catch (NoSuchFieldException ignored) { cls = cls.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        Class<?> cls = target.getClass();
        while (cls != null) {
            try { Field f = cls.getDeclaredField(name); f.setAccessible(true); f.set(target, value); return; }
            catch (NoSuchFieldException ignored) { cls = cls.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Matches on name and argument count only, taking the first hit class by class from the most
     * derived; argument types are not checked before invoke.
     */
    private static Object invokePrivate(Object target, String method, Object... args) throws Exception {
        Class<?> cls = target.getClass();
        while (cls != null) {
            for (Method m : cls.getDeclaredMethods()) if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true); return m.invoke(target, args);
            }
            cls = cls.getSuperclass();
        }
        throw new NoSuchMethodException(method);
    }

    private static Object call(Object target, String method, Object... args) throws Exception { return SchedulerCompat.callCompatible(target, method, args); }
    /**
     * Logs through the stored plugin's getLogger().info and does nothing if any step fails.
     */
    private static void log(String msg) { try { SchedulerCompat.callCompatible(SchedulerCompat.callCompatible(plugin, "getLogger"), "info", msg); } catch (Throwable ignored) {} }
}
