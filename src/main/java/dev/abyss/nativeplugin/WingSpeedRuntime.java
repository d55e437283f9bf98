/*
 * Gives a player a short Speed effect while a chestplate recognized as "wings_of_daedalus" is
 * worn, and tops up enchantments on recognized items, all through reflection. The first apply call
 * runs init, which caches method handles taken from that player's and inventory's runtime classes
 * along with AbyssPlugin's private is(ItemStack, String) check; later calls reuse them. The worn
 * chestplate is brought to Protection 4 with netherite chestplate attributes, and every inventory
 * item recognized as "reapers_scythe" or "envy" gets four fixed enchantments. Every failure is
 * swallowed, so apply never throws.
 */
package dev.abyss.nativeplugin;

public final class WingSpeedRuntime {
        /**
         * Set only after every lookup in init succeeds, so a failed init is tried again on the
         * next apply.
         */
        private static boolean init;
        /**
         * getContents stays null when the inventory class lacks that method, and apply then skips
         * the sword pass.
         */
        private static java.lang.reflect.Method getInventory, getChestplate, getContents, isMethod, addPotionEffect;
        private static java.lang.reflect.Constructor<?> effectCtor;
        private static Object speedType;

        /**
         * Methods are looked up on the concrete classes of the first player and inventory seen,
         * and later players reuse these handles.
         */
        private static void init(Object plugin, Object player) throws Exception {
            getInventory = player.getClass().getMethod("getInventory");
            Object inv = getInventory.invoke(player);
            getChestplate = inv.getClass().getMethod("getChestplate");
            try { getContents = inv.getClass().getMethod("getContents"); } catch (Throwable ignored) {}
            Class<?> itemType = Class.forName("org.bukkit.inventory.ItemStack");
            isMethod = Class.forName("dev.abyss.nativeplugin.AbyssPlugin").getDeclaredMethod("is", itemType, String.class);
            isMethod.setAccessible(true);
            Class<?> pet = Class.forName("org.bukkit.potion.PotionEffectType");
            // Uses the SPEED static field when present, otherwise looks the type up with
            // getByName("SPEED").
            try { speedType = pet.getField("SPEED").get(null); }
            catch (Throwable t) { speedType = pet.getMethod("getByName", String.class).invoke(null, "SPEED"); }
            Class<?> pe = Class.forName("org.bukkit.potion.PotionEffect");
            // Arguments are type, duration, amplifier, ambient, particles and icon.
            effectCtor = pe.getConstructor(pet, int.class, int.class, boolean.class, boolean.class, boolean.class);
            addPotionEffect = player.getClass().getMethod("addPotionEffect", pe);
            init = true;
        }

        /**
         * A null item, an exception, or any result other than Boolean.TRUE all count as no match.
         */
        private static boolean is(Object plugin, Object item, String key) {
            if (item == null) return false;
            try { return Boolean.TRUE.equals(isMethod.invoke(plugin, item, key)); } catch (Throwable t) { return false; }
        }

        /**
         * Tries the named static Enchantment field first, then Registry.ENCHANTMENT by a minecraft
         * key; for example ("SHARPNESS", "sharpness") falls back to minecraft:sharpness. Returns
         * null if both fail.
         */
        private static Object enchant(String deprecated, String key) throws Exception {
            Class<?> e = Class.forName("org.bukkit.enchantments.Enchantment");
            try { return e.getField(deprecated).get(null); }
            catch (Throwable ignored) {
                try {
                    Class<?> nk = Class.forName("org.bukkit.NamespacedKey");
                    Object nsk = nk.getMethod("minecraft", String.class).invoke(null, key);
                    Object registry = Class.forName("org.bukkit.Registry").getField("ENCHANTMENT").get(null);
                    return registry.getClass().getMethod("get", nk).invoke(registry, nsk);
                } catch (Throwable t) { return null; }
            }
        }

