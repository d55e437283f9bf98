/*
 * Adds particle and sound effects on top of a host plugin, reaching Bukkit only through reflection
 * so no server classes are needed at compile time. install takes the host, pulls one method and
 * four fields from its superclass chain, registers three event handlers and starts a repeating
 * timer, and it does this only on its first call. The handlers and the timer read the host's maps
 * of stun tasks, crumble expiry times and wing boost tasks without changing them, and keep their
 * own sets to avoid repeating effects. Short animations run as their own timers that cancel
 * themselves after a fixed number of runs or on any error. Every server call goes through call,
 * which picks a method by name, argument count and runtime argument types.
 */
package dev.abyss.nativeplugin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds all state in static fields, so one runtime serves the whole server, and the private
 * constructor blocks instances.
 */
public final class OriginalEffectsRuntime {
    /**
     * Host plugin object. It is null until install runs, and once it is set every later install
     * call returns at once.
     */
    private static Object plugin;
    private static ClassLoader loader;
    /**
     * The host's two-argument is method, found on its superclass chain; isItem invokes it on the
     * host with a stack and an id string.
     */
    private static Method abyssIs;
    /**
     * Reflected host fields keyed by name and filled once in install. map and projectileTag read
     * the live values from the host each time, so changes the host makes are seen without any
     * copying.
     */
    private static final Map<String, Field> fields = new HashMap<>();
    /**
     * Victims whose stun is currently drawn. add returning false stops a second hit from replaying
     * the stun burst, and tick removes an id once the host's stunTasks no longer has it.
     */
    private static final Set<UUID> trackedStuns = ConcurrentHashMap.newKeySet();
    /**
     * Active link keys of the form attackerId:victimId. Order matters, so A hitting B and B
     * hitting A are separate links.
     */
    private static final Set<String> trackedLinks = ConcurrentHashMap.newKeySet();
    /**
     * Last crumbleUntil value that produced a roar for each attacker, so each crumble window roars
     * once however many airborne hits land in it.
     */
    private static final Map<UUID, Long> seenCrumbles = new ConcurrentHashMap<>();
    /**
     * Players this runtime turned glowing; only these are ever un-glowed.
     */
    private static final Set<UUID> glowOwned = ConcurrentHashMap.newKeySet();
    /**
     * DustOptions per colour and size key, built once by dust and reused on every later particle
     * call.
     */
    private static final Map<Integer, Object> dustCache = new ConcurrentHashMap<>();
    /**
     * Single Listener proxy shared by every registration; events reach the sinks through each
     * per-event executor, not through this object.
     */
    private static Object listenerProxy;

    private OriginalEffectsRuntime() {}

