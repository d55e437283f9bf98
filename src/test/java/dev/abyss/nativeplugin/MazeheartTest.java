/*
 * Checks the Mazeheart through airborne hits: the stack count on the action bar, the delayed
 * release that deals damage and resets the count, and the crumble started by a third stack. It
 * also checks crumble's glow on weakened players near the holder, and that crumble gives back the
 * mace's enchantments once its configured time is over.
 */
package dev.abyss.nativeplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MazeheartTest extends ServerTest {
    @BeforeAll static void boot() throws Exception { start(false); }

    @Test
    void airborneHitsStackWithRingsAndLandingResets() {
        String s = join("Steve", true), a = join("Alex", false);
        run(s + " /abyss give mazeheart", a + " tp 2 0 0");
        // A hit from the ground shows no " / " stack display.
        assertFalse(has(run(s + " hit " + a + " 0", "tick"), " / "), "a hit from the ground adds no stack");

        // Falling from 3.5 for seven ticks makes the hit airborne, and the bar reads 1 / 3.
        List<String> out = run(s + " tp 0 3.5 0", "tick 7", s + " hit " + a + " 0", "tick");
        assertHas(out, "[" + s + " action bar] <#ada6a0>1<#c0bcba> / </#c0bcba><#aac4be>3");
        // Within 24 ticks the stack is released: Alex takes 3 damage with cloud and dust, and the
        // bar turns green.
        out = run("tick 24");
        assertHas(out, a + " takes 3.0 damage from " + s);
        assertHas(out, "CLOUD");
        assertHas(out, "DUST");
        assertHas(out, "[" + s + " action bar] <green>");
        // A later airborne hit starts again at 1, not 2.
        out = run(s + " tp 0 3.5 0", "tick 7", s + " hit " + a + " 0", "tick");
        assertHas(out, "<#ada6a0>1<");
    }

    @Test
    void thirdStackStartsCrumble() {
        String s = join("Steve", true), weak = join("Weak", false), well = join("Well", false), other = join("Other", false);
        // Other's 12 damage leaves Weak at 8 health, under the 10-health line, while Well at x=12
        // stays at full health.
        run(s + " /abyss give mazeheart", weak + " tp 10 0 0", well + " tp 12 0 0", other + " hit " + weak + " 12");
        // jump 1.0 and twenty ticks keep Steve airborne for three hits on Well, and the third
        // starts crumble.
        List<String> out = run(s + " jump 1.0", "tick 20", s + " hit " + well + " 0", s + " hit " + well + " 0", s + " hit " + well + " 0", "tick 3");
        ItemStack mace = player(s).getInventory().getItem(0);
        // During crumble the mace carries Density 10 and Wind Burst 2.
        assertEquals(List.of(10, 2), List.of(mace.getEnchantmentLevel(Enchantment.DENSITY), mace.getEnchantmentLevel(Enchantment.WIND_BURST)));
        assertHas(out, "CRUMBLE");
        assertHas(out, "sound BLOCK_DEEPSLATE_BREAK");
        assertHas(out, "sound ENTITY_RAVAGER_ROAR");
        assertTrue(player(weak).isGlowing(), "10 health or less within 24 blocks");
        assertFalse(player(well).isGlowing());
        // Weak quits while glowing, comes back and moves to x=100, past the 24-block range, and
        // the next tick finds no glow.
        run("quit " + weak, "tick", "join " + weak, weak + " tp 100 0 0", "tick");
        assertFalse(player(weak).isGlowing(), "glow set before a quit is cleared once back");
    }

    @Test
    void crumbleEndsWithTheEnchantmentsBack() throws Exception {
        String s = join("Steve", true), a = join("Alex", false);
        // setConfig rewrites the line in config.yml, and /abyss reload makes the plugin read it.
        setConfig("crumble-seconds", "0.2");
        try {
            run(s + " /abyss reload", s + " /abyss give mazeheart", a + " tp 12 0 0");
            run(s + " jump 1.0", "tick 20", s + " hit " + a + " 0", s + " hit " + a + " 0", s + " hit " + a + " 0");
            ItemStack mace = player(s).getInventory().getItem(0);
            assertEquals(10, mace.getEnchantmentLevel(Enchantment.DENSITY));
            // The 300 ms sleep outlasts the 0.2-second setting, and the single tick after it must
            // find crumble over.
            Thread.sleep(300);
            run("tick");
            // After crumble the mace is back to Density 5 and Wind Burst 1.
            assertEquals(List.of(5, 1), List.of(mace.getEnchantmentLevel(Enchantment.DENSITY), mace.getEnchantmentLevel(Enchantment.WIND_BURST)));
        } finally {
            // The default of 30 is written back and reloaded, so later tests in this class see it.
            setConfig("crumble-seconds", "30");
            run("/abyss reload");
        }
    }
}
