// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;

public class AttributeModifier {
    public enum Operation { ADD_NUMBER }

    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;
    public AttributeModifier(NamespacedKey key, double amount, Operation operation) { this.key = key; this.amount = amount; this.operation = operation; }

    public NamespacedKey getKey() { return key; }
    public double getAmount() { return amount; }
    @Override public boolean equals(Object o) { return o instanceof AttributeModifier m && m.key.equals(key) && m.amount == amount && m.operation == operation; }
    @Override public int hashCode() { return key.hashCode() * 31 + Double.hashCode(amount); }
    @Override public String toString() { return key + "+" + amount; }
}
