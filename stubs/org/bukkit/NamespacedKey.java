// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

public final class NamespacedKey {
    private final String namespace, key;
    /**
     * No checks; Bukkit throws on an invalid namespace or key.
     */
    public NamespacedKey(String namespace, String key) { this.namespace = namespace; this.key = key; }

    /** "namespace:key", or "key" in the minecraft namespace; null when either part is not [a-z0-9._-/]. */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        String ns = colon < 0 ? "minecraft" : text.substring(0, colon), k = text.substring(colon + 1);
        if (ns.isEmpty() || k.isEmpty() || !ns.matches("[a-z0-9._-]+") || !k.matches("[a-z0-9._/-]+")) return null;
        return new NamespacedKey(ns, k);
    }
    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key.toLowerCase(Locale.ROOT)); }
    public String getKey() { return key; }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey n && n.namespace.equals(namespace) && n.key.equals(key); }
    @Override public int hashCode() { return Objects.hash(namespace, key); }
    @Override public String toString() { return namespace + ":" + key; }
}
