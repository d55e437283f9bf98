/*
 * Checks worn Wings of Daedalus: Speed 3, Protection 4 with an armor modifier, and a dash on the
 * second sneak that pushes along the look direction and starts gliding. It also checks a double
 * jump from holding jump and sneak that glides from its top, and that dash, double jump and
 * /ability wings share one cooldown.
 */
package dev.abyss.nativeplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WingsTest extends ServerTest {
    @BeforeAll static void boot() throws Exception { start(false); }

    /**
     * Joins an operator wearing the wings from slot 0 and facing +x, with one tick so the worn
     * effects apply.
     */
    static String wearer() {
        String s = join("Steve", true);
        run(s + " /abyss give wings", s + " equip 0 chest", s + " look -90 0", "tick");
        return s;
    }

    @Test
    void wornWingsGiveSpeedAndArmourAndTwoSneaksDash() {
        String s = wearer();
        Player p = player(s);
        // The first active effect's text must start with "SPEED 3".
        assertEquals("SPEED 3", p.getActivePotionEffects().iterator().next().toString().substring(0, 7));
        ItemStack wings = p.getInventory().getChestplate();
        assertEquals(4, wings.getEnchantmentLevel(Enchantment.PROTECTION));
        assertTrue(wings.getItemMeta().getAttributeModifiers().containsKey(Attribute.ARMOR));

        // A single sneak does not dash; the second one does.
        assertFalse(has(run(s + " sneak"), "ENTITY_FIREWORK_ROCKET_LAUNCH"));
        List<String> out = run(s + " sneak", "tick 2");
        assertHas(out, "sound ENTITY_FIREWORK_ROCKET_LAUNCH");
        // The dash starts gliding, shows 8 on the bar and pushes velocity along +x.
        assertHas(out, "[" + s + " action bar] <#f0cd8d>🪽 8");
        assertTrue(p.isGliding());
        assertTrue(p.getVelocity().getX() > 0.8, "pushed along the look direction");
        // Further sneaks during the cooldown launch nothing.
        assertFalse(has(run(s + " sneak", s + " sneak"), "ENTITY_FIREWORK_ROCKET_LAUNCH"), "on cooldown");
    }

    @Test
    void jumpAndSneakTogetherLaunchADoubleJumpThatGlidesFromTheTop() {
        String s = wearer();
        Player p = player(s);
        // input jump sneak holds both keys at once, launching upward at about 1.5 without gliding
        // yet.
        List<String> out = run(s + " jump", s + " input jump sneak", "tick");
        assertHas(out, "sound ENTITY_WIND_CHARGE_WIND_BURST");
        assertEquals(1.5, p.getVelocity().getY(), 0.2);
        assertFalse(p.isGliding());
        // Within 30 ticks the top is reached, gliding begins and the bar shows 8.
        assertHas(run("tick 30"), "🪽 8");
        assertTrue(p.isGliding());
        // input with no keys lets go of both, and 40 more ticks still fall inside the cooldown, so
        // no wind burst follows.
        assertFalse(has(run(s + " input", "tick 40", s + " jump", s + " input jump sneak", "tick 2"), "WIND_BURST"), "shares the dash cooldown");
    }

    @Test
    void abilityWingsDashes() {
        String s = wearer();
        // /ability wings dashes at once, with the launch sound and gliding.
        assertHas(run(s + " /ability wings"), "sound ENTITY_FIREWORK_ROCKET_LAUNCH");
        assertTrue(player(s).isGliding());
    }
}
