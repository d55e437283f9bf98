package dev.abyss.nativeplugin;

/**
 * Starts the runtime hooks that nothing else starts. NameStyler calls install before it
 * schedules the name styling.
 */
public final class RuntimeFixes {
    private RuntimeFixes() {}

    /**
     * The plugin is passed on untyped, matching the reflective lookup of install(Object).
     */
    public static void install(Object plugin) {
        FxBridge.init(plugin);
    }
}
