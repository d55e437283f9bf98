/*
 * Checks that enabling prints one line per runtime and that the three commands answer. It then
 * builds up effects (the Scarlet Vow's health, a stun from the scythe, crumble from the Mazeheart)
 * and checks that stop undoes each one.
 */
package dev.abyss.nativeplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartStopTest extends ServerTest {
    @BeforeAll static void boot() throws Exception { start(false); }

    @Test
    void enableInstallsEachRuntimeAndDisableUndoesTheItemEffects() {
        // One line each for the plugin, the effects runtime and the ability inputs.
        assertTrue(server.output.containsAll(List.of("[AbyssSMP] AbyssSMP v1.3 enabled.",
                "[AbyssSMP] AbyssSMP effects runtime enabled.", "[AbyssSMP] AbyssSMP ability inputs enabled.")), server.output::toString);
        String s = join("Steve", true), a = join("Alex", false);
        // All three commands reach the AbyssSMPPlugin handler.
        for (String command : List.of("/abyss", "/abysssmp")) assertHas(run(s + " " + command), "§5AbyssSMP v1.3 admin commands:");
        assertHas(run(s + " /ability"), "§5Abyss abilities:");

        // Slot 0 holds the Mazeheart, slot 1 the scythe, and the Scarlet Vow from slot 2 is worn.
        run(s + " /abyss give mazeheart", s + " /abyss give scythe", s + " /abyss give scarlet", s + " equip 2 head", a + " tp 3 0 0", "tick");
        assertEquals(100, player(s).getAttribute(Attribute.MAX_HEALTH).getValue());
        run(s + " hold 1");
        // Sixteen scythe hits stun Alex and pin him in place.
        for (int i = 0; i < 16; i++) run(s + " hit " + a + " 0");
        // Three airborne Mazeheart hits start crumble, raising Density to 10.
        run(s + " hold 0", s + " jump 1.0", "tick 20", s + " hit " + a + " 0", s + " hit " + a + " 0", s + " hit " + a + " 0");
        ItemStack mace = player(s).getInventory().getItem(0);
        assertEquals(10, mace.getEnchantmentLevel(Enchantment.DENSITY));

        // stop brings max health back to 20, puts the mace back to Density 5 and Wind Burst 1, and
        // frees Alex so his teleport sticks.
        run("stop");
        assertEquals(20, player(s).getAttribute(Attribute.MAX_HEALTH).getValue());
        assertEquals(5, mace.getEnchantmentLevel(Enchantment.DENSITY));
        assertEquals(1, mace.getEnchantmentLevel(Enchantment.WIND_BURST));
        run(a + " tp 6 0 0", "tick 2");
        assertEquals(6, player(a).getLocation().getX(), 1e-9, "the stun's pin was cancelled");
    }
}
