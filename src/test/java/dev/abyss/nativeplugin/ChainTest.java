/*
 * Drives Reaper's Scythe and Envy by typing console lines, then checks what was printed and the
 * player state that results. The checks cover the chain count on the action bar, the stun's
 * effects and its hold on position, the Health Link glow and line, Envy's skull count and slam,
 * and the sound on any death. Each test joins fresh players through ServerTest.join, so no state
 * carries over between tests.
 */
package dev.abyss.nativeplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Reaper's Scythe and Envy: the hit chain, the stun, the Health Link, the skulls; and deaths. */
class ChainTest extends ServerTest {
    @BeforeAll static void boot() throws Exception { start(false); }

    @Test
    void everySixteenthScytheHitStunsAndTheChainStartsOver() {
        // Steve joins as operator so /abyss give works, and Alex stands 3 blocks along x, within
        // reach of the hits.
        String s = join("Steve", true), a = join("Alex", false);
        run(s + " /abyss give scythe", a + " tp 3 0 0", "tick");
        ItemStack sword = player(s).getInventory().getItem(0);
        // The given scythe must carry Sharpness 5, Fire Aspect 2, Sweeping Edge 3 and Looting 3,
        // checked in that order.
        assertEquals(List.of(5, 2, 3, 3), List.of(sword.getEnchantmentLevel(Enchantment.SHARPNESS), sword.getEnchantmentLevel(Enchantment.FIRE_ASPECT),
                sword.getEnchantmentLevel(Enchantment.SWEEPING_EDGE), sword.getEnchantmentLevel(Enchantment.LOOTING)));
        // A hit with damage 0 still counts toward the chain but never kills Alex, so the count can
        // climb.
        for (int i = 0; i < 6; i++) run(s + " hit " + a + " 0");
        assertHas(run("tick"), "[" + s + " action bar] <dark_gray>⛓ <yellow>6");
        // 6 + 9 = 15 hits: the count turns dark green at 15, yet no potion effect has landed so
        // far.
        for (int i = 0; i < 9; i++) run(s + " hit " + a + " 0");
        assertHas(run("tick"), "<dark_gray>⛓ <dark_green>15");
        assertTrue(player(a).getActivePotionEffects().isEmpty());

        // The sixteenth hit applies slowness and jump boost at once, and within three ticks the
        // display drops to red 0 with the chain-break sound and squid ink.
        run(s + " hit " + a + " 0");
        assertEquals(2, player(a).getActivePotionEffects().size(), "slowness and jump boost");
        List<String> out = run("tick 3");
        assertHas(out, "<dark_gray>⛓ <red>0");
        assertHas(out, "sound BLOCK_CHAIN_BREAK");
        assertHas(out, "SQUID_INK");
        // Teleporting Alex to x=5 during the stun is undone by the next tick, which leaves x at 3.
        run(a + " tp 5 0 0", "tick");
        assertEquals(3, player(a).getLocation().getX(), 1e-9, "pinned where the stun began");
        // After 100 more ticks the stun is over, so the same teleport sticks and both effects are
        // gone.
        run("tick 100", a + " tp 5 0 0", "tick");
        assertEquals(5, player(a).getLocation().getX(), 1e-9, "free once the stun ends");
        assertTrue(player(a).getActivePotionEffects().isEmpty());
    }

    @Test
    void healthLinkMakesTheTargetGlowAndDrawsTheLine() {
        String s = join("Steve", true), a = join("Alex", false);
        run(s + " /abyss give scythe", a + " tp 3 0 0");
        boolean linked = false;
        // The link is a 30% roll: 40 hits all miss it once in more than a million runs.
        for (int i = 0; i < 40 && !linked; i++) linked = has(run(s + " hit " + a + " 0"), "[" + s + " action bar] <dark_purple>Health Link");
        assertTrue(linked);
        // Glowing shows as soon as the link message is printed, before any tick runs.
        assertTrue(player(a).isGlowing());
        List<String> out = run("tick 3");
        assertHas(out, "sound ENTITY_WITHER_BREAK_BLOCK");
        assertHas(out, "DUST");
        // One hundred ticks later the glow has worn off.
        run("tick 100");
        assertFalse(player(a).isGlowing());
    }

    @Test
    void envyChargesFiveSkullsThenSlams() {
        // Near at x=6 and Far at x=15 measure how far the slam reaches around Alex at x=3.
        String s = join("Steve", true), a = join("Alex", false), near = join("Near", false), far = join("Far", false);
        run(s + " /abyss give envy", a + " tp 3 0 0", near + " tp 6 0 0", far + " tp 15 0 0");
        // A hit of 100 kills Alex, and each kill plays the sculk bloom sound with soul particles.
        List<String> kill = run(s + " hit " + a + " 100", "tick");
        assertHas(kill, "sound BLOCK_SCULK_CATALYST_BLOOM");
        assertHas(kill, "SOUL");
        List<String> kills = new java.util.ArrayList<>();
        // Alex is moved back to x=3 before each of four more kills; five kills in all bring the
        // skull count to 5.
        for (int i = 0; i < 4; i++) kills.addAll(run(a + " tp 3 0 0", s + " hit " + a + " 100", "tick"));
        assertHas(kills, "☠ 5");

        // With five skulls a 0-damage hit launches Near, 3 blocks from Alex, upward at 1.25, but
        // leaves Far, 12 blocks away, still; on the next tick the count reads 0.
        run(a + " tp 3 0 0", s + " hit " + a + " 0");
        assertEquals(1.25, player(near).getVelocity().getY(), 1e-9);
        assertEquals(0, player(far).getVelocity().getY(), 1e-9);
        assertHas(run("tick"), "☠ 0");
        // Fifteen ticks later Near is being driven down faster than 1.7.
        run("tick 15");
        assertTrue(player(near).getVelocity().getY() < -1.7, "slammed down");
    }

    @Test
    void everyDeathPlaysTheWitherDeathSound() {
        String s = join("Steve", true), a = join("Alex", false);
        // 25 damage is more than a fresh player's 20 health, so the hit kills.
        List<String> out = run(s + " hit " + a + " 25");
        assertHas(out, a + " died");
        assertHas(out, "sound ENTITY_WITHER_DEATH");
        // The Player object is read before the tick, and after that tick its health is back to 20.
        Player alex = player(a);
        run("tick");
        assertEquals(20, alex.getHealth());
    }
}
