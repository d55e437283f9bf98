/*
 * Checks that wearing the Scarlet Vow raises max health to 100 with full knockback resistance, and
 * that taking it off or quitting brings max health back to 20 and caps current health to match.
 */
package dev.abyss.nativeplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ScarletVowTest extends ServerTest {
    @BeforeAll static void boot() throws Exception { start(false); }

    @Test
    void wornHelmetAddsHealthAndKnockbackResistanceTakenOffCapsHealth() {
        String s = join("Steve", true);
        Player p = player(s);
        // equip 0 head moves the helmet from slot 0 onto the head, and one tick applies the bonus.
        run(s + " /abyss give scarlet", s + " equip 0 head", "tick");
        assertEquals(100, p.getAttribute(Attribute.MAX_HEALTH).getValue());
        assertEquals(1, p.getAttribute(Attribute.KNOCKBACK_RESISTANCE).getValue());
        // 90 health is only possible while the bonus holds.
        p.setHealth(90);
        // The same command takes the helmet off again; the next tick brings max health to 20 and
        // cuts health from 90 to 20.
        run(s + " equip 0 head", "tick");
        assertEquals(20, p.getAttribute(Attribute.MAX_HEALTH).getValue());
        assertEquals(0, p.getAttribute(Attribute.KNOCKBACK_RESISTANCE).getValue());
        assertEquals(20, p.getHealth());
    }

    @Test
    void quittingRemovesTheBonus() {
        String s = join("Steve", true);
        Player p = player(s);
        run(s + " /abyss give scarlet", s + " equip 0 head", "tick");
        p.setHealth(90);
        // Quitting alone, with no tick, is enough to undo both values.
        run("quit " + s);
        assertEquals(20, p.getAttribute(Attribute.MAX_HEALTH).getValue());
        assertEquals(20, p.getHealth());
    }
}
