// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;
import standin.StandInServer;

/** Something in the world, moved each tick by its velocity with gravity and drag. */
public class Entity {
    private final UUID id = UUID.randomUUID();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean onGround, glowing, removed;
    private float fallDistance;

    public Entity(Location at) {
        location = at.clone();
        onGround = at.getY() <= 0;
        at.getWorld().addEntity(this);
    }

    public UUID getUniqueId() { return id; }
    public String getName() { return getClass().getSimpleName(); }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); }
    public boolean teleport(Location to) { location = to.clone(); onGround = to.getY() <= 0; return true; }
    public boolean isValid() { return !removed; }
    /**
     * Always false here, even after remove(); in Paper isDead is true once an entity is marked for
     * removal.
     */
    public boolean isDead() { return false; }
    public boolean isOnGround() { return onGround; }
    public float getFallDistance() { return fallDistance; }
    public void setFallDistance(float distance) { fallDistance = distance; }
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean value) { glowing = value; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public EntityScheduler getScheduler() { return new StandInServer.EntityTasks(this); }
    public void remove() { removed = true; getWorld().removeEntity(this); }
    protected void restore() { removed = false; getWorld().addEntity(this); }
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> near = getWorld().getNearbyEntities(location, x, y, z);
        near.remove(this);
        return near;
    }

    protected double gravity() { return 0.08; }

    /** One tick of movement: landing at y <= 0 stops the fall; while falling the fall distance grows by the drop. */
    public void tickMovement() {
        if (onGround && velocity.length() < 1e-4) return;
        double oldY = location.getY();
        location.add(velocity);
        if (location.getY() <= 0) {
            location.add(0, -location.getY(), 0);
            velocity.setY(0);
            onGround = true;
            fallDistance = 0;
            landed();
        } else {
            onGround = false;
            if (location.getY() < oldY) fallDistance += (float) (oldY - location.getY());
            velocity.setY(velocity.getY() - gravity());
        }
        velocity.multiply(0.98);
        if (onGround && velocity.length() < 0.005) velocity = new Vector(0, 0, 0);
    }

    protected void landed() {}
}
