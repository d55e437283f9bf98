// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();
    /**
     * Only these enchantments exist in this stub, so Registry.ENCHANTMENT gives null for any other
     * key, unlike Paper.
     */
    public static final Enchantment SHARPNESS = new Enchantment("sharpness"), LOOTING = new Enchantment("looting"),
            DENSITY = new Enchantment("density"), WIND_BURST = new Enchantment("wind_burst"), PROTECTION = new Enchantment("protection"),
            RESPIRATION = new Enchantment("respiration"), FIRE_ASPECT = new Enchantment("fire_aspect"), SWEEPING_EDGE = new Enchantment("sweeping_edge"),
            FIRE_PROTECTION = new Enchantment("fire_protection"), BLAST_PROTECTION = new Enchantment("blast_protection"),
            PROJECTILE_PROTECTION = new Enchantment("projectile_protection"), AQUA_AFFINITY = new Enchantment("aqua_affinity"),
            LUNGE = new Enchantment("lunge");

    private final NamespacedKey key;
    private Enchantment(String key) { this.key = NamespacedKey.minecraft(key); BY_KEY.put(this.key, this); }

    public static Map<NamespacedKey, Enchantment> byKey() { return BY_KEY; }
    @Override public String toString() { return key.getKey(); }
}
