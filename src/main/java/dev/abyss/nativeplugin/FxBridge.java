package dev.abyss.nativeplugin;

import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;

/**
 * Bridge d'effets de particules DUST via le DustOptions natif de Bukkit.
 */
public final class FxBridge {
    private static final AtomicBoolean WARNED = new AtomicBoolean(false);

    private FxBridge() {}

    /** No-op. */
    public static void init(Object plugin) {}

    /**
     * Spawn une particule DUST visible a tous les joueurs en range. Le rgb
     * est decoupe en composantes r, g, b pour le DustOptions.
     */
    public static void spawnDust(Object loc, int rgb, float size, int count, double ox, double oy, double oz) {
        // A null location or a location without a world is skipped silently.
        if (loc == null) return;
        try {
            Location l = (Location) loc;
            World w = l.getWorld();
            if (w == null) return;
            // Splits a packed 0xRRGGBB value, e.g. 0xC15628 gives r=0xC1, g=0x56, b=0x28; bits
            // above 24 are dropped.
            int r = (rgb >> 16) & 0xFF;
            int g = (rgb >> 8) & 0xFF;
            int b = rgb & 0xFF;
            Particle.DustOptions options = new Particle.DustOptions(Color.fromRGB(r, g, b), size);
            // Speed 0, DustOptions pilote la couleur. Force = true = visible meme a distance.
            w.spawnParticle(Particle.DUST, l, Math.max(1, count), ox, oy, oz, 0, options, true);
        } catch (Throwable t) {
            // Only the first failure is reported; later failures are dropped without any output.
            if (WARNED.compareAndSet(false, true)) {
                System.err.println("[AbyssSMP] DUST particle spawn failed: " + t.getClass().getName() + ": " + t.getMessage());
                t.printStackTrace();
            }
        }
    }
}
