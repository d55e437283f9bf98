/*
 * Runs the /abyss, /abysssmp and /ability commands as an operator, a non-operator and the console.
 * It checks the chat replies, which Abyss id lands in which slot, item enchantments, tab
 * completions and each error reply. Item ids are read through ServerTest.id from the
 * abyssmp:abyss_item string.
 */
package dev.abyss.nativeplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommandTest extends ServerTest {
    @BeforeAll static void boot() throws Exception { start(false); }

    @Test
    void adminGivesItemsAndCompletes() {
        String s = join("Steve", true), a = join("Alex", false);
        // Giving to another player messages both sender and receiver, and the scythe goes into
        // Alex's first slot.
        List<String> out = run(s + " /abyss give scythe " + a);
        assertHas(out, "[" + s + "] §aGave §dReaper's Scythe §ato §f" + a);
        assertHas(out, "[" + a + "] §aYou received §dReaper's Scythe");
        assertEquals("reapers_scythe", id(player(a).getInventory().getItem(0)));

        // /abysssmp behaves like /abyss and short names such as redline and scarlet resolve; the
        // two items land in Steve's slots 0 and 1.
        run(s + " /abysssmp give redline", s + " /abyss give scarlet");
        ItemStack redline = player(s).getInventory().getItem(0), scarlet = player(s).getInventory().getItem(1);
        assertEquals(List.of(5, 2, 4), List.of(redline.getEnchantmentLevel(Enchantment.SHARPNESS), redline.getEnchantmentLevel(Enchantment.FIRE_ASPECT), redline.getEnchantmentLevel(Enchantment.LUNGE)));
        assertEquals(List.of(4, 4, 1), List.of(scarlet.getEnchantmentLevel(Enchantment.FIRE_PROTECTION), scarlet.getEnchantmentLevel(Enchantment.BLAST_PROTECTION), scarlet.getEnchantmentLevel(Enchantment.AQUA_AFFINITY)));

        // Alex's slot 0 still holds the scythe from the first give, so giveall fills slots 1 to 8
        // in the order listed after it.
        assertHas(run("/abyss giveall " + a), "[console] §aGave all AbyssSMP items to §f" + a);
        assertEquals(List.of("reapers_scythe", "reapers_scythe", "envy", "mazeheart", "wings_of_daedalus", "puzzle", "redline", "scarletvow", "playersoul"),
                mainSlots(a).subList(0, 9));

        assertHas(run(s + " tab /abyss "), "[" + s + " tab] [give, giveall, reload]");
        assertHas(run(s + " tab /abyss give w"), "[wings_of_daedalus]");
        // a.substring(0, 2) is the first two letters of Alex's unique name, and the completion
        // offers the full name.
        assertHas(run(s + " tab /abysssmp give envy " + a.substring(0, 2)), "[" + a + "]");
    }

    @Test
    void adminErrors() {
        String s = join("Steve", true), a = join("Alex", false);
        // Alex is not an operator, so the give is refused and his first slot stays empty.
        assertHas(run(a + " /abyss give redline"), "[" + a + "] §cYou do not have permission to use this command.");
        assertEquals(null, player(a).getInventory().getItem(0));
        assertHas(run(s + " /abyss give"), "§cUsage: /abyss give <weapon> [player]");
        // assertHas matches substrings, so only the start of the suggestion list is checked.
        assertHas(run(s + " /abyss give sword"), "§cUnknown Abyss item. Try: reapers_scythe, envy");
        // Without a sender player the target name is required.
        assertHas(run("/abyss give redline"), "[console] §cConsole must specify a player name.");
        assertHas(run("/abyss giveall Nobody"), "[console] §cPlayer 'Nobody' is not online.");
        assertHas(run(s + " /abyss frob"), "§cUnknown subcommand. Use /abyss for help.");
    }

    @Test
    void abilityListsPassivesAndRefuses() {
        String s = join("Steve", true);
        // With no argument /ability lists the ability names; the named weapons below are passive
        // and answer with a message.
        assertHas(run(s + " /ability"), "§5Abyss abilities: §dwings, redline, puzzle, mazeheart, envy, reaper, scarletvow");
        assertHas(run(s + " /ability mazeheart"), "§bMazeheart is passive");
        assertHas(run(s + " /ability envy"), "§5Envy is passive");
        assertHas(run(s + " /ability scythe"), "§8Reaper's Scythe is passive");
        assertHas(run(s + " /ability scarlet"), "§cScarlet Vow is passive while equipped.");
        assertHas(run(s + " /ability soul"), "§cUnknown ability. Try:");
        assertHas(run("/ability wings"), "[console] §c/ability must be used by a player.");
        // Steve now holds Redline in slot 0 and carries the wings, not worn, in slot 1.
        run(s + " /abyss give redline", s + " /abyss give wings");
        assertHas(run(s + " /ability wings"), "§cEquip the Wings of Daedalus first.");
        assertHas(run(s + " /ability puzzle"), "§cHold the Puzzle in your main hand first.");
        // hold 1 puts the wings in hand, so Redline is refused too.
        assertHas(run(s + " hold 1", s + " /ability redline"), "§cHold Redline in your main hand first.");
        // Both abilities starting with "re" are offered.
        assertHas(run(s + " tab /ability re"), "[redline, reaper]");
    }
}
