// Stand-in for the Paper server's console (stubs/), not the real thing: each line of standard input is one action
// of the console or of a player, as listed in the README.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInputEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;

public final class Console {
    private final StandInServer server;
    public Console(StandInServer server) { this.server = server; }

    /** Starts the server with the plugin loaded (add --folia for Folia mode) and reads lines until stop or the end of input. */
    public static void main(String[] args) throws Exception {
        File plugins = new File("plugins");
        StandInServer server = List.of(args).contains("--folia") ? new StandInFoliaServer(plugins, System.out) : new StandInServer(plugins, System.out);
        server.load();
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) if (!console.handle(line)) return;
        server.stop();
    }

    /** Carries out one line; false once the server has stopped. */
    public boolean handle(String line) {
        String[] w = line.trim().split("\\s+");
        if (line.isBlank()) return true;
        try {
            switch (w[0]) {
                case "stop" -> { server.stop(); return false; }
                case "tick" -> { for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) server.tick(); }
                case "join" -> server.join(w[1], w.length > 2 && w[2].equals("op"));
                case "quit" -> server.quit(player(w[1]));
                default -> {
                    if (w[0].startsWith("/")) server.dispatch(server.console, line.trim(), false);
                    else act(player(w[0]), w, line.stripLeading().substring(w[0].length()).stripLeading());
                }
            }
        } catch (RuntimeException e) {
            StandInServer.out("Error: " + (e.getMessage() == null ? e.toString() : e.getMessage()) + " in line: " + line);
        }
        return true;
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " online");
        return p;
    }

    private void act(Player p, String[] w, String rest) {
        PlayerInventory inv = p.getInventory();
        Location at = p.getLocation();
        switch (w[1].startsWith("/") ? "/" : w[1]) {
            case "/" -> server.dispatch(p, rest, false);
            case "tab" -> server.dispatch(p, rest.substring(3).stripLeading(), true);
            case "hold" -> inv.setHeldItemSlot(Integer.parseInt(w[2]));
            case "equip" -> {
                int from = Integer.parseInt(w[2]), to = switch (w[3]) { case "head" -> 39; case "chest" -> 38; case "offhand" -> 40; default -> throw new IllegalArgumentException("no slot " + w[3]); };
                ItemStack old = inv.getItem(to);
                inv.setItem(to, inv.getItem(from));
                inv.setItem(from, old);
            }
            // No PlayerDropItemEvent is called, so listeners cannot see or cancel the drop as they
            // can in Paper.
            case "drop" -> {
                ItemStack held = inv.getItem(inv.getHeldItemSlot());
                if (held == null) return;
                inv.setItem(inv.getHeldItemSlot(), null);
                new Item(at, held);
                StandInServer.out(p.getName() + " dropped " + held.getType());
            }
            case "tp" -> p.teleport(new Location(at.getWorld(), num(w[2]), num(w[3]), num(w[4]), at.getYaw(), at.getPitch()));
            case "look" -> p.teleport(new Location(at.getWorld(), at.getX(), at.getY(), at.getZ(), (float) num(w[2]), (float) num(w[3])));
            case "jump" -> jump(p, w.length > 2 ? num(w[2]) : 0.42);
            case "hit" -> {
                Player target = player(w[2]);
                EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(p, target);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) target.damage(w.length > 3 ? num(w[3]) : 1.0, p);
            }
            case "sneak" -> server.getPluginManager().callEvent(new PlayerToggleSneakEvent(p, true));
            case "input" -> {
                List<String> keys = List.of(w).subList(2, w.length);
                server.getPluginManager().callEvent(new PlayerInputEvent(p, new Input(keys.contains("jump"), keys.contains("sneak"))));
                if (keys.contains("jump") && p.isOnGround()) jump(p, 0.42);
            }
            case "use" -> {
                ItemStack held = inv.getItem(inv.getHeldItemSlot());
                PlayerInteractEvent event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, held);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled() && held != null && held.getType() == Material.SNOWBALL && server.launch(p, held) != null) held.setAmount(held.getAmount() - 1);
            }
            case "block" -> p.setBlocking(w[2].equals("on"));
            case "info" -> info(p);
            default -> throw new IllegalArgumentException("unknown action " + w[1]);
        }
    }

    private static void jump(Player p, double vy) {
        Vector v = p.getVelocity();
        p.setVelocity(v.setY(vy));
        p.teleport(p.getLocation().add(0, 1e-3, 0));
    }

    private static double num(String s) { return Double.parseDouble(s); }

    private static void info(Player p) {
        List<String> effects = new ArrayList<>();
        p.getActivePotionEffects().forEach(e -> effects.add(e.toString()));
        StandInServer.out(String.format("%s at %s yaw %.1f pitch %.1f velocity %s onGround %s fall %.2f gliding %s glowing %s health %.1f/%.1f knockback %.1f effects %s",
                p.getName(), p.getLocation(), p.getLocation().getYaw(), p.getLocation().getPitch(), p.getVelocity(), p.isOnGround(), p.getFallDistance(),
                p.isGliding(), p.isGlowing(), p.getHealth(), p.getAttribute(Attribute.MAX_HEALTH).getValue(), p.getAttribute(Attribute.KNOCKBACK_RESISTANCE).getValue(), effects));
        for (int i = 0; i < p.getInventory().getSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s == null) continue;
            ItemMeta m = s.getItemMeta();
            StandInServer.out("  slot " + i + ": " + s.getType() + " x" + s.getAmount() + " name " + (m.displayName() == null ? "-" : StandInServer.text(m.displayName()))
                    + " enchants " + m.getEnchants() + " model " + m.getItemModel() + " tag " + m.getPersistentDataContainer() + " damage " + m.getDamage()
                    + (m.getAttributeModifiers() == null ? "" : " attributes " + m.getAttributeModifiers()));
        }
    }
}
