/*
 * Keeps the display names of tagged custom items restyled. A timer runs every tick and looks for
 * items whose persistent data holds an id under the abyssmp:abyss_item key, then gives those items
 * a colored Adventure name. Player inventories are checked on every run, and item entities in the
 * worlds only on every 20th run. All Bukkit and Adventure calls go through reflection via
 * invokeBest, which picks a method by name, argument count and argument types.
 */
package dev.abyss.nativeplugin;

import java.lang.reflect.Method;
import java.util.Locale;

public final class NameStyler {
    /**
     * Counts refreshAll runs; the first run makes it 1, so the world scan first happens on run 20.
     */
    private static long refreshTick = 0L;
    private NameStyler() {}

    public static void install(Object plugin) {
        try {
            // RuntimeFixes is installed reflectively first, and any failure is ignored so the
            // timer below still starts.
            Method m = Class.forName("dev.abyss.nativeplugin.RuntimeFixes").getDeclaredMethod("install", Object.class);
            m.setAccessible(true); m.invoke(null, plugin);
        } catch (Throwable ignored) {}
        // Errors inside a run are swallowed, so a failing run throws nothing back to the
        // scheduler.
        Runnable task = () -> { try { refreshAll(); } catch (Throwable ignored) {} };
        try { SchedulerCompat.runTimer(plugin, task, 1L, 1L); }
        catch (Throwable ignored) {}
    }

    private static void refreshAll() throws Exception {
        refreshTick++;
        Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
        Object online = bukkit.getMethod("getOnlinePlayers").invoke(null);
        if (online instanceof Iterable<?> players) {
            for (Object player : players) {
                Object inv = invokeBest(player, "getInventory");
                // Only an array result is handled; empty slots come back as null and styleStack
                // returns on them.
                if (invokeBest(inv, "getContents") instanceof Object[] contents)
                    for (Object item : contents) styleStack(item);
            }
        }
        // Skips the world scan on 19 of every 20 runs: runs 20 and 40 scan, run 21 does not.
        if (refreshTick % 20L != 0L) return;
        Object worlds = bukkit.getMethod("getWorlds").invoke(null);
        if (!(worlds instanceof Iterable<?> it)) return;
        for (Object world : it) {
            Object entities = invokeBest(world, "getEntities");
            if (!(entities instanceof Iterable<?> ents)) continue;
            for (Object entity : ents) {
                // Entities are picked when their lowercased runtime class simple name contains
                // item; a failing getItemStack is ignored for that entity only.
                String cls = entity.getClass().getSimpleName().toLowerCase(Locale.ROOT);
                if (!cls.contains("item")) continue;
                try { styleStack(invokeBest(entity, "getItemStack")); } catch (Throwable ignored) {}
            }
        }
    }

    private static void styleStack(Object item) throws Exception {
        if (item == null) return;
        Object meta = invokeBest(item, "getItemMeta");
        if (meta == null) return;
        Object pdc = invokeBest(meta, "getPersistentDataContainer");
        // fromString splits the text at the colon into namespace abyssmp and key abyss_item.
        Object key = Class.forName("org.bukkit.NamespacedKey").getMethod("fromString", String.class).invoke(null, "abyssmp:abyss_item");
        Object stringType = Class.forName("org.bukkit.persistence.PersistentDataType").getField("STRING").get(null);
        Object raw = invokeBest(pdc, "get", key, stringType);
        // Items without the tag, or with a non-string value under it, are left untouched.
        if (!(raw instanceof String id)) return;
        Object name = componentFor(id);
        if (name == null) return;
        invokeBest(meta, "displayName", name);
        // ItemStack.getItemMeta returns a copy, so the changed meta has to be written back for the
        // name to stick.
        invokeBest(item, "setItemMeta", meta);
    }

    /**
     * Unknown ids give null, which leaves the item's name as it is.
     */
    private static Object componentFor(String id) throws Exception {
        return switch (id) {
            case "mazeheart" -> gradient("Mazeheart", new String[]{"#C8957F","#B8988F","#B39A9F","#BBADA8","#ABB0A9","#A4B7AC","#A2BDB2","#A0D0C4","#96D3C2"}, false);
            case "redline" -> gradient("Redline", new String[]{"#C15628","#C3612B","#C46B2E","#C67632","#C78035","#C98B38","#CA953B"}, false);
            case "puzzle" -> gradient("Puzzle", new String[]{"#FF5555","#FFAA00","#FFFF55","#55FF55","#55FFFF","#AA55FF"}, false);
            case "envy" -> gradient("Envy", new String[]{"#AA00AA","#8F069F","#6B0A6A","#5E0751"}, false);
            case "reapers_scythe" -> solid("Reaper's Scythe", "#AA00AA", true);
            case "wings_of_daedalus" -> segments(new String[]{"Wings of ","Daedalus"}, new String[]{"#E8E3D3","#E0B34F"}, false);
            case "scarletvow" -> solid("Scarlet Vow", "#FFAA00", false);
            case "playersoul" -> solid("Player Soul", "#123845", false);
            default -> null;
        };
    }

