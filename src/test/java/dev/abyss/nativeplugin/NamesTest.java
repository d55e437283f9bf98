/*
 * Checks that Abyss item names are restyled: items in a player's inventory on the next tick, and
 * dropped items only after 20 ticks. Names are compared as tagged text read back from the item
 * meta.
 */
package dev.abyss.nativeplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

class NamesTest extends ServerTest {
    @BeforeAll static void boot() throws Exception { start(false); }

    /**
     * Returns the display name as tagged text, so styles compare as plain strings.
     */
    static String name(ItemStack item) { return StandInServer.text(item.getItemMeta().displayName()); }

    @Test
    void heldItemsAreStyledEachTickAndDroppedOnesEveryTwentyTicks() {
        String s = join("Steve", true);
        // giveall fills slots 0 to 7, the extra Redline goes to slot 8, and that one is held and
        // dropped.
        run(s + " /abyss giveall", s + " /abyss give redline", s + " hold 8", s + " drop");
        ItemStack dropped = null;
        // The last Item entity found in the world is the dropped Redline.
        for (Entity e : server.getWorlds().get(0).getEntities()) if (e instanceof Item item) dropped = item.getItemStack();
        // Just after the drop its name is still unstyled.
        assertEquals("<dark_purple>Redline", name(dropped));
        run("tick");
        // One tick restyles the scythe in slot 0, the Puzzle in slot 4 and the Player Soul in slot
        // 7.
        List<String> names = List.of(name(player(s).getInventory().getItem(0)), name(player(s).getInventory().getItem(4)), name(player(s).getInventory().getItem(7)));
        assertEquals(List.of("<!italic><bold><dark_purple>Reaper's Scythe",
                "<!italic><!bold><red>P<gold>u</gold><yellow>z</yellow><green>z</green><aqua>l</aqua><#aa55ff>e", "<!italic><!bold><#123845>Player Soul"), names);
        // 1 + 19 = 20 ticks after the drop, the Redline on the ground carries its gradient.
        run("tick 19");
        assertEquals("<!italic><!bold><#c15628>R<#c3612b>e</#c3612b><#c46b2e>d</#c46b2e><#c67632>l</#c67632><#c78035>i</#c78035><#c98b38>n</#c98b38><#ca953b>e", name(dropped));
    }
}
