/*
 * Runs the per-tick jobs on a server started in Folia mode and checks that each one still works
 * there. Covered are the chain display, Scarlet Vow's health bonus, the scythe's enchantments and
 * styled name, the Health Link, Mazeheart's stacks and their reset, and that stop halts the work.
 */
package dev.abyss.nativeplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

/** The same jobs on a Folia server, where the Bukkit scheduler refuses every call. */
class FoliaTest extends ServerTest {
    @BeforeAll static void boot() throws Exception { start(true); }

    @Test
    void perTickWorkRunsOnFoliaSchedulersUntilDisable() {
        // Three lines ending in " enabled." and no "could not start" show that every runtime came
        // up on this server.
        assertEquals(3, server.output.stream().filter(l -> l.endsWith(" enabled.")).count(), server.output::toString);
        assertFalse(has(server.output, "could not start"));
        String s = join("Steve", true), a = join("Alex", false);
        // Slot 0 holds the scythe, the Scarlet Vow from slot 1 is worn, and slot 2 holds the
        // Mazeheart; two ticks let the per-tick work show the chain display.
        List<String> out = run(s + " /abyss give scythe", s + " /abyss give scarlet", s + " /abyss give mazeheart", s + " equip 1 head", a + " tp 3 0 0", "tick 2");
        assertHas(out, "[" + s + " action bar] <dark_gray>⛓ <red>0");
        assertEquals(100, player(s).getAttribute(Attribute.MAX_HEALTH).getValue());
        assertEquals(2, player(s).getInventory().getItem(0).getEnchantmentLevel(Enchantment.FIRE_ASPECT));
        assertEquals("<!italic><bold><dark_purple>Reaper's Scythe", StandInServer.text(player(s).getInventory().getItem(0).getItemMeta().displayName()));

        boolean linked = false;
        for (int i = 0; i < 40 && !linked; i++) linked = has(run(s + " hit " + a + " 0"), "Health Link");
        assertTrue(linked);
        assertHas(run("tick 3"), "DUST");

        // hold 2 takes the Mazeheart, and falling from 3.5 for seven ticks makes the hit airborne,
        // so the first stack shows.
        out = run(s + " hold 2", s + " tp 0 3.5 0", "tick 7", s + " hit " + a + " 0", "tick 2");
        assertHas(out, "<#ada6a0>1<");
        // Within 20 ticks the stack is spent and the bar turns green.
        assertHas(run("tick 20"), "[" + s + " action bar] <green>");

        // After stop, equip 5 head changes the head slot, and max health still reads 100 two ticks
        // later.
        run("stop", "tick 2", s + " equip 5 head", "tick 2");
        assertEquals(100, player(s).getAttribute(Attribute.MAX_HEALTH).getValue(), "no per-tick work after disable");
    }
}
