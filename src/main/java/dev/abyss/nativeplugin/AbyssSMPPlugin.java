/*
 * Extends the base plugin with three commands served by one reflective handler, a charged Redline
 * beam started by /ability redline, and the effect, ability and name-styling runtimes installed on
 * enable. Almost every Bukkit call goes through invokePublic, which matches a public method by
 * name and the runtime types of the arguments. invokePrivate and getPrivateField reach members
 * declared on AbyssPlugin or its superclasses, such as the redlineCd, redlineCharging and puzzleCd
 * collections and the is, make, dash, timingTicks and cooldownMs methods. A Redline use flows from
 * handleAbility to fireEnhancedRedline, which marks the player as charging and schedules two ring
 * draws and a delayed call to fireEnhancedBeam. The charging set and cooldown map belong to the
 * base class, so both this class and the base class read and change them.
 */
package dev.abyss.nativeplugin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerInteractEvent;

public final class AbyssSMPPlugin extends AbyssPlugin {

    @Override
    public void onEnable() {
        // Base setup runs first, because the installers and command handlers below reach
        // base-class fields and methods reflectively.
        super.onEnable();
        // Any failure in these three installers is wrapped and rethrown, which aborts onEnable. If
        // installCommands fails, neither runtime is installed.
        try {
            installCommands();
            OriginalEffectsRuntime.install(this);
            AbilityRuntime.install(this);
        } catch (Throwable t) {
            throw new RuntimeException("Failed to install AbyssSMP command system", t);
        }
        // Name styling is installed last.
        NameStyler.install(this);
    }

    // Right-clicks with Redline are left uncancelled and bypass the base handler;
    // the charged shot is started through /ability redline.
    @Override
    @EventHandler
    public void interact(PlayerInteractEvent event) {
        try {
            // getItem is null for an empty hand, so the null check keeps the is lookup from
            // running on nothing.
            Object item = invokePublic(event, "getItem");
            if (item != null && Boolean.TRUE.equals(invokePrivate("is", item, "redline"))) {
                Object action = invokePublic(event, "getAction");
                if (Boolean.TRUE.equals(invokePublic(action, "isRightClick"))) {
                    // Setting false explicitly also clears a cancellation made by an earlier
                    // listener.
                    invokePublic(event, "setCancelled", false);
                    return;
                }
            }
        } catch (Throwable t) {
            // Fall through to the base handler.
            getLogger().warning("Enhanced Redline input failed; using base handler: " + t.getClass().getSimpleName());
        }
        // Reached for any non-Redline item, for any action that is not a right-click, and after a
        // reflective failure above.
        super.interact(event);
    }