        /**
         * addUnsafeEnchantment skips the level and item-type limits; an unknown enchantment or any
         * failure leaves the item unchanged.
         */
        private static void addEnchant(Object item, String deprecated, String key, int level) {
            try {
                Object enc = enchant(deprecated, key);
                if (enc == null) return;
                Class<?> encType = Class.forName("org.bukkit.enchantments.Enchantment");
                item.getClass().getMethod("addUnsafeEnchantment", encType, int.class).invoke(item, enc, level);
            } catch (Throwable ignored) {}
        }

        private static void ensureSwordEnchants(Object plugin, Object item) {
            // Runs on every apply, setting Sharpness 5, Fire Aspect 2, Sweeping Edge 3 and Looting
            // 3 each time.
            if (!(is(plugin, item, "reapers_scythe") || is(plugin, item, "envy"))) return;
            addEnchant(item, "SHARPNESS", "sharpness", 5);
            addEnchant(item, "FIRE_ASPECT", "fire_aspect", 2);
            addEnchant(item, "SWEEPING_EDGE", "sweeping_edge", 3);
            addEnchant(item, "LOOTING", "looting", 3);
        }

        /**
         * Items already at Protection 4 or above are left alone. Otherwise the meta's attribute
         * modifiers are replaced with the default netherite chestplate modifiers for the CHEST
         * slot. The meta is written back before Protection 4 is added, so the enchantment is not
         * overwritten by the older meta.
         */
        private static void ensureNetheriteProt4(Object item) {
            try {
                Object prot = enchant("PROTECTION", "protection");
                if (prot == null) return;
                Class<?> encType = Class.forName("org.bukkit.enchantments.Enchantment");
                int lvl = ((Number)item.getClass().getMethod("getEnchantmentLevel", encType).invoke(item, prot)).intValue();
                if (lvl >= 4) return;
                Class<?> mat = Class.forName("org.bukkit.Material");
                Object netChestMat = mat.getField("NETHERITE_CHESTPLATE").get(null);
                Class<?> eqSlot = Class.forName("org.bukkit.inventory.EquipmentSlot");
                Object chest = eqSlot.getField("CHEST").get(null);
                Object mods = mat.getMethod("getDefaultAttributeModifiers", eqSlot).invoke(netChestMat, chest);
                Object meta = item.getClass().getMethod("getItemMeta").invoke(item);
                Class<?> multi = Class.forName("com.google.common.collect.Multimap");
                meta.getClass().getMethod("setAttributeModifiers", multi).invoke(meta, mods);
                Class<?> im = Class.forName("org.bukkit.inventory.meta.ItemMeta");
                item.getClass().getMethod("setItemMeta", im).invoke(item, meta);
                item.getClass().getMethod("addUnsafeEnchantment", encType, int.class).invoke(item, prot, 4);
            } catch (Throwable ignored) {}
        }

        public static void apply(Object plugin, Object player) {
            try {
                if (!init) init(plugin, player);
                Object inv = getInventory.invoke(player);
                Object chest = getChestplate.invoke(inv);
                if (is(plugin, chest, "wings_of_daedalus")) {
                    // Speed with amplifier 2 for 10 ticks, ambient, without particles or icon; it
                    // lapses unless apply runs again within that time.
                    Object eff = effectCtor.newInstance(speedType, 10, 2, true, false, false);
                    addPotionEffect.invoke(player, eff);
                    ensureNetheriteProt4(chest);
                }
                if (getContents != null) {
                    Object arr = getContents.invoke(inv);
                    int len = java.lang.reflect.Array.getLength(arr);
                    // Contents are read through java.lang.reflect.Array because their element type
                    // is only known at runtime; empty slots are null and fail the is check.
                    for (int i = 0; i < len; i++) ensureSwordEnchants(plugin, java.lang.reflect.Array.get(arr, i));
                }
            } catch (Throwable ignored) {}
        }
    }
