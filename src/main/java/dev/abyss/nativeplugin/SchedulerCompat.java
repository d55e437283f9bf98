/*
 * Runs plugin tasks on either the regular Bukkit scheduler or Folia's region and entity
 * schedulers, deciding anew on each call by probing the server through reflection. runLater and
 * runTimer call Bukkit's runTaskLater or runTaskTimer directly when Folia is absent; otherwise
 * they go through schedule, as do calls on the BukkitScheduler proxy from getScheduler. schedule
 * sends a task to the scheduler of an entity found inside the runnable, hands two stack-recognized
 * cases to FoliaTickRuntime, or falls back to the global region scheduler, recording each Folia
 * handle in a shared set. Callers get BukkitTask proxies over those handles, and shutdown cancels
 * every recorded handle before shutting FoliaTickRuntime down.
 */
package dev.abyss.nativeplugin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.scheduler.BukkitScheduler;

/**
 * Folia-compatible scheduler shim.
 *
 * Uses Folia's region and entity schedulers when Folia is present and the
 * regular Bukkit scheduler otherwise, all through reflection.
 */
public final class SchedulerCompat {
    private SchedulerCompat() {}

    /**
     * Built lazily on the first Folia call to getScheduler and reused after that; volatile so
     * other threads read the stored proxy.
     */
    private static volatile BukkitScheduler foliaProxy;
    /**
     * Concurrent set of live Folia task handles, added to by schedule and removed from by task
     * threads, by cancel on a task proxy and by shutdown.
     */
    private static final Set<Object> foliaTasks = ConcurrentHashMap.newKeySet();