    // Charges for the configured time, showing rings at 25% and 75%, then fires
    // the beam if Redline is still held.
    private void fireEnhancedRedline(Object player) throws Exception {
        UUID id = (UUID) invokePublic(player, "getUniqueId");
        java.util.Map<UUID, Long> cd = (java.util.Map<UUID, Long>) getPrivateField("redlineCd");
        java.util.Set<UUID> charging = (java.util.Set<UUID>) getPrivateField("redlineCharging");
        long now = System.currentTimeMillis();
        // A player with no map entry gets 0, so a first use passes. The command returns silently
        // while the cooldown time is still in the future or a charge is already pending.
        if (cd.getOrDefault(id, 0L) > now || charging.contains(id)) return;
        // Added before anything is scheduled, so a repeated /ability redline during the charge is
        // rejected. The fire task removes it on both its success path and its failure path.
        charging.add(id);
        RedlineActivationAnimation.play(player);

        // The value from timingTicks is used directly as a tick count for the delays below.
        long chargeTicks = ((Number) invokePrivate("timingTicks", "redline-charge-seconds", 4.0)).longValue();
        // Worked example: chargeTicks 80 gives rings at ticks 20 and 60. With chargeTicks 0, the
        // rings fall at ticks 1 and 2 and the fire task is clamped to tick 1. The second ring then
        // finds the charge cleared and skips.
        long ringTick25 = Math.max(1L, Math.round(chargeTicks * 0.25));
        // The lower bound ring25+1 keeps the second ring at least one tick after the first, even
        // for very short charges.
        long ringTick75 = Math.max(ringTick25 + 1L, Math.round(chargeTicks * 0.75));
        runLater(() -> redlineRingIfCharging(player, id), ringTick25);
        runLater(() -> redlineRingIfCharging(player, id), ringTick75);

        runLater(() -> {
            try {
                // The charge is cleared first, so it also ends when the player has gone offline or
                // switched items. Those cases return without starting a cooldown.
                charging.remove(id);
                if (!Boolean.TRUE.equals(invokePublic(player, "isOnline"))) return;
                Object held = invokePublic(invokePublic(player, "getInventory"), "getItemInMainHand");
                if (!Boolean.TRUE.equals(invokePrivate("is", held, "redline"))) return;
                // The cooldown starts only when the beam actually fires, and it is counted from
                // fire time, not from when the command was used.
                long cdMs = ((Number) invokePrivate("cooldownMs", "redline-seconds", 20.0)).longValue();
                cd.put(id, System.currentTimeMillis() + cdMs);
                fireEnhancedBeam(player);
            } catch (Throwable t) {
                charging.remove(id);
                getLogger().warning("Enhanced Redline fire failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }, chargeTicks);
    }

    // Draws a ring in front of the player while Redline is still charging.
    private void redlineRingIfCharging(Object player, UUID id) {
        try {
            // The set is fetched again instead of being captured, and online state and the held
            // item are checked again at each ring. Logging off or swapping items mid-charge
            // therefore suppresses the remaining rings.
            if (!((java.util.Set<?>) getPrivateField("redlineCharging")).contains(id)) return;
            if (!Boolean.TRUE.equals(invokePublic(player, "isOnline"))) return;
            Object held = invokePublic(invokePublic(player, "getInventory"), "getItemInMainHand");
            if (!Boolean.TRUE.equals(invokePrivate("is", held, "redline"))) return;
            drawRedlineRing(player);
            playSound(player, "BLOCK_END_PORTAL_FRAME_FILL", 0.8f, 1.0f);
        } catch (Throwable t) {
            getLogger().warning("Redline ring skipped: " + t.getClass().getSimpleName());
        }
    }

    /**
     * Draws a circle of radius 2 in the plane perpendicular to the look direction, centred 3
     * blocks in front of the eyes.
     */
    private void drawRedlineRing(Object player) throws Exception {
        Object eye = invokePublic(player, "getEyeLocation");
        Object world = invokePublic(player, "getWorld");
        Object dir = invokePublic(eye, "getDirection");
        double ex = num(invokePublic(eye, "getX"));
        double ey = num(invokePublic(eye, "getY"));
        double ez = num(invokePublic(eye, "getZ"));
        double dx = num(invokePublic(dir, "getX"));
        double dy = num(invokePublic(dir, "getY"));
        double dz = num(invokePublic(dir, "getZ"));
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length direction vector cannot be normalised, so no ring is drawn.
        if (dl < 1e-8) return;
        dx /= dl; dy /= dl; dz /= dl;

        // Horizontal axis perpendicular to the look direction, second axis from their cross product.
        double ux = dz, uy = 0.0, uz = -dx;
        double ul = Math.sqrt(ux * ux + uz * uz);
        // When looking straight up or down, dx and dz are near zero and the horizontal axis would
        // vanish, so world X is used instead. For d=(0,1,0), u becomes (1,0,0) and v works out to
        // (0,0,1).
        if (ul < 1e-6) { ux = 1.0; uy = 0.0; uz = 0.0; }
        else { ux /= ul; uz /= ul; }
        // v is u × d. Both are unit length and perpendicular, so v is already unit length; the
        // normalisation only guards against rounding.
        double vx = uy * dz - uz * dy;
        double vy = uz * dx - ux * dz;
        double vz = ux * dy - uy * dx;
        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (vl > 1e-8) { vx /= vl; vy /= vl; vz /= vl; }

        double cx = ex + dx * 3.0;
        double cy = ey + dy * 3.0;
        double cz = ez + dz * 3.0;
        Object flame = particle("FLAME");
        Object dust = particle("DUST");
        Object red = dustOptions(255, 50, 20, 1.15f);
        // Gives 24 points 15° apart. The even-index check on dust puts red dust on 12 of them,
        // alternating with flame-only points.
        for (int i = 0; i < 24; i++) {
            double a = Math.PI * 2.0 * i / 24.0;
            double rx = Math.cos(a) * 2.0;
            double ry = Math.sin(a) * 2.0;
            double px = cx + ux * rx + vx * ry;
            double py = cy + uy * rx + vy * ry;
            double pz = cz + uz * rx + vz * ry;
            spawnParticle(world, flame, px, py, pz, 2, 0.02, 0.02, 0.02, 0.005, null);
            if ((i & 1) == 0) spawnParticle(world, dust, px, py, pz, 1, 0.02, 0.02, 0.02, 0.0, red);
        }
    }

    // Steps a beam along the look direction until a solid block, damaging each
    // living entity once and wearing down the shield of blocking players.
    private void fireEnhancedBeam(Object player) throws Exception {
        playSound(player, "ENTITY_BLAZE_SHOOT", 2.0f, 0.6f);
        playSound(player, "ITEM_TRIDENT_RIPTIDE_3", 1.5f, 1.4f);

        Object eye = invokePublic(player, "getEyeLocation");
        Object world = invokePublic(player, "getWorld");
        Object dir = invokePublic(eye, "getDirection");
        double dx = num(invokePublic(dir, "getX"));
        double dy = num(invokePublic(dir, "getY"));
        double dz = num(invokePublic(dir, "getZ"));
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dl < 1e-8) return;
        dx /= dl; dy /= dl; dz /= dl;

        Object dust = particle("DUST");
        Object orange = dustOptions(255, 106, 0, 1.3f);
        Object flame = particle("FLAME");
        java.util.Set<UUID> damaged = new java.util.HashSet<>();
        // Loaded without initialisation, because the classes are only needed for isInstance
        // checks.
        Class<?> livingClass = Class.forName("org.bukkit.entity.LivingEntity", false, this.getClass().getClassLoader());
        Class<?> playerClass = Class.forName("org.bukkit.entity.Player", false, this.getClass().getClassLoader());

        // Samples every 0.5 blocks for 60 steps, so the beam reaches at most 30 blocks and the
        // first sample sits 0.5 blocks from the eyes.
        for (int step = 1; step <= 60; step++) {
            double t = step * 0.5;
            // The eye location is cloned for each step because add changes the location it is
            // called on. Reusing eye would add up the offsets.
            Object point = invokePublic(eye, "clone");
            invokePublic(point, "add", dx * t, dy * t, dz * t);
            Object block = invokePublic(point, "getBlock");
            // The beam stops at the first non-passable block. The point inside that block is
            // neither drawn nor used for hit detection.
            if (!Boolean.TRUE.equals(invokePublic(block, "isPassable"))) break;

            double px = num(invokePublic(point, "getX"));
            double py = num(invokePublic(point, "getY"));
            double pz = num(invokePublic(point, "getZ"));
            spawnParticle(world, dust, px, py, pz, 2, 0.06, 0.06, 0.06, 0.0, orange);
            // step & 3 is zero on steps 4, 8, 12 and so on, so flame appears on every fourth
            // sample.
            if ((step & 3) == 0) spawnParticle(world, flame, px, py, pz, 1, 0.02, 0.02, 0.02, 0.0, null);

            Object bb = invokePublic(point, "clone");
            // The entity search box is centred one block below the beam point and reaches 2.5
            // blocks in each direction.
            invokePublic(bb, "add", 0.0, -1.0, 0.0);
            Object nearby = invokePublic(world, "getNearbyEntities", bb, 2.5, 2.5, 2.5);
            if (nearby instanceof Iterable<?>) {
                for (Object e : (Iterable<?>) nearby) {
                    if (e == player || !livingClass.isInstance(e)) continue;
                    // The boxes of neighbouring steps overlap. Tracking UUIDs in this per-beam set
                    // makes each entity take damage only once per shot.
                    if (!damaged.add((UUID) invokePublic(e, "getUniqueId"))) continue;
                    Object originalShield = null;
                    int beforeDamage = -1;
                    int maxDurability = -1;
                    // Only players are checked for a raised shield. The shield and its damage are
                    // read before damage is applied.
                    if (playerClass.isInstance(e)) {
                        originalShield = blockingShield(e);
                        if (originalShield != null) {
                            beforeDamage = shieldDamage(originalShield);
                            maxDurability = shieldMaxDurability(originalShield);
                        }
                    }
                    // The shooter is passed as the damage source. The double literal matters
                    // because compatible needs a Double for a double parameter.
                    invokePublic(e, "damage", 100.0, player);
                    if (originalShield != null && maxDurability > 0) {
                        // Worked example: with a maximum of 336 and a prior damage of 10, the new
                        // damage is 10 + 168 = 178. With a prior damage of 200 the total exceeds
                        // the maximum, and setShieldDamage removes the shield.
                        setShieldDamage(originalShield, beforeDamage + (int) Math.ceil(maxDurability * 0.50), maxDurability);
                    }
                }
            }
        }
    }
    /**
     * Returns null unless the entity is blocking. Otherwise it returns the main-hand shield, or
     * failing that the off-hand one, or null if neither hand holds a shield.
     */
    private Object blockingShield(Object entity) throws Exception {
        if (!Boolean.TRUE.equals(invokePublic(entity, "isBlocking"))) return null;
        Object inv = invokePublic(entity, "getInventory");
        Object main = invokePublic(inv, "getItemInMainHand");
        if (isShield(main)) return main;
        Object off = invokePublic(inv, "getItemInOffHand");
        if (isShield(off)) return off;
        return null;
    }

    private boolean isShield(Object item) {
        if (item == null) return false;
        try {
            // Compares the material's string form, so any lookup failure simply reads as "not a
            // shield".
            return "SHIELD".equals(String.valueOf(invokePublic(item, "getType")));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private int shieldDamage(Object item) {
        try {
            Object meta = invokePublic(item, "getItemMeta");
            return ((Number) invokePublic(meta, "getDamage")).intValue();
        } catch (Throwable ignored) {
            // Any failure reads as undamaged, including meta that has no getDamage method.
            return 0;
        }
    }

    private int shieldMaxDurability(Object item) {
        try {
            Object type = invokePublic(item, "getType");
            return ((Number) invokePublic(type, "getMaxDurability")).intValue();
        } catch (Throwable ignored) {
            // A failure yields 0, which makes the caller skip shield wear through its
            // maxDurability > 0 check.
            return 0;
        }
    }

    private void setShieldDamage(Object item, int damage, int max) {
        try {
            // Reaching or passing the maximum removes the stack by setting its amount to 0 instead
            // of writing the damage.
            if (damage >= max) {
                invokePublic(item, "setAmount", 0);
                return;
            }
            Object meta = invokePublic(item, "getItemMeta");
            invokePublic(meta, "setDamage", Math.max(0, damage));
            // getItemMeta returns a copy, so the changed meta has to be written back for the
            // damage to stick. Negative values are clamped to 0 first.
            invokePublic(item, "setItemMeta", meta);
        } catch (Throwable t) {
            getLogger().warning("Could not apply Redline shield damage: " + t.getClass().getSimpleName());
        }
    }
    private Object getPrivateField(String name) throws Exception {
        // The search starts at AbyssPlugin rather than at the runtime class, so fields declared
        // only on this subclass are never found. The first class up the chain that declares the
        // name wins.
        for (Class<?> c = AbyssPlugin.class; c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(this);
            } catch (NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldException(name);
    }

    private void runLater(Runnable r, long ticks) throws Exception {
        // Clamps the delay to at least one tick, so a zero or negative delay still runs on a later
        // tick.
        SchedulerCompat.runLater(this, r, Math.max(1L, ticks));
    }

    private Object particle(String name) throws Exception {
        Class<?> p = Class.forName("org.bukkit.Particle", true, this.getClass().getClassLoader());
        // Resolves the enum constant by name and throws NoSuchFieldException if the running server
        // has no constant by that name.
        return p.getField(name).get(null);
    }

    private Object dustOptions(int r, int g, int b, float size) throws Exception {
        ClassLoader cl = this.getClass().getClassLoader();
        Class<?> color = Class.forName("org.bukkit.Color", true, cl);
        // The components are passed to Color.fromRGB as 0–255 values.
        Object c = color.getMethod("fromRGB", int.class, int.class, int.class).invoke(null, r, g, b);
        Class<?> dust = Class.forName("org.bukkit.Particle$DustOptions", true, cl);
        return dust.getConstructor(color, float.class).newInstance(c, size);
    }

    private void spawnParticle(Object world, Object particle, double x, double y, double z,
            int count, double ox, double oy, double oz, double speed, Object data) {
        ParticleBridge.spawn(world, particle, x, y, z, count, ox, oy, oz, speed, data);
    }

    private void playSound(Object target, String name, float volume, float pitch) {
        try {
            Class<?> sound = Class.forName("org.bukkit.Sound", true, this.getClass().getClassLoader());
            Object s = sound.getField(name).get(null);
            Object world = invokePublic(target, "getWorld");
            Object loc = invokePublic(target, "getLocation");
            // Plays at the target's location through the world, so nearby players hear it too. Any
            // failure, such as an unknown sound name, is swallowed, so sounds never interrupt the
            // caller.
            invokePublic(world, "playSound", loc, s, volume, pitch);
        } catch (Throwable ignored) {}
    }

    /**
     * Throws on null or non-Number input. Every caller passes the result of a numeric getter.
     */
    private double num(Object n) { return ((Number) n).doubleValue(); }


    @Override
    public void onDisable() {
        // The ability runtime is shut down on every platform. On Folia, SchedulerCompat.shutdown
        // runs instead of the base onDisable, which is then skipped.
        AbilityRuntime.shutdown(this);
        if (SchedulerCompat.isFolia()) {
            SchedulerCompat.shutdown(this);
        } else {
            super.onDisable();
        }
    }

    private void installCommands() throws Exception {
        Object smp = invokePublic(this, "getCommand", "abysssmp");
        Object abyss = invokePublic(this, "getCommand", "abyss");
        Object ability = invokePublic(this, "getCommand", "ability");
        // getCommand returns null for a command the plugin does not declare, so all three names
        // must exist before any executor is set.
        if (smp == null || abyss == null || ability == null) throw new IllegalStateException("/abyss, /abyssSMP and /ability must all be registered");
        ClassLoader cl = this.getClass().getClassLoader();
        Class<?> executorClass = Class.forName("org.bukkit.command.CommandExecutor", true, cl);
        Class<?> tabClass = Class.forName("org.bukkit.command.TabCompleter", true, cl);
        // A single proxy implements both interfaces and is shared by all three commands. It tells
        // them apart by command name at call time.
        Object proxy = Proxy.newProxyInstance(cl, new Class<?>[]{executorClass, tabClass}, new CommandProxy());
        for (Object command : new Object[]{smp, abyss, ability}) {
            // The setter is matched by a parameter type that accepts the loaded interface, rather
            // than looked up by exact signature.
            Method setExecutor = findSingleArgMethod(command.getClass(), "setExecutor", executorClass);
            Method setTabCompleter = findSingleArgMethod(command.getClass(), "setTabCompleter", tabClass);
            setExecutor.invoke(command, proxy);
            setTabCompleter.invoke(command, proxy);
        }
    }

    private final class CommandProxy implements InvocationHandler {
        @Override public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return switch (method.getName()) {
                // The onCommand arguments are sender, command, label and args. The label is
                // ignored, so aliases route by the command's registered name.
                case "onCommand" -> handleCommand(args[0], args[1], (String[]) args[3]);
                case "onTabComplete" -> complete(args[1], (String[]) args[3]);
                // Object methods are answered here, so the proxy behaves sensibly when logged or
                // stored in hash-based collections.
                case "toString" -> "AbyssSMPCommandHandler";
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                default -> null;
            };
        }
    }

    private boolean handleCommand(Object sender, Object command, String[] args) throws Exception {
        String name = String.valueOf(invokePublic(command, "getName")).toLowerCase(Locale.ROOT);
        // Both /abyss and /abysssmp fall through to the admin handler.
        if (name.equals("ability")) return handleAbility(sender, args);
        return handleAdminCommand(sender, args);
    }

    private boolean handleAdminCommand(Object sender, String[] args) throws Exception {
        // The permission is checked before anything else, so even the help text is withheld from
        // players without it.
        if (!Boolean.TRUE.equals(invokePublic(sender, "hasPermission", "abyss.admin"))) {
            message(sender, "§cYou do not have permission to use this command.");
            return true;
        }
        if (args.length == 0) {
            message(sender, "§5AbyssSMP v1.3 admin commands:");
            message(sender, "§d/abyss give <weapon> [player]");
            message(sender, "§d/abyss giveall [player]");
            message(sender, "§d/abyss reload");
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("reload")) {
            invokePublic(this, "reloadConfig");
            message(sender, "§aAbyssSMP config reloaded.");
            return true;
        }
        if (sub.equals("give")) {
            if (args.length < 2) { message(sender, "§cUsage: /abyss give <weapon> [player]"); return true; }
            // The player name is the third argument for give and the second for giveall. With no
            // name, the sender is the target.
            Object target = resolveTarget(sender, args.length >= 3 ? args[2] : null);
            if (target == null) return true;
            String id = normalizeId(args[1]);
            // make returns null for an id it does not know, and that null is the only unknown-item
            // signal.
            Object item = invokePrivate("make", id);
            if (item == null) { message(sender, "§cUnknown Abyss item. Try: " + String.join(", ", itemIds())); return true; }
            applyOriginalEnchantments(item, id);
            addItem(target, item);
            message(sender, "§aGave §d" + pretty(id) + " §ato §f" + playerName(target) + "§a.");
            // Compared by identity, so giving to yourself produces only the sender message.
            if (target != sender) message(target, "§aYou received §d" + pretty(id) + "§a.");
            return true;
        }
        if (sub.equals("giveall")) {
            Object target = resolveTarget(sender, args.length >= 2 ? args[1] : null);
            if (target == null) return true;
            for (String id : itemIds()) {
                Object item = invokePrivate("make", id);
                // Ids that make cannot build are skipped silently, so giveall still hands out the
                // rest.
                if (item != null) { applyOriginalEnchantments(item, id); addItem(target, item); }
            }
            message(sender, "§aGave all AbyssSMP items to §f" + playerName(target) + "§a.");
            return true;
        }
        message(sender, "§cUnknown subcommand. Use /abyss for help.");
        return true;
    }

    private boolean handleAbility(Object sender, String[] args) throws Exception {
        // Every ability needs a player's inventory, so console senders are refused here.
        if (!isPlayer(sender)) { message(sender, "§c/ability must be used by a player."); return true; }
        if (args.length == 0) {
            message(sender, "§5Abyss abilities: §dwings, redline, puzzle, mazeheart, envy, reaper, scarletvow");
            message(sender, "§7Passive items keep their normal automatic activation.");
            return true;
        }
        String ability = normalizeAbility(args[0]);
        // The redline and puzzle branches check the held item before acting. The passive entries
        // only send a message. The method always returns true, so Bukkit never prints its usage
        // text.
        switch (ability) {
            case "wings_of_daedalus" -> {
                if (!chestplateIs(sender, "wings_of_daedalus")) { message(sender, "§cEquip the Wings of Daedalus first."); return true; }
                invokePrivate("dash", sender);
            }
            case "redline" -> {
                if (!mainHandIs(sender, "redline")) { message(sender, "§cHold Redline in your main hand first."); return true; }
                fireEnhancedRedline(sender);
            }
            case "puzzle" -> {
                if (!mainHandIs(sender, "puzzle")) { message(sender, "§cHold the Puzzle in your main hand first."); return true; }
                activatePuzzleCommand(sender);
            }
            case "mazeheart" -> message(sender, "§bMazeheart is passive: land 3 airborne mace smashes. Touching the ground resets the combo.");
            case "envy" -> message(sender, "§5Envy is passive: its hit/kill charges trigger its abilities automatically.");
            case "reapers_scythe" -> message(sender, "§8Reaper's Scythe is passive: charge it through combat and its effect triggers automatically.");
            case "scarletvow" -> message(sender, "§cScarlet Vow is passive while equipped.");
            default -> message(sender, "§cUnknown ability. Try: wings, redline, puzzle, mazeheart, envy, reaper, scarletvow");
        }
        return true;
    }

    private String normalizeAbility(String raw) {
        // Lowercases and turns hyphens and spaces into underscores, so "Wings-Of Daedalus" becomes
        // "wings_of_daedalus". Keys with no alias pass through unchanged and reach the default
        // branch of handleAbility.
        String key = raw.toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return switch (key) {
            case "wings", "wing", "wings_of_daedalus", "wingsofdaedalus", "daedalus" -> "wings_of_daedalus";
            case "redline" -> "redline";
            case "puzzle", "rubik", "rubiks", "cube" -> "puzzle";
            case "mazeheart" -> "mazeheart";
            case "envy" -> "envy";
            case "reaper", "reapers_scythe", "reaperscythe", "scythe" -> "reapers_scythe";
            case "scarletvow", "scarlet_vow", "scarlet", "crown", "tusus_crown" -> "scarletvow";
            default -> key;
        };
    }

    private boolean mainHandIs(Object player, String id) {
        // Any failure, including an empty slot that is rejects, reads as false.
        try { return Boolean.TRUE.equals(invokePrivate("is", invokePublic(invokePublic(player, "getInventory"), "getItemInMainHand"), id)); } catch (Throwable ignored) { return false; }
    }

    private boolean chestplateIs(Object player, String id) {
        try { return Boolean.TRUE.equals(invokePrivate("is", invokePublic(invokePublic(player, "getInventory"), "getChestplate"), id)); } catch (Throwable ignored) { return false; }
    }

    private void activatePuzzleCommand(Object player) {
        try {
            java.util.Map<UUID, Long> cd = (java.util.Map<UUID, Long>) getPrivateField("puzzleCd");
            UUID id = (UUID) invokePublic(player, "getUniqueId");
            long now = System.currentTimeMillis();
            // Returns silently while the stored puzzle cooldown is in the future. A player with no
            // entry passes.
            if (cd.getOrDefault(id, 0L) > now) return;
            // The count is taken before launching. If the count has grown two ticks later, one
            // puzzle item is removed: for example, 1 before and 2 after leaves 1.
            int before = countItems(player, "puzzle");
            Class<?> snowballClass = Class.forName("org.bukkit.entity.Snowball", true, this.getClass().getClassLoader());
            invokePublic(player, "launchProjectile", snowballClass);
            runLater(() -> {
                try { if (countItems(player, "puzzle") > before) removeOneItem(player, "puzzle"); } catch (Throwable ignored) {}
            }, 2L);
        } catch (Throwable t) {
            getLogger().warning("/ability puzzle failed: " + t.getClass().getSimpleName());
        }
    }

    /**
     * Sums stack amounts, not slots, across every slot getContents returns. Empty slots are null
     * and are skipped.
     */
    private int countItems(Object player, String id) throws Exception {
        Object inv = invokePublic(player, "getInventory");
        Object arr = invokePublic(inv, "getContents");
        int n = java.lang.reflect.Array.getLength(arr);
        int c = 0;
        for (int i = 0; i < n; i++) {
            Object item = java.lang.reflect.Array.get(arr, i);
            if (item != null && Boolean.TRUE.equals(invokePrivate("is", item, id))) {
                c += ((Number) invokePublic(item, "getAmount")).intValue();
            }
        }
        return c;
    }

    private void removeOneItem(Object player, String id) throws Exception {
        Object inv = invokePublic(player, "getInventory");
        Object arr = invokePublic(inv, "getContents");
        int n = java.lang.reflect.Array.getLength(arr);
        for (int i = 0; i < n; i++) {
            Object item = java.lang.reflect.Array.get(arr, i);
            if (item != null && Boolean.TRUE.equals(invokePrivate("is", item, id))) {
                int amount = ((Number) invokePublic(item, "getAmount")).intValue();
                // Only the first matching slot is changed. A single item clears the slot instead
                // of leaving a stack of zero.
                if (amount > 1) invokePublic(item, "setAmount", amount - 1);
                else invokePublic(inv, "setItem", i, null);
                return;
            }
        }
    }

    private List<String> complete(Object command, String[] args) {
        try {
            String name = String.valueOf(invokePublic(command, "getName")).toLowerCase(Locale.ROOT);
            if (name.equals("ability")) {
                // For /ability, suggestions come only for the first argument. Later arguments get
                // an empty list.
                if (args.length == 1) return filter(List.of("wings", "redline", "puzzle", "mazeheart", "envy", "reaper", "scarletvow"), args[0]);
                return Collections.emptyList();
            }
            if (args.length == 1) return filter(List.of("give", "giveall", "reload"), args[0]);
            // give suggests item ids for its second argument and player names for its third.
            // giveall suggests names for its second argument.
            if (args.length == 2 && args[0].equalsIgnoreCase("give")) return filter(itemIds(), args[1]);
            if (args.length == 2 && args[0].equalsIgnoreCase("giveall")) return filter(onlineNames(), args[1]);
            if (args.length == 3 && args[0].equalsIgnoreCase("give")) return filter(onlineNames(), args[2]);
        } catch (Throwable ignored) {}
        return Collections.emptyList();
    }

    /**
     * This order sets the giveall order and the hint list shown for an unknown item.
     */
    private List<String> itemIds() { return List.of("reapers_scythe", "envy", "mazeheart", "wings_of_daedalus", "puzzle", "redline", "scarletvow", "playersoul"); }

    private String normalizeId(String raw) {
        String key = raw.toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        // Uses the same normalisation as normalizeAbility but a smaller alias table. Anything
        // unmatched passes through to make as typed.
        return switch (key) {
            case "reaper", "reapers_scythe", "scythe", "reaperscythe" -> "reapers_scythe";
            case "wings_of_daedalus", "wings", "daedalus", "wingsofdaedalus" -> "wings_of_daedalus";
            case "playersoul", "soul", "player_soul" -> "playersoul";
            case "scarletvow", "scarlet_vow", "scarlet" -> "scarletvow";
            default -> key;
        };
    }

    private String pretty(String id) {
        return switch (id) {
            case "reapers_scythe" -> "Reaper's Scythe";
            case "envy" -> "Envy";
            case "mazeheart" -> "Mazeheart";
            case "wings_of_daedalus" -> "Wings of Daedalus";
            case "puzzle" -> "Puzzle";
            case "redline" -> "Redline";
            case "scarletvow" -> "Scarlet Vow";
            case "playersoul" -> "Player Soul";
            // Unknown ids are echoed back unchanged.
            default -> id;
        };
    }

    private Object resolveTarget(Object sender, String name) throws Exception {
        if (name == null || name.isBlank()) {
            if (isPlayer(sender)) return sender;
            message(sender, "§cConsole must specify a player name.");
            return null;
        }
        Object server = invokePublic(this, "getServer");
        // Tries an exact name match first and then the looser getPlayer lookup. It returns null
        // after messaging the sender when neither finds an online player.
        Object target = invokePublic(server, "getPlayerExact", name);
        if (target == null) target = invokePublic(server, "getPlayer", name);
        if (target == null) message(sender, "§cPlayer '" + name + "' is not online.");
        return target;
    }
    private boolean isPlayer(Object obj) {
        // Loaded without initialisation for the isInstance test. If the class is absent, the
        // sender is treated as a non-player.
        try { return Class.forName("org.bukkit.entity.Player", false, this.getClass().getClassLoader()).isInstance(obj); } catch (ClassNotFoundException e) { return false; }
    }

    private void addItem(Object player, Object item) throws Exception {
        Object inv = invokePublic(player, "getInventory");
        java.lang.reflect.Method target = null;
        for (java.lang.reflect.Method m : inv.getClass().getMethods()) {
            // invokePublic cannot call the varargs addItem, because compatible would test the item
            // against the array type. So the method is found by hand and the item is wrapped in a
            // one-element array of its component type.
            if (m.getName().equals("addItem") && m.getParameterCount() == 1 && m.getParameterTypes()[0].isArray()
                    && m.getParameterTypes()[0].getComponentType().isInstance(item)) { target = m; break; }
        }
        if (target == null) throw new NoSuchMethodException("PlayerInventory.addItem(ItemStack...)");
        Object args = java.lang.reflect.Array.newInstance(target.getParameterTypes()[0].getComponentType(), 1);
        java.lang.reflect.Array.set(args, 0, item);
        target.invoke(inv, args);
    }

    private void applyOriginalEnchantments(Object item, String id) {
        // Null input is a no-op. Only the redline and scarletvow ids receive enchantments.
        if (item == null || id == null) {
            return;
        }
        try {
            if (id.equals("redline")) {
                addUnsafeEnchant(item, "SHARPNESS", "sharpness", 5);
                addUnsafeEnchant(item, "FIRE_ASPECT", "fire_aspect", 2);
                addUnsafeEnchant(item, "LUNGE", "lunge", 4);
            } else if (id.equals("scarletvow")) {
                addUnsafeEnchant(item, "PROTECTION", "protection", 4);
                addUnsafeEnchant(item, "FIRE_PROTECTION", "fire_protection", 4);
                addUnsafeEnchant(item, "BLAST_PROTECTION", "blast_protection", 4);
                addUnsafeEnchant(item, "PROJECTILE_PROTECTION", "projectile_protection", 4);
                addUnsafeEnchant(item, "RESPIRATION", "respiration", 3);
                addUnsafeEnchant(item, "AQUA_AFFINITY", "aqua_affinity", 1);
            }
        } catch (Throwable t) {
            getLogger().warning("Could not restore original enchantments for " + id + ": " + t.getClass().getSimpleName());
        }
    }

    private void addUnsafeEnchant(Object item, String constantName, String key, int level) throws Exception {
        Object enchant = resolveEnchantment(constantName, key);
        if (enchant == null) {
            throw new IllegalStateException("Missing enchantment minecraft:" + key);
        }
        // The unsafe variant allows levels above an enchantment's normal maximum.
        invokePublic(item, "addUnsafeEnchantment", enchant, level);
    }

    private Object resolveEnchantment(String constantName, String key) throws Exception {
        ClassLoader cl = this.getClass().getClassLoader();
        Class<?> enchantClass = Class.forName("org.bukkit.enchantments.Enchantment", true, cl);
        try {
            // Tries the static constant first. A missing constant falls through to the registry
            // lookup by minecraft:key, which may return null.
            return enchantClass.getField(constantName).get(null);
        } catch (NoSuchFieldException ignored) {
            // No such constant: fall back to the registry lookup by namespaced key.
        }
        Class<?> namespacedKeyClass = Class.forName("org.bukkit.NamespacedKey", true, cl);
        Object namespacedKey = namespacedKeyClass.getMethod("minecraft", String.class).invoke(null, key);
        Class<?> registryClass = Class.forName("org.bukkit.Registry", true, cl);
        Object registry = registryClass.getField("ENCHANTMENT").get(null);
        return invokePublic(registry, "get", namespacedKey);
    }

    /**
     * Falls back to the literal "player" when getName cannot be read.
     */
    private String playerName(Object player) { try { return String.valueOf(invokePublic(player, "getName")); } catch (Exception e) { return "player"; } }
    private List<String> onlineNames() throws Exception {
        Object players = invokePublic(invokePublic(this, "getServer"), "getOnlinePlayers");
        List<String> out = new ArrayList<>();
        // A result that is not a Collection gives an empty list.
        if (players instanceof Collection<?> c) for (Object p : c) out.add(playerName(p));
        return out;
    }
    private List<String> filter(List<String> base, String typed) {
        // The match is a case-insensitive prefix, so an empty typed string keeps every candidate.
        String lower = typed.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String value : base) if (value.toLowerCase(Locale.ROOT).startsWith(lower)) out.add(value);
        return out;
    }
    /**
     * Send failures are swallowed, so a bad recipient never aborts a command.
     */
    private void message(Object target, String text) { try { invokePublic(target, "sendMessage", text); } catch (Exception ignored) {} }

    private Object invokePrivate(String name, Object... args) throws Exception {
        // Searches declared methods, private ones included, from AbyssPlugin up through its
        // superclasses and invokes the first one matching name, count and argument types on this.
        for (Class<?> c = AbyssPlugin.class; c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                // The parameter count is checked before compatible, which relies on types and args
                // having the same length.
                if (m.getName().equals(name) && m.getParameterCount() == args.length && compatible(m.getParameterTypes(), args)) {
                    m.setAccessible(true); return m.invoke(this, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
    private static Object invokePublic(Object target, String name, Object... args) throws Exception {
        // Uses the target's runtime class and returns the first public method, in getMethods
        // order, whose name and arguments fit. A null target throws before any search.
        for (java.lang.reflect.Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length && compatible(m.getParameterTypes(), args)) return m.invoke(target, args);
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }
    private static boolean compatible(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            // A null argument matches any parameter type, including a primitive one.
            if (args[i] == null) continue;
            Class<?> type = types[i];
            if (type.isPrimitive()) {
                // Primitive parameters need the exact boxed type, with no widening. An Integer
                // never matches a long or double parameter, which is why callers pass literals
                // like 100.0.
                boolean ok = (type == boolean.class && args[i] instanceof Boolean) || (type == int.class && args[i] instanceof Integer) || (type == long.class && args[i] instanceof Long) || (type == double.class && args[i] instanceof Double) || (type == float.class && args[i] instanceof Float) || (type == short.class && args[i] instanceof Short) || (type == byte.class && args[i] instanceof Byte) || (type == char.class && args[i] instanceof Character);
                if (!ok) return false;
            } else if (!type.isInstance(args[i])) return false;
        }
        return true;
    }
    private static java.lang.reflect.Method findSingleArgMethod(Class<?> owner, String name, Class<?> parameter) throws NoSuchMethodException {
        // The parameter only has to be a supertype of the given class, so a setter declared to
        // take a broader interface still matches.
        for (java.lang.reflect.Method m : owner.getMethods()) if (m.getName().equals(name) && m.getParameterCount() == 1 && m.getParameterTypes()[0].isAssignableFrom(parameter)) return m;
        throw new NoSuchMethodException(owner.getName() + "." + name);
    }
}
