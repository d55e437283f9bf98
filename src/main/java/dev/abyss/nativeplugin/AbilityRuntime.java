/*
 * Adds two player abilities to a host plugin object entirely through reflection: a double jump
 * triggered while wings are worn, and a snowball projectile whose impact shuffles the inventories
 * of nearby players. install looks up private fields and methods on the plugin, registers proxy
 * listeners for input, launch and hit events, and starts a maintenance timer that repeats every
 * period. Each LOWEST handler stores state in launches or hits, keyed by shooter or projectile
 * UUID, and the matching MONITOR handler reads it back. shutdown cancels the timers and clears the
 * four per-player collections. Most server calls go through call(), which picks a method by name,
 * argument count and the runtime types of the arguments.
 */
package dev.abyss.nativeplugin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflective runtime for the wing double-jump and puzzle projectile abilities.
 * Bukkit listeners and scheduler tasks are registered purely through reflection.
 */
public final class AbilityRuntime {
    /**
     * Handler shape passed to register; anything it throws is swallowed inside the executor proxy.
     */
    @FunctionalInterface private interface EventSink { void accept(Object event) throws Exception; }
    /**
     * puzzleLaunchBefore always sets expected to 1. sample is a clone of the projectile's item, or
     * null when getItem fails or returns nothing.
     */
    private record LaunchState(int expected, Object sample) {}
    /**
     * caster is null when the shooter was not a valid player. center is a clone of the impact
     * location. snapshots maps each nearby player to 36 cloned slot items.
     */
    private record PuzzleHitState(UUID caster, Object projectile, Object world, Object center, Map<UUID, Object[]> snapshots) {}

    /**
     * A non-null value blocks repeat installs; shutdown sets it back to null.
     */
    private static Object plugin;
    private static ClassLoader loader;
    private static Method abyssIs;
    /**
     * Filled once in install. Values are read with get(plugin) on each use, so later changes the
     * plugin makes are seen.
     */
    private static final Map<String, Field> fields = new HashMap<>();
    /**
     * One Listener proxy is shared by every registerEvent call; the per-event behaviour lives in
     * each executor proxy.
     */
    private static Object listenerProxy;
    private static Object maintenanceTask;
    /**
     * Players whose jump and sneak keys are both down. Adding an id arms exactly one launch, and
     * it stays armed until a key is released or maintenance sees the player on the ground.
     */
    private static final Set<UUID> comboHeld = ConcurrentHashMap.newKeySet();
    /**
     * Holds at most one peak-tracking timer per player; a new launch cancels the old one.
     */
    private static final Map<UUID, Object> peakTasks = new ConcurrentHashMap<>();
    private static final Map<UUID, LaunchState> launches = new ConcurrentHashMap<>();
    private static final Map<UUID, PuzzleHitState> hits = new ConcurrentHashMap<>();
    private static final Random random = new Random();

    private AbilityRuntime() { }

