// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit;

import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public final class Registry<T> {
    public static final Registry<Enchantment> ENCHANTMENT = new Registry<>(Enchantment.byKey());
    private final Map<NamespacedKey, T> entries;
    private Registry(Map<NamespacedKey, T> entries) { this.entries = entries; }

    public T get(NamespacedKey key) { return entries.get(key); }
}
