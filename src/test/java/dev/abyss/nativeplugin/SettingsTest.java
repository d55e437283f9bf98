/*
 * Checks that editing cooldowns in config.yml and running /abyss reload changes the cooldowns
 * shown for Puzzle throws and Wings dashes.
 */
package dev.abyss.nativeplugin;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SettingsTest extends ServerTest {
    @BeforeAll static void boot() throws Exception { start(false); }

    @Test
    void reloadAppliesAnEditedCooldown() throws Exception {
        String s = join("Steve", true);
        run(s + " /abyss give puzzle", s + " /abyss give wings", s + " equip 1 chest");
        assertHas(run(s + " use", "tick"), "🎲 15");
        // Both keys are rewritten in place by setConfig before the reload.
        setConfig("puzzle-seconds", "3");
        setConfig("wings-dash-seconds", "2");
        assertHas(run(s + " /abyss reload"), "§aAbyssSMP config reloaded.");
        // Tom has no cooldown running from Steve's first throw and gets the same items.
        String t = join("Tom", true);
        run(t + " /abyss give puzzle", t + " /abyss give wings", t + " equip 1 chest");
        assertHas(run(t + " use", "tick"), "[" + t + " action bar] <green>🎲 3");
        // Jump and sneak held together dash, and the bar shows the new 2.
        assertHas(run(t + " jump", t + " input jump sneak", "tick 3"), "[" + t + " action bar] <#f0cd8d>🪽 2");
    }
}
