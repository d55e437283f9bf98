// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit.configuration.file;

import java.util.Map;

/** config.yml as read from disk; paths are dotted. */
public class FileConfiguration {
    private final Map<?, ?> root;
    public FileConfiguration(Map<?, ?> root) { this.root = root == null ? Map.of() : root; }

    public Object get(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(part);
        }
        return node;
    }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
}
