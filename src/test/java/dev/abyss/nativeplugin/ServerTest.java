package dev.abyss.nativeplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import standin.Console;
import standin.StandInFoliaServer;
import standin.StandInServer;

/**
 * Loads the plugin from plugin.yml in the stand-in server, once per test class (each class has a JVM of
 * its own), and types console lines as a player would. Each test joins players of its own.
 */
abstract class ServerTest {
    static StandInServer server;
    static Console console;
    static Path folder;
    private static int players;

    static void start(boolean folia) throws Exception {
        folder = Files.createTempDirectory("abyss");
        // The folia flag picks the server class; each class calls start once.
        server = folia ? new StandInFoliaServer(folder.toFile(), null) : new StandInServer(folder.toFile(), null);
        server.load();
        console = new Console(server);
    }

    @AfterEach
    void quitAll() { for (Player p : server.getOnlinePlayers()) console.handle("quit " + p.getName()); }

    /** Joins a player with a name no other test uses. */
    static String join(String name, boolean op) {
        // Pre-increment numbers the first player 1, e.g. "Steve1".
        String unique = name + ++players;
        run("join " + unique + (op ? " op" : ""));
        return unique;
    }

    /** Types the lines and returns what they printed. */
    static List<String> run(String... lines) {
        // Only output printed by these lines is returned, copied so later output does not change
        // it.
        int from = server.output.size();
        for (String line : lines) console.handle(line);
        return new ArrayList<>(server.output.subList(from, server.output.size()));
    }

    static void assertHas(List<String> out, String text) {
        assertTrue(has(out, text), () -> "no line with '" + text + "' in " + out);
    }

    static boolean has(List<String> out, String text) { return out.stream().anyMatch(l -> l.contains(text)); }

    static Player player(String name) { return server.getPlayerExact(name); }

    static String id(ItemStack item) {
        // Null for empty slots, stacks without meta and untagged stacks.
        return item == null || !item.hasItemMeta() ? null : item.getItemMeta().getPersistentDataContainer().get(NamespacedKey.fromString("abyssmp:abyss_item"), PersistentDataType.STRING);
    }

    /** The Abyss ids in slots 0-35, in slot order, null for the others. */
    static List<String> mainSlots(String name) {
        List<String> ids = new ArrayList<>();
        // Slots 0-35 are the hotbar and storage. Armour (36-39) and the off hand (40) are left
        // out.
        for (int i = 0; i < 36; i++) ids.add(id(player(name).getInventory().getItem(i)));
        return ids;
    }

    static void setConfig(String key, String value) throws IOException {
        Path file = new File(folder.toFile(), "AbyssSMP/config.yml").toPath();
        // Every line with this key, at any indent, is rewritten. The key is used unescaped as
        // regex, and a "$" or "\" in the value is read as replacement syntax.
        Files.writeString(file, Files.readString(file).replaceAll("(?m)^(\\s*" + key + ":).*$", "$1 " + value));
    }
}
