// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;
import standin.StandInServer;

/** Flies with gravity 0.03 and hits the first living entity (not its shooter) or the ground on its path. */
public class Snowball extends Projectile {
    private final ItemStack item;
    public Snowball(Location at, ProjectileSource shooter, ItemStack item) { super(at, shooter); this.item = item; }

    public ItemStack getItem() { return item.clone(); }

    @Override protected double gravity() { return 0.03; }

    @Override public void tickMovement() {
        Location from = getLocation();
        Vector v = getVelocity();
        for (int i = 1; i <= 10; i++) {
            Location at = from.clone().add(v.clone().multiply(i / 10.0));
            Entity hit = null;
            for (Entity e : getWorld().getNearbyEntities(at, 0.6, 1.8, 0.6)) {
                Location feet = e.getLocation();
                double side = Math.hypot(feet.getX() - at.getX(), feet.getZ() - at.getZ()), up = at.getY() - feet.getY();
                if (e instanceof LivingEntity && e != getShooter() && side <= 0.6 && up >= 0 && up <= 1.8) { hit = e; break; }
            }
            if (hit != null || at.getY() <= 0) {
                teleport(at.getY() <= 0 ? at.add(0, -at.getY(), 0) : at);
                StandInServer.get().projectileHit(this, hit);
                return;
            }
        }
        super.tickMovement();
    }
}
