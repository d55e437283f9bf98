/*
 * Checks Redline's charged shot started by /ability redline: the charge's swing, sounds and flame,
 * the shot that damages each entity on the line once, the cooldown, the damage to blocking
 * shields, and that switching away during the charge stops the shot. A plain right-click fires
 * nothing.
 */
package dev.abyss.nativeplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RedlineTest extends ServerTest {
    @BeforeAll static void boot() throws Exception { start(false); }

    /**
     * Puts a shield with the given damage in slot 40, the off hand, and starts blocking; the same
     * stack is returned so its damage can be read later.
     */
    static ItemStack shield(String holder, int damage) {
        ItemStack shield = new ItemStack(Material.SHIELD);
        ItemMeta meta = shield.getItemMeta();
        meta.setDamage(damage);
        shield.setItemMeta(meta);
        player(holder).getInventory().setItem(40, shield);
        run(holder + " block on");
        return shield;
    }

    @Test
    void chargedShotHitsEachEntityInLineOnceAndStartsTheCooldown() {
        String s = join("Steve", true), a = join("Alex", false), aside = join("Aside", false);
        run(s + " /abyss give redline", s + " look -90 0", a + " tp 5 0 0", aside + " tp 5 0 4");
        // A plain right-click fires no shot within 85 ticks.
        assertFalse(has(run(s + " use", "tick 85"), "ENTITY_BLAZE_SHOOT"), "right-click is left to the game");

        // Within 79 ticks of /ability the charge swings, plays the frame-fill sound twice and
        // shows flame, but no shot is fired.
        List<String> out = run(s + " /ability redline", "tick 79");
        assertHas(out, s + " swings main hand");
        assertEquals(2, Collections.frequency(out.stream().map(l -> l.startsWith("sound BLOCK_END_PORTAL_FRAME_FILL")).toList(), true));
        assertHas(out, "FLAME");
        assertFalse(has(out, "ENTITY_BLAZE_SHOOT"));
        // The shot comes within the next two ticks.
        out = run("tick 2");
        assertHas(out, "sound ENTITY_BLAZE_SHOOT");
        assertHas(out, "sound ITEM_TRIDENT_RIPTIDE_3");
        // Exactly one 100-damage line for Alex proves he is hit once.
        assertEquals(1, Collections.frequency(out.stream().map(l -> l.startsWith(a + " takes 100.0 damage from " + s)).toList(), true));
        // Aside stands at z=4, off the line along x, and is not hit.
        assertFalse(has(out, aside + " takes"));
        assertHas(out, "[" + s + " action bar] <#ff8c1a>🔥 20");
        // A second /ability during the 20 shown on the bar fires nothing.
        assertFalse(has(run(s + " /ability redline", "tick 85"), "ENTITY_BLAZE_SHOOT"), "on cooldown");
    }

    @Test
    void blockingShieldsLoseHalfTheirDurabilityOrBreak() {
        String s = join("Steve", true), fresh = join("Fresh", false), worn = join("Worn", false);
        run(s + " /abyss give redline", s + " look -90 0", fresh + " tp 5 0 0", worn + " tp 9 0 0");
        ItemStack kept = shield(fresh, 0);
        shield(worn, 200);
        // Eighty ticks after /ability are enough here, so with the first test the shot lands on
        // the 80th tick.
        run(s + " /ability redline", "tick 80");
        // Fresh's shield goes from 0 to 168 damage, while Worn's, already at 200, is gone from the
        // off hand.
        assertEquals(168, kept.getItemMeta().getDamage());
        assertNull(player(worn).getInventory().getItem(40));
    }

    @Test
    void letGoOfRedlineWhileChargingAndNothingFires() {
        String s = join("Steve", true);
        // hold 1 moves the hand off Redline in slot 0 straight after the charge begins.
        run(s + " /abyss give redline", s + " /ability redline", s + " hold 1");
        assertFalse(has(run("tick 85"), "ENTITY_BLAZE_SHOOT"));
    }
}