    /**
     * Folia is reported only when the server has getGlobalRegionScheduler and either its class
     * name contains "folia" or the RegionizedServer class loads; any reflective failure, such as a
     * missing Bukkit class, gives false. Nothing is cached, so every call repeats these lookups.
     */
    public static boolean isFolia() {
        try {
            Object server = Class.forName("org.bukkit.Bukkit").getMethod("getServer").invoke(null);
            // Throws when the server has no global region scheduler.
            server.getClass().getMethod("getGlobalRegionScheduler");
            return server.getClass().getName().toLowerCase(Locale.ROOT).contains("folia") || classExists("io.papermc.paper.threadedregions.RegionizedServer");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Without Folia this returns Bukkit's own scheduler; with Folia it returns a proxy that serves
     * only runTaskLater and runTaskTimer plus the Object methods.
     */
    public static BukkitScheduler getScheduler() {
        try {
            if (!isFolia()) {
                return (BukkitScheduler) Class.forName("org.bukkit.Bukkit").getMethod("getScheduler").invoke(null);
            }
            BukkitScheduler cached = foliaProxy;
            if (cached != null) return cached;
            Class<?> iface = Class.forName("org.bukkit.scheduler.BukkitScheduler");
            foliaProxy = (BukkitScheduler) Proxy.newProxyInstance(SchedulerCompat.class.getClassLoader(), new Class[]{iface}, (proxy, method, args) -> {
                String name = method.getName();
                // Only the three-argument runTaskLater and four-argument runTaskTimer shapes are
                // matched; the delay is clamped later inside schedule, not here.
                if (name.equals("runTaskLater") && args != null && args.length == 3) {
                    return schedule(args[0], (Runnable) args[1], ((Number)args[2]).longValue(), 0L);
                }
                if (name.equals("runTaskTimer") && args != null && args.length == 4) {
                    return schedule(args[0], (Runnable) args[1], ((Number)args[2]).longValue(), ((Number)args[3]).longValue());
                }
                if (name.equals("toString")) return "Abyss-FoliaSchedulerBridge";
                if (name.equals("hashCode")) return System.identityHashCode(proxy);
                if (name.equals("equals")) return proxy == args[0];
                // Thrown when the proxy method is called, outside this method's try, so the caller
                // receives the UnsupportedOperationException itself.
                throw new UnsupportedOperationException("Scheduler method not used by Abyss: " + name);
            });
            return foliaProxy;
        } catch (Throwable t) {
            throw new RuntimeException("Unable to resolve scheduler", t);
        }
    }

    /**
     * The delay is raised to at least 1 on both paths, so runLater(p, r, 0) waits 1 tick. The long
     * reaches runTaskLater because callCompatible matches a boxed Long against a long parameter.
     */
    public static Object runLater(Object plugin, Runnable runnable, long delayTicks) {
        if (!isFolia()) {
            try {
                Object scheduler = Class.forName("org.bukkit.Bukkit").getMethod("getScheduler").invoke(null);
                return callCompatible(scheduler, "runTaskLater", plugin, runnable, Math.max(1L, delayTicks));
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
        return schedule(plugin, runnable, Math.max(1L, delayTicks), 0L);
    }

    /**
     * On Bukkit the delay and period pass through unchanged; on Folia, schedule raises them to at
     * least 1 for the entity and global schedulers.
     */
    public static Object runTimer(Object plugin, Runnable runnable, long delayTicks, long periodTicks) {
        if (!isFolia()) {
            try {
                Object scheduler = Class.forName("org.bukkit.Bukkit").getMethod("getScheduler").invoke(null);
                return callCompatible(scheduler, "runTaskTimer", plugin, runnable, delayTicks, periodTicks);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
        return schedule(plugin, runnable, delayTicks, periodTicks);
    }

    /**
     * A period of 0 or less means a one-shot delayed task; a positive period means a repeating
     * one.
     */
    private static Object schedule(Object plugin, Runnable runnable, long delayTicks, long periodTicks) {
        try {
            // A non-null Entity held in a field of the runnable moves the task onto that entity's
            // own scheduler.
            Object entity = findCapturedEntity(runnable);
            // Folia schedulers pass the task handle to a Consumer. A delayed task drops its handle
            // from the set below once it has run, and any task once its entity has gone.
            Consumer<Object> task = handle -> { try { runnable.run(); } finally { if (periodTicks <= 0L) foliaTasks.remove(handle); } };
            // One-element array so the retired callback can read the handle that is only assigned
            // after scheduling returns.
            Object[] scheduled = new Object[1];
            Runnable retired = () -> foliaTasks.remove(scheduled[0]);
            Object result;
            if (entity != null) {
                Object entityScheduler = entity.getClass().getMethod("getScheduler").invoke(entity);
                // Folia schedulers refuse delays or periods below 1, so both are raised to at
                // least 1. For example, runTimer(p, r, 0, 20) first runs after 1 tick.
                if (periodTicks > 0L) result = callCompatible(entityScheduler, "runAtFixedRate", plugin, task, retired, Math.max(1L, delayTicks), Math.max(1L, periodTicks));
                else result = callCompatible(entityScheduler, "runDelayed", plugin, task, retired, Math.max(1L, delayTicks));
            } else if (periodTicks == 1L && stackContains("dev.abyss.nativeplugin.AbyssPlugin", "onEnable")) {
                // The per-tick timer started from onEnable is handed over to FoliaTickRuntime.
                FoliaTickRuntime.install(plugin);
                // The returned proxy wraps null, so its cancel does nothing, isCancelled reports
                // true, and nothing is added to the task set.
                return bukkitTaskProxy(null);
            } else if (periodTicks > 0L && stackContainsClass("dev.abyss.nativeplugin.OriginalEffectsRuntime")) {
                // Repeating effect tasks are handed over to FoliaTickRuntime.
                FoliaTickRuntime.enableEffects(plugin);
                return bukkitTaskProxy(null);
            } else {
                // The global scheduler takes no retired callback, so tasks here leave the set only
                // by finishing, cancel or shutdown.
                Object server = Class.forName("org.bukkit.Bukkit").getMethod("getServer").invoke(null);
                Object global = server.getClass().getMethod("getGlobalRegionScheduler").invoke(server);
                if (periodTicks > 0L) result = callCompatible(global, "runAtFixedRate", plugin, task, Math.max(1L, delayTicks), Math.max(1L, periodTicks));
                else result = callCompatible(global, "runDelayed", plugin, task, Math.max(1L, delayTicks));
            }
            // Tasks stay in this set until they finish, are cancelled or shutdown comes.
            scheduled[0] = result;
            // A null result is not recorded but is still wrapped, which gives a proxy that reports
            // itself cancelled.
            if (result != null) foliaTasks.add(result);
            return bukkitTaskProxy(result);
        } catch (Throwable t) {
            throw new RuntimeException("Folia scheduling failed", t);
        }
    }

    /**
     * Iterates over a copy because running tasks may remove themselves from the set during the
     * loop. A failing cancel is ignored so the remaining handles are still cancelled.
     */
    public static void shutdown(Object owner) {
        for (Object task : new ArrayList<>(foliaTasks)) {
            try { callCompatible(task, "cancel"); } catch (Throwable ignored) {}
        }
        foliaTasks.clear();
        FoliaTickRuntime.shutdown();
    }

    /**
     * cancel forwards to the Folia handle and drops it from the task set; isCancelled answers true
     * for a null handle, false when the reflective call fails, and otherwise the handle's own
     * result.
     */
    private static Object bukkitTaskProxy(Object foliaTask) throws Exception {
        Class<?> iface = Class.forName("org.bukkit.scheduler.BukkitTask");
        return Proxy.newProxyInstance(SchedulerCompat.class.getClassLoader(), new Class[]{iface}, (proxy, method, args) -> {
            if (method.getName().equals("cancel")) {
                if (foliaTask != null) { try { callCompatible(foliaTask, "cancel"); } catch (Throwable ignored) {} foliaTasks.remove(foliaTask); }
                return null;
            }
            if (method.getName().equals("isCancelled")) {
                if (foliaTask == null) return true;
                try { return callCompatible(foliaTask, "isCancelled"); } catch (Throwable ignored) { return false; }
            }
            if (method.getName().equals("toString")) return "AbyssScheduledTask";
            // Any other method gets a default value.
            if (method.getReturnType() == boolean.class) return false;
            if (method.getReturnType() == int.class) return -1;
            return null;
        });
    }

    /**
     * Walks the runnable's class and then each superclass, making every declared field accessible,
     * private ones included, and returns the first non-null Entity value. Fields that cannot be
     * read are skipped; null comes back when none match or the Entity class is absent.
     */
    private static Object findCapturedEntity(Runnable runnable) {
        try {
            Class<?> entityType = Class.forName("org.bukkit.entity.Entity");
            Class<?> c = runnable.getClass();
            while (c != null) {
                for (Field f : c.getDeclaredFields()) {
                    try {
                        f.setAccessible(true);
                        Object v = f.get(runnable);
                        if (v != null && entityType.isInstance(v)) return v;
                    } catch (Throwable ignored) {}
                }
                c = c.getSuperclass();
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Picks the first public method, inherited ones included, whose name and parameter count match
     * and whose every argument fits its parameter type. Primitive parameters accept only their
     * exact wrapper, with no widening: an Integer will not match a long, so tick values must
     * arrive as Long. With no match it throws NoSuchMethodException naming the class, method and
     * argument count.
     */
    static Object callCompatible(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Class<?>[] types = m.getParameterTypes();
            boolean ok = true;
            for (int i = 0; i < types.length; i++) {
                // Null fits any reference parameter but no primitive one, since a null cannot be
                // unboxed.
                if (args[i] == null) { if (types[i].isPrimitive()) { ok = false; break; } continue; }
                Class<?> t = types[i].isPrimitive() ? wrap(types[i]) : types[i];
                if (!t.isInstance(args[i])) { ok = false; break; }
            }
            if (ok) return m.invoke(target, args);
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name + "/" + args.length);
    }

    /**
     * Maps each primitive type to its wrapper class for the isInstance check; other classes come
     * back unchanged.
     */
    private static Class<?> wrap(Class<?> c) {
        if (c == long.class) return Long.class;
        if (c == int.class) return Integer.class;
        if (c == boolean.class) return Boolean.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == byte.class) return Byte.class;
        if (c == short.class) return Short.class;
        if (c == char.class) return Character.class;
        return c;
    }

    private static boolean classExists(String name) {
        // Passes false for initialization so probing a class never runs its static initializers.
        try { Class.forName(name, false, SchedulerCompat.class.getClassLoader()); return true; } catch (Throwable t) { return false; }
    }

    /**
     * Needs an exact match of both class name and method name in a frame of the calling thread.
     */
    private static boolean stackContains(String cls, String method) {
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) if (e.getClassName().equals(cls) && e.getMethodName().equals(method)) return true;
        return false;
    }

    private static boolean stackContainsClass(String cls) {
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) if (e.getClassName().equals(cls)) return true;
        return false;
    }
}