    private static Object solid(String text, String color, boolean bold) throws Exception { return decorate(text(text, color), bold); }
    /**
     * Splits the text into one-character parts so each letter can take its own color.
     */
    private static Object gradient(String text, String[] colors, boolean bold) throws Exception {
        String[] out = new String[text.length()];
        for (int i=0;i<text.length();i++) out[i] = String.valueOf(text.charAt(i));
        return segments(out, colors, bold);
    }
    private static Object segments(String[] texts, String[] colors, boolean bold) throws Exception {
        Object root = null;
        for (int i=0;i<texts.length;i++) {
            // Colors are matched by index and clamped to the last one: with 4 colors, parts 0 to 3
            // get their own color and part 5 reuses the fourth.
            Object part = text(texts[i], colors[Math.min(i, colors.length - 1)]);
            // The first part becomes the root and each later part is appended to it; append
            // returns a new component, so root is reassigned each time.
            root = root == null ? part : invokeBest(root, "append", part);
        }
        return decorate(root, bold);
    }
    private static Object text(String text, String color) throws Exception {
        Class<?> colorClass = Class.forName("net.kyori.adventure.text.format.TextColor");
        // Drops the leading # and reads the rest as hex, so #FF5555 gives 16733525.
        Object value = colorClass.getMethod("color", int.class).invoke(null, Integer.parseInt(color.substring(1), 16));
        Class<?> component = Class.forName("net.kyori.adventure.text.Component");
        return component.getMethod("text", String.class, colorClass).invoke(null, text, value);
    }
    private static Object decorate(Object comp, boolean bold) throws Exception {
        Class<?> decoration = Class.forName("net.kyori.adventure.text.format.TextDecoration");
        Object italic = Enum.valueOf(decoration.asSubclass(Enum.class), "ITALIC");
        // Italic is turned off explicitly because Minecraft otherwise shows custom item names in
        // italics; bold is always set to the given flag.
        comp = invokeBest(comp, "decoration", italic, false);
        Object boldDeco = Enum.valueOf(decoration.asSubclass(Enum.class), "BOLD");
        return invokeBest(comp, "decoration", boldDeco, bold);
    }

    /**
     * A Class target means a static call on that class with a null receiver; otherwise the
     * target's runtime class is searched.
     */
    private static Object invokeBest(Object target, String name, Object... args) throws Exception {
        Class<?> cls = target instanceof Class<?> c ? c : target.getClass();
        Method best = null;
        // Public methods, inherited ones included, are tried first and must accept the argument
        // types, so decoration with a Boolean argument picks the boolean overload over the State
        // one.
        for (Method m : cls.getMethods()) if (m.getName().equals(name) && m.getParameterCount()==args.length && compatible(m, args)) { best=m; break; }
        // The fallback searches the class's own declared methods and matches name and count only.
        if (best == null) for (Method m : cls.getDeclaredMethods()) if (m.getName().equals(name) && m.getParameterCount()==args.length) { best=m; break; }
        if (best == null) throw new NoSuchMethodException(cls.getName()+"."+name);
        best.setAccessible(true);
        return best.invoke(target instanceof Class<?> ? null : target, args);
    }
    private static boolean compatible(Method m, Object[] args) {
        Class<?>[] ps = m.getParameterTypes();
        for (int i=0;i<args.length;i++) {
            // A null argument fits any parameter type.
            if (args[i] == null) continue;
            Class<?> p = wrap(ps[i]), a = wrap(args[i].getClass());
            if (!p.isAssignableFrom(a)) return false;
        }
        return true;
    }
    /**
     * Boxes primitive parameter types so that, for example, an Integer argument matches an int
     * parameter.
     */
    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c==boolean.class) return Boolean.class; if (c==byte.class) return Byte.class; if (c==short.class) return Short.class;
        if (c==int.class) return Integer.class; if (c==long.class) return Long.class; if (c==float.class) return Float.class;
        if (c==double.class) return Double.class; if (c==char.class) return Character.class; return c;
    }
}