    /**
     * Registration falls back to the sneak-toggle event when PlayerInputEvent cannot be loaded or
     * registered. Any later failure is logged with its exception type and stops the remaining
     * setup.
     */
    public static void install(Object p) {
        if (plugin != null) return;
        plugin = p; loader = p.getClass().getClassLoader();
        try {
            // The two-argument method is taken from the plugin's superclass, not its own class;
            // isItem relies on this handle.
            abyssIs = findDeclared(p.getClass().getSuperclass(), "is", 2); abyssIs.setAccessible(true);
            for (String name : List.of("itemKey", "wingSneaks", "wingSneakWindow", "wingsCd")) {
                Field f = findField(p.getClass(), name); f.setAccessible(true); fields.put(name, f);
            }
            try { register("org.bukkit.event.player.PlayerInputEvent", "LOWEST", false, AbilityRuntime::playerInput); }
            catch (Throwable ignored) { register("org.bukkit.event.player.PlayerToggleSneakEvent", "LOWEST", false, AbilityRuntime::sneakFallback); }
            register("org.bukkit.event.entity.ProjectileLaunchEvent", "LOWEST", false, AbilityRuntime::puzzleLaunchBefore);
            register("org.bukkit.event.entity.ProjectileLaunchEvent", "MONITOR", false, AbilityRuntime::puzzleLaunchAfter);
            register("org.bukkit.event.entity.ProjectileHitEvent", "LOWEST", false, AbilityRuntime::puzzleHitBefore);
            register("org.bukkit.event.entity.ProjectileHitEvent", "MONITOR", false, AbilityRuntime::puzzleHitAfter);
            // maintenance first runs after a delay of 1 and then repeats every period.
            maintenanceTask = runTimer(AbilityRuntime::maintenance, 1L, 1L);
            log("AbyssSMP ability inputs enabled.");
        } catch (Throwable ex) {
            log("AbyssSMP ability inputs could not start: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
    }

    /**
     * Iterates a copy of the values because timer callbacks remove their own entries from
     * peakTasks.
     */
    public static void shutdown(Object p) {
        try { if (maintenanceTask != null) call(maintenanceTask, "cancel"); } catch (Throwable ignored) { }
        for (Object task : new ArrayList<>(peakTasks.values())) { try { call(task, "cancel"); } catch (Throwable ignored) { } }
        peakTasks.clear(); comboHeld.clear(); launches.clear(); hits.clear(); plugin = null;
    }

    /**
     * Schedules a launch only on the change into both keys held. Example: jump is down and sneak
     * is then pressed, so the event sees both true, add returns true and a launch is scheduled.
     * Later events with both still held find add returning false. Releasing either key removes the
     * id.
     */
    private static void playerInput(Object event) throws Exception {
        Object player = call(event, "getPlayer"); if (!wearingWings(player)) return;
        Object input = call(event, "getInput");
        boolean jump = Boolean.TRUE.equals(call(input, "isJump"));
        boolean sneak = Boolean.TRUE.equals(call(input, "isSneak"));
        UUID id = (UUID) call(player, "getUniqueId");
        if (jump && sneak) {
            // Runs one delay later. launchDoubleJump itself waits one more delay if the player is
            // still on the ground.
            if (comboHeld.add(id)) runLater(() -> { try { launchDoubleJump(player, id); } catch (Throwable ignored) { } }, 1L);
        } else comboHeld.remove(id);
    }

    /**
     * Sneak-only path: it fires only for a sneak press made in the air while vertical speed is
     * above 0.05. A press while rising at 0.2 triggers; a press at the peak or while falling does
     * not.
     */
    private static void sneakFallback(Object event) throws Exception {
        if (!Boolean.TRUE.equals(call(event, "isSneaking"))) return;
        Object player = call(event, "getPlayer"); if (!wearingWings(player)) return;
        if (Boolean.TRUE.equals(call(player, "isOnGround"))) return;
        if (((Number) call(call(player, "getVelocity"), "getY")).doubleValue() > 0.05) launchDoubleJump(player, (UUID) call(player, "getUniqueId"));
    }

    /**
     * Checks run in this order: validity, cooldown, ground. The cooldown is written before any
     * effect so that a second trigger is rejected. wingsCd holds expiry times in epoch
     * milliseconds; a missing entry counts as 0, which means ready.
     */
    private static void launchDoubleJump(Object player, UUID id) throws Exception {
        if (!validPlayer(player) || !wearingWings(player)) return;
        long now = System.currentTimeMillis(); Map cooldowns = (Map) fields.get("wingsCd").get(plugin);
        if (((Long) cooldowns.getOrDefault(id, 0L)) > now) return;
        // If the player is still grounded, it rechecks once after another delay and launches only
        // if they are airborne by then; otherwise the trigger is dropped.
        if (Boolean.TRUE.equals(call(player, "isOnGround"))) { runLater(() -> { try { if (!Boolean.TRUE.equals(call(player, "isOnGround"))) launchDoubleJump(player, id); } catch (Throwable ignored) { } }, 1L); return; }
        cooldowns.put(id, now + wingsCooldownMillis()); clearBaseWingCrouch(id);
        Object velocity = call(player, "getVelocity");
        double dx = num(call(velocity, "getX")), dy = num(call(velocity, "getY")), dz = num(call(velocity, "getZ")); Object loc = call(player, "getLocation"), world = call(player, "getWorld");
        // Six dust points at i = 5, 10, …, 30 are placed behind the player along the reversed
        // velocity. Example: with velocity (0.1, 0.4, 0), the first point sits 0.5 back in x and
        // 2.0 down in y.
        for (int i = 5; i <= 30; i += 5) dust(newLocation(world, num(call(loc, "getX")) - dx * i, num(call(loc, "getY")) - dy * i, num(call(loc, "getZ")) - dz * i), 0xE0B34F, 1.0f, 1, 0.0, 0.0, 0.0);
        // Only the vertical component is replaced, so horizontal momentum is kept. Fall distance
        // gathered before the jump is cleared.
        call(velocity, "setY", 1.5); call(player, "setVelocity", velocity); safeCall(player, "setFallDistance", 0.0f); play(player, "ENTITY_WIND_CHARGE_WIND_BURST", 1.0f, 1.0f);
        Object old = peakTasks.remove(id); if (old != null) { try { call(old, "cancel"); } catch (Throwable ignored) { } }
        // The one-element arrays let the lambda keep a counter and reach its own task, which
        // exists only after runTimer returns; the null checks cover a run that happens before that
        // assignment.
        final int[] ticks = {0}; final Object[] taskRef = {null};
        taskRef[0] = runTimer(() -> { try {
            ticks[0]++;
            if (!validPlayer(player) || Boolean.TRUE.equals(call(player, "isOnGround"))) { if (taskRef[0] != null) call(taskRef[0], "cancel"); peakTasks.remove(id); return; }
            safeCall(player, "setFallDistance", 0.0f); dust(call(player, "getLocation"), 0xE0B34F, 1.0f, 3, 0.18, 0.18, 0.18);
            // Switches to gliding once vertical speed is 0.08 or less, or after 35 runs, whichever
            // comes first. A player who is already gliding keeps the timer running until landing.
            if ((num(call(call(player, "getVelocity"), "getY")) <= 0.08 || ticks[0] >= 35) && !Boolean.TRUE.equals(call(player, "isGliding"))) { safeCall(player, "setGliding", true); if (taskRef[0] != null) call(taskRef[0], "cancel"); peakTasks.remove(id); }
        } catch (Throwable ignored) { try { if (taskRef[0] != null) call(taskRef[0], "cancel"); } catch (Throwable ignored2) { } peakTasks.remove(id); } }, 1L, 1L);
        // Stored only after runTimer returns, which is why the callback cannot read the map for
        // its own handle.
        peakTasks.put(id, taskRef[0]);
    }

    /**
     * Calls the superclass's two-argument cooldownMs with a key and a default of 8.0, and uses the
     * result as milliseconds. Any lookup or call failure falls back to 8000.
     */
    private static long wingsCooldownMillis() {
        try {
            Method m = findDeclared(plugin.getClass().getSuperclass(), "cooldownMs", 2); m.setAccessible(true);
            return ((Number) m.invoke(plugin, "wings-dash-seconds", 8.0)).longValue();
        } catch (Throwable ignored) { return 8_000L; }
    }

    private static void clearBaseWingCrouch(UUID id) {
        try { ((Map) fields.get("wingSneaks").get(plugin)).remove(id); ((Map) fields.get("wingSneakWindow").get(plugin)).remove(id); } catch (Throwable ignored) { }
    }

    /**
     * Grounded players lose their held flag, so a combo held through landing is armed again for
     * the next input event.
     */
    private static void maintenance() {
        try { for (Object player : onlinePlayers()) { UUID id = (UUID) call(player, "getUniqueId"); if (Boolean.TRUE.equals(call(player, "isOnGround"))) comboHeld.remove(id); } } catch (Throwable ignored) { }
    }

    /**
     * Runs before other handlers and overwrites any pending state for the same shooter.
     */
    private static void puzzleLaunchBefore(Object event) throws Exception {
        Object projectile = call(event, "getEntity"); if (!isPuzzleProjectile(projectile)) return;
        Object shooter = safeCall(projectile, "getShooter"); if (!validPlayer(shooter)) return;
        UUID id = (UUID) call(shooter, "getUniqueId"); Object sample = safeCall(projectile, "getItem"); if (sample != null) sample = cloneObject(sample);
        launches.put(id, new LaunchState(1, sample));
    }

    private static void puzzleLaunchAfter(Object event) throws Exception {
        Object projectile = call(event, "getEntity"); if (!isPuzzleProjectile(projectile)) return;
        Object shooter = safeCall(projectile, "getShooter"); if (!validPlayer(shooter)) return;
        UUID id = (UUID) call(shooter, "getUniqueId"); LaunchState state = launches.get(id); if (state == null) return;
        // Two delays later, the shooter's puzzle total is forced to expected. If normalizing
        // throws, the entry remains until the next launch overwrites it.
        runLater(() -> { try { normalizePuzzleCount(shooter, state.expected(), state.sample()); launches.remove(id); } catch (Throwable ignored) { } }, 2L);
    }

    /**
     * Snapshots the first 36 slots of every player in the same world, compared by identity, within
     * 30 of the impact.
     */
    private static void puzzleHitBefore(Object event) throws Exception {
        Object projectile = call(event, "getEntity"); if (!isPuzzleProjectile(projectile)) return;
        Object shooter = safeCall(projectile, "getShooter"); UUID caster = validPlayer(shooter) ? (UUID) call(shooter, "getUniqueId") : null;
        Object center = call(projectile, "getLocation"), world = call(projectile, "getWorld"); Map<UUID, Object[]> snapshots = new HashMap<>();
        for (Object player : onlinePlayers()) {
            if (call(player, "getWorld") != world) continue;
            Object loc = call(player, "getLocation"); if (((Number) call(center, "distance", loc)).doubleValue() > 30.0) continue;
            snapshots.put((UUID) call(player, "getUniqueId"), snapshot36(player));
        }
        hits.put((UUID) call(projectile, "getUniqueId"), new PuzzleHitState(caster, projectile, world, cloneObject(center), snapshots));
    }

    /**
     * Snapshots are restored first, undoing inventory changes made by handlers between LOWEST and
     * MONITOR. Then every player except the caster within a vertical cylinder of radius 2.5 (6.25
     * is 2.5 squared) and height ±2.5 is shuffled. Example: offsets of 2 and 1.5 give 4 + 2.25 =
     * 6.25, which is included.
     */
    private static void puzzleHitAfter(Object event) throws Exception {
        UUID projectileId = (UUID) call(call(event, "getEntity"), "getUniqueId"); PuzzleHitState state = hits.remove(projectileId); if (state == null) return;
        // Players who went offline or died since the snapshot are skipped.
        for (Map.Entry<UUID, Object[]> snapshot : state.snapshots().entrySet()) { Object player = getPlayer(snapshot.getKey()); if (validPlayer(player)) restore36(player, snapshot.getValue()); }
        for (Object player : onlinePlayers()) {
            if (call(player, "getWorld") != state.world()) continue;
            UUID id = (UUID) call(player, "getUniqueId"); if (state.caster() != null && state.caster().equals(id)) continue;
            Object loc = call(player, "getLocation"); double dx = num(call(loc, "getX")) - num(call(state.center(), "getX")); double dz = num(call(loc, "getZ")) - num(call(state.center(), "getZ")); double dy = Math.abs(num(call(loc, "getY")) - num(call(state.center(), "getY")));
            if (dx * dx + dz * dz <= 6.25 && dy <= 2.5) fullShuffle36(player);
        }
    }

    private static Object[] snapshot36(Object player) throws Exception {
        Object inventory = call(player, "getInventory"); Object[] snapshot = new Object[36];
        // Items are cloned so that later edits to live stacks do not alter the snapshot.
        for (int i = 0; i < 36; i++) { Object item = call(inventory, "getItem", i); snapshot[i] = item == null ? null : cloneObject(item); }
        return snapshot;
    }

    private static void restore36(Object player, Object[] snapshot) throws Exception {
        // Clones again so the stored snapshot objects are never put into the inventory themselves.
        Object inventory = call(player, "getInventory"); for (int i = 0; i < 36; i++) call(inventory, "setItem", i, snapshot[i] == null ? null : cloneObject(snapshot[i]));
    }

    private static void fullShuffle36(Object player) throws Exception {
        Object inventory = call(player, "getInventory"); List<Object> items = new ArrayList<>(36);
        for (int i = 0; i < 36; i++) { Object item = call(inventory, "getItem", i); items.add(item == null ? null : cloneObject(item)); }
        // Empty slots take part as nulls, so items can move into empty slots.
        Collections.shuffle(items, random); for (int i = 0; i < 36; i++) call(inventory, "setItem", i, items.get(i));
    }

    private static int countItems(Object inventory, String key) throws Exception {
        int total = 0, size = ((Number) call(inventory, "getSize")).intValue();
        // Sums stack amounts over every slot that getSize reports, not just the first 36.
        for (int i = 0; i < size; i++) { Object item = call(inventory, "getItem", i); if (isItem(item, key)) total += ((Number) call(item, "getAmount")).intValue(); }
        return total;
    }

    /**
     * Brings the inventory's puzzle total to exactly expected. Example: with 3 held and expected
     * 1, two are removed from the highest slots. With 0 held, one copy is added.
     */
    private static void normalizePuzzleCount(Object player, int expected, Object sample) throws Exception {
        Object inventory = call(player, "getInventory"); int total = countItems(inventory, "puzzle");
        if (total > expected) {
            int remaining = total - expected; int size = ((Number) call(inventory, "getSize")).intValue();
            // Walks backward from the last slot. A partly reduced stack is changed in place
            // through setAmount; a stack used up entirely is cleared.
            for (int slot = size - 1; slot >= 0 && remaining > 0; slot--) { Object item = call(inventory, "getItem", slot); if (!isItem(item, "puzzle")) continue; int amount = ((Number) call(item, "getAmount")).intValue(); int removed = Math.min(remaining, amount); amount -= removed; remaining -= removed; if (amount <= 0) call(inventory, "setItem", slot, null); else call(item, "setAmount", amount); }
        } else if (total < expected) {
            // With no sample, it uses the superclass's one-argument make with the key "puzzle".
            Object item = sample; if (item == null) { Method make = findDeclared(plugin.getClass().getSuperclass(), "make", 1); make.setAccessible(true); item = make.invoke(plugin, "puzzle"); }
            // Adds single items one at a time. Each is wrapped in an ItemStack array so call()
            // matches addItem's varargs parameter as one array argument.
            if (item != null) for (int i = 0; i < expected - total; i++) { Object copy = cloneObject(item); call(copy, "setAmount", 1); Object items = java.lang.reflect.Array.newInstance(Class.forName("org.bukkit.inventory.ItemStack", false, loader), 1); java.lang.reflect.Array.set(items, 0, copy); call(inventory, "addItem", items); }
        }
    }

    /**
     * Checks only the chestplate slot.
     */
    private static boolean wearingWings(Object player) throws Exception { return isItem(call(call(player, "getInventory"), "getChestplate"), "wings_of_daedalus"); }

    /**
     * Only a Snowball qualifies: its item must match the puzzle key, or its data container must
     * hold the string "puzzle_projectile" under the plugin's itemKey. Any failure returns false.
     */
    private static boolean isPuzzleProjectile(Object entity) {
        try {
            if (entity == null || !instance("org.bukkit.entity.Snowball", entity)) return false;
            if (isItem(safeCall(entity, "getItem"), "puzzle")) return true;
            Object data = call(entity, "getPersistentDataContainer"), key = fields.get("itemKey").get(plugin);
            Object stringType = Class.forName("org.bukkit.persistence.PersistentDataType", false, loader).getField("STRING").get(null);
            Object stored = call(data, "get", key, stringType);
            return stored != null && "puzzle_projectile".equals(stored.toString());
        } catch (Throwable ignored) { return false; }
    }

    /**
     * A failed call or a non-Boolean result counts as false.
     */
    private static boolean isItem(Object item, String key) { try { return item != null && Boolean.TRUE.equals(abyssIs.invoke(plugin, item, key)); } catch (Throwable ignored) { return false; } }

    /**
     * Converts the priority name to its enum constant and registers through the first
     * six-parameter registerEvent found. The executor proxy passes the event, its second argument,
     * to the sink.
     */
    private static void register(String eventName, String priority, boolean ignoreCancelled, EventSink sink) throws Exception {
        Object pm = Class.forName("org.bukkit.Bukkit", false, loader).getMethod("getPluginManager").invoke(null);
        Class<?> listenerType = Class.forName("org.bukkit.event.Listener", false, loader), executorType = Class.forName("org.bukkit.plugin.EventExecutor", false, loader), priorityType = Class.forName("org.bukkit.event.EventPriority", false, loader), eventType = Class.forName(eventName, false, loader);
        if (listenerProxy == null) listenerProxy = Proxy.newProxyInstance(loader, new Class[]{listenerType}, (proxy, m, args) -> objectMethod(proxy, m, args));
        Object executor = Proxy.newProxyInstance(loader, new Class[]{executorType}, (proxy, m, args) -> { if (m.getName().equals("execute") && args != null && args.length == 2) { try { sink.accept(args[1]); } catch (Throwable ignored) { } return null; } return objectMethod(proxy, m, args); });
        @SuppressWarnings({"rawtypes", "unchecked"}) Object priorityValue = Enum.valueOf((Class<? extends Enum>) priorityType.asSubclass(Enum.class), priority);
        Method register = null; for (Method m : pm.getClass().getMethods()) if (m.getName().equals("registerEvent") && m.getParameterCount() == 6) { register = m; break; }
        if (register == null) throw new NoSuchMethodException("registerEvent");
        register.invoke(pm, eventType, listenerProxy, priorityValue, executor, plugin, ignoreCancelled);
    }

    /**
     * Answers the Object methods for both proxies with identity semantics; any other method
     * returns null.
     */
    private static Object objectMethod(Object proxy, Method m, Object[] args) { return switch (m.getName()) { case "toString" -> "AbyssAbilityListener"; case "hashCode" -> System.identityHashCode(proxy); case "equals" -> args != null && args.length == 1 && proxy == args[0]; default -> null; }; }

    /**
     * The RGB int goes to Color.fromRGB. It first tries the spawnParticle overload with a trailing
     * true, and retries without it on failure.
     */
    private static void dust(Object loc, int color, float size, int count, double ox, double oy, double oz) throws Exception {
        Class<?> colorType = Class.forName("org.bukkit.Color", false, loader); Object paint = colorType.getMethod("fromRGB", int.class).invoke(null, color);
        Object options = Class.forName("org.bukkit.Particle$DustOptions", false, loader).getConstructor(colorType, float.class).newInstance(paint, size);
        Object world = call(loc, "getWorld"), dust = enumValue("org.bukkit.Particle", "DUST");
        try { call(world, "spawnParticle", dust, loc, count, ox, oy, oz, 0.0, options, true); } catch (Throwable ignored) { call(world, "spawnParticle", dust, loc, count, ox, oy, oz, 0.0, options); }
    }
    private static void play(Object player, String name, float volume, float pitch) throws Exception { Object world = call(player, "getWorld"); Object loc = call(player, "getLocation"), sound = enumValue("org.bukkit.Sound", name); call(world, "playSound", loc, sound, volume, pitch); }
    @SuppressWarnings({"rawtypes", "unchecked"}) private static Object enumValue(String className, String constant) throws Exception { return Enum.valueOf((Class<? extends Enum>) Class.forName(className, false, loader).asSubclass(Enum.class), constant); }
    private static Object newLocation(Object world, double x, double y, double z) throws Exception { Class<?> worldType = Class.forName("org.bukkit.World", false, loader); return Class.forName("org.bukkit.Location", false, loader).getConstructor(worldType, double.class, double.class, double.class).newInstance(world, x, y, z); }
    private static Collection<?> onlinePlayers() throws Exception { return (Collection<?>) Class.forName("org.bukkit.Bukkit", false, loader).getMethod("getOnlinePlayers").invoke(null); }
    private static Object getPlayer(UUID id) throws Exception { return Class.forName("org.bukkit.Bukkit", false, loader).getMethod("getPlayer", UUID.class).invoke(null, id); }
    /**
     * Online and not dead; null or any failure gives false.
     */
    private static boolean validPlayer(Object player) { try { return player != null && Boolean.TRUE.equals(call(player, "isOnline")) && !Boolean.TRUE.equals(call(player, "isDead")); } catch (Throwable ignored) { return false; } }
    private static boolean instance(String name, Object value) throws Exception { return value != null && Class.forName(name, false, loader).isInstance(value); }
    private static double num(Object value) { return ((Number) value).doubleValue(); }
    private static Object cloneObject(Object value) throws Exception { Method m = value.getClass().getMethod("clone"); m.setAccessible(true); return m.invoke(value); }
    private static Object runLater(Runnable action, long delay) throws Exception { return SchedulerCompat.runLater(plugin, action, delay); }
    private static Object runTimer(Runnable action, long delay, long period) throws Exception { return SchedulerCompat.runTimer(plugin, action, delay, period); }
    private static Object safeCall(Object target, String name, Object... args) { try { return call(target, name, args); } catch (Throwable ignored) { return null; } }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException { for (Class<?> c = type; c != null; c = c.getSuperclass()) { try { return c.getDeclaredField(name); } catch (NoSuchFieldException ignored) { } } throw new NoSuchFieldException(name); }
    /**
     * Returns the first method found, searching from the given class upward, that matches both
     * name and parameter count.
     */
    private static Method findDeclared(Class<?> type, String name, int parameters) throws NoSuchMethodException { for (Class<?> c = type; c != null; c = c.getSuperclass()) for (Method m : c.getDeclaredMethods()) if (m.getName().equals(name) && m.getParameterCount() == parameters) return m; throw new NoSuchMethodException(name); }
    private static Object call(Object target, String name, Object... args) throws Exception {
        Method method = null;
        // Public methods are searched first; then declared methods are searched up the hierarchy
        // and made accessible.
        for (Method m : target.getClass().getMethods()) if (m.getName().equals(name) && m.getParameterCount() == args.length && compatible(m.getParameterTypes(), args)) { method = m; break; }
        if (method == null) { for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) { for (Method m : c.getDeclaredMethods()) if (m.getName().equals(name) && m.getParameterCount() == args.length && compatible(m.getParameterTypes(), args)) { m.setAccessible(true); method = m; break; } if (method != null) break; } }
        if (method == null) throw new NoSuchMethodException(target.getClass().getName() + "." + name);
        return method.invoke(target, args);
    }
    /**
     * A null argument matches any non-primitive parameter. Boxed arguments match only their exact
     * primitive, with no widening: an Integer passed for a double parameter fails, which is why
     * the callers pass 1.5 and 0.0f literally.
     */
    private static boolean compatible(Class<?>[] types, Object[] args) { for (int i = 0; i < types.length; i++) { if (args[i] == null) { if (types[i].isPrimitive()) return false; continue; } Class<?> expected = types[i].isPrimitive() ? wrap(types[i]) : types[i]; if (!expected.isInstance(args[i])) return false; } return true; }
    private static Class<?> wrap(Class<?> type) { if (type == boolean.class) return Boolean.class; if (type == byte.class) return Byte.class; if (type == short.class) return Short.class; if (type == int.class) return Integer.class; if (type == long.class) return Long.class; if (type == float.class) return Float.class; if (type == double.class) return Double.class; if (type == char.class) return Character.class; return type; }
    /**
     * Logging failures are ignored, so a missing logger never breaks install.
     */
    private static void log(String message) { try { call(call(plugin, "getLogger"), "info", message); } catch (Throwable ignored) { } }
}