    /**
     * Sets plugin before the try, so a start that throws is logged and never retried by a later
     * call. Fields and the is method are searched from the host's superclass upward, so a missing
     * one aborts before any handler is registered. The timer starts after a delay of 1 and repeats
     * every 1.
     */
    public static void install(Object host) {
        if (plugin != null) return;
        plugin = host;
        loader = host.getClass().getClassLoader();
        try {
            abyssIs = findDeclared(host.getClass().getSuperclass(), "is", 2);
            abyssIs.setAccessible(true);
            for (String fieldName : List.of("stunTasks", "crumbleUntil", "wingBoostTasks", "itemKey")) {
                Field field = findField(host.getClass().getSuperclass(), fieldName);
                field.setAccessible(true);
                fields.put(fieldName, field);
            }
            register("org.bukkit.event.entity.EntityDamageByEntityEvent", OriginalEffectsRuntime::damage);
            register("org.bukkit.event.entity.PlayerDeathEvent", OriginalEffectsRuntime::death);
            register("org.bukkit.event.entity.ProjectileHitEvent", OriginalEffectsRuntime::projectileHit);
            runTimer(OriginalEffectsRuntime::tick, 1L, 1L);
            log("AbyssSMP effects runtime enabled.");
        } catch (Throwable t) {
            log("AbyssSMP effects runtime could not start: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Event callback that may throw; the executor built in register catches anything it throws.
     */
    private interface EventSink { void accept(Object event) throws Exception; }

    // Registers a MONITOR-priority handler through proxies so no Bukkit types are needed at compile time.
    private static void register(String className, EventSink sink) throws Exception {
        Object manager = Class.forName("org.bukkit.Bukkit", false, loader).getMethod("getPluginManager").invoke(null);
        Class<?> listenerClass = Class.forName("org.bukkit.event.Listener", false, loader);
        Class<?> executorClass = Class.forName("org.bukkit.plugin.EventExecutor", false, loader);
        Class<?> priorityClass = Class.forName("org.bukkit.event.EventPriority", false, loader);
        Class<?> eventClass = Class.forName(className, false, loader);
        if (listenerProxy == null) {
            listenerProxy = Proxy.newProxyInstance(loader, new Class<?>[]{listenerClass}, (p, m, a) -> objectMethod(p, m, a));
        }
        // Answers a two-argument execute by handing the second argument, the event, to the sink.
        // Any throw becomes a log line carrying only the exception's class name and does not
        // propagate out of execute.
        Object executor = Proxy.newProxyInstance(loader, new Class<?>[]{executorClass}, (p, m, a) -> {
            if (m.getName().equals("execute") && a != null && a.length == 2) {
                try { sink.accept(a[1]); } catch (Throwable t) { log("Effect event failed: " + t.getClass().getSimpleName()); }
                return null;
            }
            return objectMethod(p, m, a);
        });
        Enum<?> monitor = Enum.valueOf(priorityClass.asSubclass(Enum.class), "MONITOR");
        Method register = null;
        // Picks the first public registerEvent that takes six parameters, so the argument order in
        // the invoke below must match that overload.
        for (Method m : manager.getClass().getMethods()) {
            if (m.getName().equals("registerEvent") && m.getParameterCount() == 6) { register = m; break; }
        }
        if (register == null) throw new NoSuchMethodException("PluginManager.registerEvent");
        // The trailing false is the ignoreCancelled flag, so these handlers also run for cancelled
        // events.
        register.invoke(manager, eventClass, listenerProxy, monitor, executor, plugin, false);
    }

    /**
     * Gives both proxy kinds identity-based equals and hashCode and a fixed toString; every other
     * method returns null.
     */
    private static Object objectMethod(Object p, Method m, Object[] a) {
        return switch (m.getName()) {
            case "toString" -> "AbyssOriginalEffectsListener";
            case "hashCode" -> System.identityHashCode(p);
            case "equals" -> a != null && a.length == 1 && p == a[0];
            default -> null;
        };
    }

    /**
     * Runs only when a player hits a living entity. The main-hand item picks the branch: scythe
     * and envy share the stun and link effects, and mazeheart adds its own.
     */
    private static void damage(Object event) throws Exception {
        Object attacker = call(event, "getDamager"), victim = call(event, "getEntity");
        if (!instance("org.bukkit.entity.Player", attacker) || !instance("org.bukkit.entity.LivingEntity", victim)) return;
        Object item = call(call(attacker, "getInventory"), "getItemInMainHand");
        boolean scythe = isItem(item, "reapers_scythe"), envy = isItem(item, "envy"), maze = isItem(item, "mazeheart");
        if (scythe || envy) {
            final UUID victimId = (UUID) call(victim, "getUniqueId");
            // Fires only when the host already has a stun task for the victim and this is the
            // first hit seen during that stun; later hits in the same stun skip straight to the
            // glow check.
            if (map("stunTasks").containsKey(victimId) && trackedStuns.add(victimId)) {
                blackDust(victim, 80, 0.4, 0.8, 0.4, 1.5f);
                // The delayed body repeats the stunTasks lookup, so the chain sounds play only if
                // the stun still exists when the delay ends.
                runLater(() -> {
                    try {
                        if (map("stunTasks").containsKey(victimId)) {
                            play(victim, "BLOCK_CHAIN_BREAK", 2f, 1f); play(victim, "BLOCK_CHAIN_BREAK", 2f, 0.9f);
                            play(victim, "BLOCK_CHAIN_BREAK", 2f, 0.7f); play(victim, "BLOCK_CHAIN_BREAK", 2f, 0.6f);
                        }
                    } catch (Throwable ignored) {}
                }, 2L);
                if (envy) runLater(() -> { try { play(attacker, "BLOCK_CHAIN_PLACE", 2f, 1f); } catch (Throwable ignored) {} }, 2L);
            }
            // A glowing victim gets a link; startLink ignores a pair that is already linked.
            if (Boolean.TRUE.equals(call(victim, "isGlowing"))) startLink(attacker, victim);
        }
        if (maze) {
            // Airborne means not on the ground and falling more than 1.5; a fall distance of
            // exactly 1.5 does not count.
            boolean airborne = !Boolean.TRUE.equals(call(attacker, "isOnGround")) && ((Number) call(attacker, "getFallDistance")).floatValue() > 1.5f;
            if (airborne) {
                startMazeShockwave(victim);
                final UUID attackerId = (UUID) call(attacker, "getUniqueId");
                // A missing or non-numeric entry reads as 0, which is never in the future, so
                // there is no roar.
                long until = map("crumbleUntil").get(attackerId) instanceof Number n ? n.longValue() : 0L;
                // put records the new value and returns the old one. For example, the first hit
                // with until 90000 finds no old value and schedules a roar, a second hit with the
                // same 90000 finds it and skips, and a new window with a later value roars again.
                if (until > System.currentTimeMillis() && !Objects.equals(seenCrumbles.put(attackerId, until), until)) {
                    runLater(() -> {
                        try {
                            // Rechecks the expiry after the delay, so a crumble that ended in the
                            // meantime stays silent.
                            if (map("crumbleUntil").get(attackerId) instanceof Number n && n.longValue() > System.currentTimeMillis()) {
                                play(attacker, "ENTITY_RAVAGER_ROAR", 2f, 0.6f);
                            }
                        } catch (Throwable ignored) {}
                    }, 2L);
                }
            }
        }
    }

    /**
     * Plays the wither death sound for each death with a non-null entity. The envy soul burst also
     * needs a killer from getKiller, and any failure there reads as no killer.
     */
    private static void death(Object event) throws Exception {
        Object victim = call(event, "getEntity");
        if (victim != null) play(victim, "ENTITY_WITHER_DEATH", 1f, 1f);
        if (victim == null) return;
        Object killer = safeCall(victim, "getKiller");
        if (killer == null) return;
        Object item = call(call(killer, "getInventory"), "getItemInMainHand");
        if (isItem(item, "envy")) {
            Object killerLocation = call(killer, "getLocation");
            particle(killerLocation, "SOUL", 20, 0.3, 0.5, 0.3, 0.02, null);
            play(killer, "BLOCK_SCULK_CATALYST_BLOOM", 2f, 0.7f);
        }
    }

    /**
     * Only snowballs whose STRING tag under the host's itemKey is puzzle_projectile start a puzzle
     * ring, centred on the projectile's location when the hit event fires.
     */
    private static void projectileHit(Object event) throws Exception {
        Object projectile = call(event, "getEntity");
        if (projectile == null || !instance("org.bukkit.entity.Snowball", projectile)) return;
        if (!"puzzle_projectile".equals(projectileTag(projectile))) return;
        startPuzzleRing(call(projectile, "getLocation"));
    }

    /**
     * Repeating pass that keeps stun dust alive, marks wing boosts and refreshes crumble glow. Any
     * exception ends the pass early, and the next run starts over.
     */
    private static void tick() {
        try {
            Map<Object, Object> stuns = map("stunTasks");
            // Iterates a copy because finished stuns are removed inside the loop. While a stun
            // lasts, each run adds a light 4-particle puff. Once stunTasks drops the id, a final
            // 20-particle puff plays and tracking stops, even if the entity could not be found.
            for (UUID uuid : new ArrayList<>(trackedStuns)) {
                Object entity = getEntity(uuid);
                if (stuns.containsKey(uuid)) { if (entity != null) blackDust(entity, 4, 0.3, 0.6, 0.3, 1.5f); continue; }
                if (entity != null) blackDust(entity, 20, 0.3, 0.6, 0.3, 1.5f);
                trackedStuns.remove(uuid);
            }
            // Only UUID keys are used; other key types are skipped, and offline players get
            // nothing.
            for (Object key : map("wingBoostTasks").keySet()) {
                if (!(key instanceof UUID uuid)) continue;
                Object player = getPlayer(uuid);
                if (player != null) dust(call(player, "getLocation"), 0xE0B34F, 1f, 4, 0.2, 0.2, 0.2);
            }
            updateCrumbleGlow();
        } catch (Throwable ignored) {}
    }

    // Players with an active crumble make nearby low-health players glow; only glow set here is cleared here.
    private static void updateCrumbleGlow() throws Exception {
        // Collects every online player at 10 health or less who stands within 24 of a player with
        // an unexpired crumble in the same world; the crumbling player never counts themself.
        long now = System.currentTimeMillis();
        Collection<?> players = onlinePlayers();
        Set<UUID> shouldGlow = new HashSet<>();
        Map<Object, Object> crumbles = map("crumbleUntil");
        for (Object player : players) {
            UUID id = (UUID) call(player, "getUniqueId");
            long until = crumbles.get(id) instanceof Number n ? n.longValue() : 0L;
            if (until <= now) continue;
            Object from = call(player, "getLocation"), world = call(player, "getWorld");
            for (Object other : players) {
                if (other == player || call(other, "getWorld") != world) continue;
                if (((Number) call(other, "getHealth")).doubleValue() > 10.0) continue;
                if (((Number) call(from, "distance", call(other, "getLocation"))).doubleValue() <= 24.0) {
                    shouldGlow.add((UUID) call(other, "getUniqueId"));
                }
            }
        }
        for (UUID uuid : shouldGlow) {
            Object player = getPlayer(uuid);
            // Players already glowing are left alone and not recorded, so this code never claims
            // their glow.
            if (player != null && !Boolean.TRUE.equals(call(player, "isGlowing"))) {
                call(player, "setGlowing", true);
                glowOwned.add(uuid);
            }
        }
        // Works on a copy because owned ids are removed while iterating. An offline player stays
        // owned, so the glow is cleared once the player is back.
        for (UUID uuid : new ArrayList<>(glowOwned)) {
            if (shouldGlow.contains(uuid)) continue;
            Object player = getPlayer(uuid);
            if (player == null) continue;
            call(player, "setGlowing", false);
            glowOwned.remove(uuid);
        }
    }

    /**
     * Draws two expanding rings around the victim's position at the time of the hit. The leading
     * ring grows 0.5 per run and the trailing ring follows 3 behind it. For example, run 1 draws
     * radius 1.5 alone, and run 6 adds a trailing radius of 1.0. The leading ring stops at 10.0 on
     * run 18, the trailing ring stops at 10.0 on run 24, and run 25 reaches 13.5 and cancels. Dot
     * size shrinks from 1.45 at radius 1.5 to the 0.6 floor at 10.
     */
    private static void startMazeShockwave(Object victim) throws Exception {
        final Object center = call(victim, "getLocation");
        final int[] tick = {0};
        // The handle is held in an array so the timer body can cancel itself once runTimer's
        // result is stored; the null checks skip cancelling while it is not yet stored.
        final Object[] task = new Object[1];
        task[0] = runTimer(() -> {
            try {
                tick[0]++;
                double leading = 1.0 + 0.5 * tick[0];
                if (leading <= 10.0) drawCircle(center, leading, Math.max(0.6f, (float)(1.6 - leading * 0.1)), 0x96D3C2, 72);
                double trailing = leading - 3.0;
                if (trailing >= 1.0 && trailing <= 10.0) drawCircle(center, trailing, Math.max(0.6f, (float)(1.6 - trailing * 0.1)), 0x96D3C2, 72);
                if (leading > 13.0 && task[0] != null) call(task[0], "cancel");
            } catch (Throwable ignored) {
                try { if (task[0] != null) call(task[0], "cancel"); } catch (Throwable ignored2) {}
            }
        }, 1L, 1L);
    }

    /**
     * Turns the ring 6 degrees per run and plays note sounds to nearby players on runs 1, 11 and
     * 21. Run 35 still draws and then cancels, so the ring turns 210 degrees in all, and any error
     * cancels the timer early.
     */
    private static void startPuzzleRing(Object center) throws Exception {
        final int[] tick = {0};
        final Object[] task = new Object[1];
        task[0] = runTimer(() -> {
            try {
                tick[0]++;
                drawPuzzleRing(center, tick[0] * 6.0);
                if (tick[0] == 1 || tick[0] == 11) { playNear(center, 24.0, "BLOCK_NOTE_BLOCK_HAT", 1f, 1.4f); playNear(center, 24.0, "BLOCK_NOTE_BLOCK_BASS", 0.7f, 1.8f); }
                if (tick[0] == 21) { playNear(center, 24.0, "BLOCK_NOTE_BLOCK_BELL", 1f, 1.5f); playNear(center, 24.0, "ENTITY_EXPERIENCE_ORB_PICKUP", 1f, 1.2f); }
                if (tick[0] >= 35 && task[0] != null) call(task[0], "cancel");
            } catch (Throwable ignored) {
                try { if (task[0] != null) call(task[0], "cancel"); } catch (Throwable ignored2) {}
            }
        }, 1L, 1L);
    }

    /**
     * Draws six coloured arcs of nine dots at radius 2.5, with arc i starting at baseAngle plus
     * 60i. The dots sit at offsets of 6 to 54 degrees, so neighbouring arcs leave a 12-degree gap.
     * x uses sin and z uses cos, the reverse of drawCircle.
     */
    private static void drawPuzzleRing(Object center, double baseAngle) throws Exception {
        int[] colors = {0xFF5555, 0xFFAA00, 0xFFFF55, 0x55FF55, 0x55FFFF, 0xAA55FF};
        double cx = num(call(center, "getX")), y = num(call(center, "getY")) + 0.1, cz = num(call(center, "getZ"));
        Object world = call(center, "getWorld");
        for (int i = 0; i < 6; i++) {
            double base = baseAngle + i * 60.0;
            for (int j = 1; j <= 9; j++) {
                double angle = Math.toRadians(base + j * 6.0);
                dust(newLocation(world, cx + Math.sin(angle) * 2.5, y, cz + Math.cos(angle) * 2.5), colors[i], 1.2f, 1, 0, 0, 0);
            }
        }
    }

    /**
     * The pair key gates the whole effect, so another hit on the same victim while the link lasts
     * adds nothing. The link draws for up to 100 runs and ends early when either entity is invalid
     * or dead. Every exit path removes the key, so a later hit can link the pair again.
     */
    private static void startLink(Object attacker, Object victim) throws Exception {
        UUID attackerId = (UUID) call(attacker, "getUniqueId"), victimId = (UUID) call(victim, "getUniqueId");
        String key = attackerId + ":" + victimId;
        if (!trackedLinks.add(key)) return;
        runLater(() -> { try { play(victim, "ENTITY_WITHER_BREAK_BLOCK", 2f, 1f); } catch (Throwable ignored) {} }, 2L);
        final int[] tick = {0};
        final Object[] task = new Object[1];
        task[0] = runTimer(() -> {
            try {
                tick[0]++;
                if (!valid(attacker) || !valid(victim) || tick[0] > 100) { trackedLinks.remove(key); if (task[0] != null) call(task[0], "cancel"); return; }
                lineDust(attacker, victim);
            } catch (Throwable ignored) {
                trackedLinks.remove(key);
                try { if (task[0] != null) call(task[0], "cancel"); } catch (Throwable ignored2) {}
            }
        }, 1L, 1L);
    }

    /**
     * Both ends are raised by 1 and the dots are spaced at most 0.5 apart. For example, a length
     * of 3.2 gives ceil(6.4) = 7 steps, with dots at t = 1/7 through 1, so the first dot lies just
     * past the attacker and the last sits on the victim. Different worlds or nearly coincident
     * points draw nothing.
     */
    private static void lineDust(Object a, Object b) throws Exception {
        Object al = call(a, "getLocation"), bl = call(b, "getLocation");
        if (call(a, "getWorld") != call(b, "getWorld")) return;
        double ax = num(call(al, "getX")), ay = num(call(al, "getY")) + 1.0, az = num(call(al, "getZ"));
        double bx = num(call(bl, "getX")), by = num(call(bl, "getY")) + 1.0, bz = num(call(bl, "getZ"));
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 0.01) return;
        int steps = Math.max(1, (int) Math.ceil(len / 0.5)); Object world = call(a, "getWorld");
        for (int i = 1; i <= steps; i++) {
            double t = i / (double) steps;
            dust(newLocation(world, ax + dx * t, ay + dy * t, az + dz * t), 0x000000, 1f, 1, 0, 0, 0);
        }
    }

    /**
     * Raises the entity's location by 1 on y in place, then spreads count dots over dx, dy and dz
     * around it.
     */
    private static void blackDust(Object entity, int count, double dx, double dy, double dz, float size) throws Exception {
        Object center = call(entity, "getLocation"); call(center, "add", 0.0, 1.0, 0.0); dust(center, 0x000000, size, count, dx, dy, dz);
    }

    /**
     * Spaces the dots evenly at height y + 0.1; with 72 points they are 5 degrees apart.
     */
    private static void drawCircle(Object center, double radius, float size, int color, int points) throws Exception {
        Object world = call(center, "getWorld");
        double x = num(call(center, "getX")), y = num(call(center, "getY")) + 0.1, z = num(call(center, "getZ"));
        for (int i = 0; i < points; i++) {
            double angle = 2 * Math.PI * i / points;
            dust(newLocation(world, x + Math.cos(angle) * radius, y, z + Math.sin(angle) * radius), color, size, 1, 0, 0, 0);
        }
    }

    /**
     * The cache key mixes the colour with the size's bits. A DustOptions that fails to build comes
     * back null, which computeIfAbsent does not store, so it is tried again on the next call while
     * this particle is skipped.
     */
    private static void dust(Object location, int color, float size, int count, double dx, double dy, double dz) throws Exception {
        Object world = call(location, "getWorld"), particle = enumValue("org.bukkit.Particle", "DUST");
        Object options = dustCache.computeIfAbsent(color * 31 ^ Float.floatToIntBits(size), ignored -> {
            try {
                Class<?> colorClass = Class.forName("org.bukkit.Color", false, loader);
                Object bukkitColor = colorClass.getMethod("fromRGB", int.class).invoke(null, color);
                Class<?> optionsClass = Class.forName("org.bukkit.Particle$DustOptions", false, loader);
                return optionsClass.getConstructor(colorClass, float.class).newInstance(bukkitColor, size);
            } catch (Throwable t) { return null; }
        });
        if (options == null) return;
        // Tries the spawnParticle overload with a trailing boolean first, and if that throws,
        // repeats the call without it. Speed is always 0.
        try {
            call(world, "spawnParticle", particle, location, count, dx, dy, dz, 0.0, options, true);
        } catch (Throwable ignored) {
            call(world, "spawnParticle", particle, location, count, dx, dy, dz, 0.0, options);
        }
    }

    /**
     * Plays the sound through the world at the entity's position rather than to a single player.
     */
    private static void play(Object entity, String name, float volume, float pitch) throws Exception {
        Object world = call(entity, "getWorld"), location = call(entity, "getLocation"), sound = enumValue("org.bukkit.Sound", name);
        call(world, "playSound", location, sound, volume, pitch);
    }

    /**
     * Unlike play, sends the sound at each listener's own location, to each online player in the
     * same world within radius of center.
     */
    private static void playNear(Object center, double radius, String name, float volume, float pitch) throws Exception {
        Object world = call(center, "getWorld");
        for (Object player : onlinePlayers()) {
            if (call(player, "getWorld") != world) continue;
            Object location = call(player, "getLocation");
            if (((Number) call(center, "distance", location)).doubleValue() <= radius) {
                Object sound = enumValue("org.bukkit.Sound", name);
                call(world, "playSound", location, sound, volume, pitch);
            }
        }
    }

    /**
     * Looks up a STRING entry under the host's itemKey and returns null when there is none.
     */
    private static String projectileTag(Object projectile) throws Exception {
        Object bag = call(projectile, "getPersistentDataContainer"), key = fields.get("itemKey").get(plugin);
        Object type = Class.forName("org.bukkit.persistence.PersistentDataType", false, loader).getField("STRING").get(null);
        Object value = call(bag, "get", key, type);
        return value == null ? null : value.toString();
    }

    /**
     * Any failure from the reflective call, and any result other than Boolean.TRUE, counts as no
     * match.
     */
    private static boolean isItem(Object stack, String id) {
        if (stack == null) return false;
        try { return Boolean.TRUE.equals(abyssIs.invoke(plugin, stack, id)); }
        catch (Throwable ignored) { return false; }
    }

    /**
     * Returns the host's live map, not a copy; callers in this class only read it.
     */
    @SuppressWarnings("unchecked")
    private static Map<Object, Object> map(String name) throws Exception { return (Map<Object, Object>) fields.get(name).get(plugin); }
    private static Collection<?> onlinePlayers() throws Exception { return (Collection<?>) Class.forName("org.bukkit.Bukkit", false, loader).getMethod("getOnlinePlayers").invoke(null); }
    private static Object getPlayer(UUID id) throws Exception { return Class.forName("org.bukkit.Bukkit", false, loader).getMethod("getPlayer", UUID.class).invoke(null, id); }

    /**
     * Checks online players first, then each world Bukkit lists, in order, until one returns the
     * entity.
     */
    private static Object getEntity(UUID id) throws Exception {
        Object player = getPlayer(id);
        if (player != null) return player;
        Object worlds = Class.forName("org.bukkit.Bukkit", false, loader).getMethod("getWorlds").invoke(null);
        if (worlds instanceof Iterable<?> list) for (Object world : list) {
            Object entity = call(world, "getEntity", id);
            if (entity != null) return entity;
        }
        return null;
    }

    /**
     * Reflection errors count as invalid, which ends a link.
     */
    private static boolean valid(Object entity) {
        try { return Boolean.TRUE.equals(call(entity, "isValid")) && !Boolean.TRUE.equals(call(entity, "isDead")); }
        catch (Throwable ignored) { return false; }
    }

    /**
     * Looks the constructor up again on every call.
     */
    private static Object newLocation(Object world, double x, double y, double z) throws Exception {
        Class<?> worldClass = Class.forName("org.bukkit.World", false, loader);
        Class<?> locationClass = Class.forName("org.bukkit.Location", false, loader);
        return locationClass.getConstructor(worldClass, double.class, double.class, double.class).newInstance(world, x, y, z);
    }

    private static Object enumValue(String className, String name) throws Exception {
        return Enum.valueOf(Class.forName(className, false, loader).asSubclass(Enum.class), name);
    }

    private static boolean instance(String className, Object value) throws Exception {
        return value != null && Class.forName(className, false, loader).isInstance(value);
    }

    private static double num(Object value) { return ((Number) value).doubleValue(); }
    /**
     * Both helpers delegate to SchedulerCompat; callers treat the returned object as a task with a
     * cancel method.
     */
    private static Object runLater(Runnable r, long delay) throws Exception {
        return SchedulerCompat.runLater(plugin, r, delay);
    }
    private static Object runTimer(Runnable r, long delay, long period) throws Exception {
        return SchedulerCompat.runTimer(plugin, r, delay, period);
    }

    /**
     * Returns the first declared field with that name, walking up from start through each
     * superclass.
     */
    private static Field findField(Class<?> start, String name) throws NoSuchFieldException {
        Class<?> current = start; while (current != null) { try { return current.getDeclaredField(name); } catch (NoSuchFieldException ignored) { current = current.getSuperclass(); } }
        throw new NoSuchFieldException(name);
    }
    /**
     * Matches by name and parameter count only, so the first such method found from start upward
     * wins.
     */
    private static Method findDeclared(Class<?> start, String name, int parameters) throws NoSuchMethodException {
        for (Class<?> cls = start; cls != null; cls = cls.getSuperclass()) for (Method m : cls.getDeclaredMethods()) if (m.getName().equals(name) && m.getParameterCount() == parameters) return m;
        throw new NoSuchMethodException(name);
    }
    /**
     * Returns null on any failure, so a missing method and a null result look the same.
     */
    private static Object safeCall(Object target, String name, Object... args) { try { return call(target, name, args); } catch (Throwable ignored) { return null; } }
    /**
     * Uses the same boolean-first fallback as dust; when data is null, the retry also drops the
     * data argument.
     */
    private static void particle(Object location, String name, int count, double dx, double dy, double dz, double speed, Object data) throws Exception {
        Object world = call(location, "getWorld"), particle = enumValue("org.bukkit.Particle", name);
        try { call(world, "spawnParticle", particle, location, count, dx, dy, dz, speed, data, true); }
        catch (Throwable ignored) { if (data == null) call(world, "spawnParticle", particle, location, count, dx, dy, dz, speed); else call(world, "spawnParticle", particle, location, count, dx, dy, dz, speed, data); }
    }

    // Reflective invoke: public methods first, then declared methods up the class chain.
    private static Object call(Object target, String name, Object... args) throws Exception {
        Method found = null;
        // Types are checked against the runtime classes of the arguments: a boxed Float matches a
        // float parameter through wrap, and a null argument matches any non-primitive parameter.
        // The first compatible method in the returned array wins among overloads of equal arity.
        for (Method m : target.getClass().getMethods()) if (m.getName().equals(name) && m.getParameterCount() == args.length && compatible(m.getParameterTypes(), args)) { found = m; break; }
        if (found == null) for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) for (Method m : cls.getDeclaredMethods()) if (m.getName().equals(name) && m.getParameterCount() == args.length && compatible(m.getParameterTypes(), args)) { m.setAccessible(true); found = m; break; }
        if (found == null) throw new NoSuchMethodException(target.getClass().getName() + "." + name + "/" + args.length);
        return found.invoke(target, args);
    }
    private static boolean compatible(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) { if (types[i].isPrimitive()) return false; continue; }
            Class<?> type = types[i].isPrimitive() ? wrap(types[i]) : types[i];
            if (!type.isInstance(args[i])) return false;
        }
        return true;
    }
    /**
     * Maps each primitive class to its wrapper; non-primitive classes come back unchanged.
     */
    private static Class<?> wrap(Class<?> p) {
        if (p == boolean.class) return Boolean.class; if (p == byte.class) return Byte.class; if (p == short.class) return Short.class;
        if (p == int.class) return Integer.class; if (p == long.class) return Long.class; if (p == float.class) return Float.class;
        if (p == double.class) return Double.class; if (p == char.class) return Character.class; return p;
    }
    /**
     * Logs through the host's getLogger().info and swallows any failure, so logging never throws.
     */
    private static void log(String text) { try { call(call(plugin, "getLogger"), "info", text); } catch (Throwable ignored) {} }
}
