/*
 * Spawns particles at explicit coordinates for callers that pass the world, particle and data as
 * plain Objects, casting them back to Bukkit types here.
 */
package dev.abyss.nativeplugin;

import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Particle;
import org.bukkit.World;

/**
 * Bridge Particle via l'API Paper normale (World.spawnParticle avec force = true).
 * Le premier echec est journalise une seule fois.
 */
public final class ParticleBridge {
    private static final AtomicBoolean WARNED = new AtomicBoolean(false);

    private ParticleBridge() {}

    public static void spawn(Object w, Object p, double x, double y, double z,
                             int count, double dx, double dy, double dz,
                             double extra, Object data) {
        // A null world or particle returns silently; a count of 0 or less is raised to 1 below,
        // and the final true forces display to distant players.
        if (w == null || p == null) return;
        try {
            ((World) w).spawnParticle((Particle) p, x, y, z, Math.max(1, count), dx, dy, dz, extra, data, true);
        } catch (Throwable t) {
            if (WARNED.compareAndSet(false, true)) {
                System.err.println("[AbyssSMP] Particle spawn failed: " + t.getClass().getName() + ": " + t.getMessage());
                t.printStackTrace();
            }
        }
    }
}
