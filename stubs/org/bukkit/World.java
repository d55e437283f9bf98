// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import standin.StandInServer;

/** A flat world: solid below y = 0, air elsewhere. Particles are counted by type and shown once a tick. */
public class World {
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Particle, Integer> particles = new EnumMap<>(Particle.class);

    public List<Entity> getEntities() { return new ArrayList<>(entities); }
    public Entity getEntity(UUID id) {
        for (Entity e : entities) if (e.getUniqueId().equals(id)) return e;
        return null;
    }
    public List<Entity> getNearbyEntities(Location c, double x, double y, double z) {
        List<Entity> near = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            // Only each entity's position is tested against the box; Paper tests whether entity
            // bounding boxes overlap it.
            if (e.isValid() && Math.abs(l.getX() - c.getX()) <= x && Math.abs(l.getY() - c.getY()) <= y && Math.abs(l.getZ() - c.getZ()) <= z) near.add(e);
        }
        return near;
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) { StandInServer.out("sound " + sound + " at " + at); }
    public void spawnParticle(Particle particle, Location at, int count) { particles.merge(particle, count, Integer::sum); }
    /**
     * Offsets, speed, data and force are ignored here; Paper spreads the particles by the offsets.
     */
    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra) { spawnParticle(particle, at, count); }
    public <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra, T data) { spawnParticle(particle, at, count); }
    public <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra, T data, boolean force) { spawnParticle(particle, at, count); }
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy, double dz, double extra, T data, boolean force) {
        spawnParticle(particle, new Location(this, x, y, z), count);
    }

    public void addEntity(Entity e) { entities.add(e); }
    public void removeEntity(Entity e) { entities.remove(e); }

    /** Moves every entity and counts its potion effects down, then shows the tick's particles. */
    public void tick() {
        for (Entity e : getEntities()) {
            if (!e.isValid()) continue;
            e.tickMovement();
            if (e instanceof LivingEntity living) living.tickEffects();
        }
        if (!particles.isEmpty()) StandInServer.out("particles: " + particles);
        particles.clear();
    }
}
