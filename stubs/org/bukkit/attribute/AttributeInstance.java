// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit.attribute;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** A base value plus the ADD_NUMBER modifiers on it. */
public class AttributeInstance {
    private final double base;
    private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();
    public AttributeInstance(double base) { this.base = base; }

    /**
     * Unclamped; Bukkit keeps it in the attribute's range.
     */
    public double getValue() { return base + modifiers.values().stream().mapToDouble(AttributeModifier::getAmount).sum(); }
    public AttributeModifier getModifier(NamespacedKey key) { return modifiers.get(key); }
    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.getKey(), modifier) != null) throw new IllegalArgumentException("Modifier is already applied: " + modifier.getKey());
    }
    public void removeModifier(NamespacedKey key) { modifiers.remove(key); }
}
