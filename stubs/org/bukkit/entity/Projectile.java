// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public class Projectile extends Entity {
    private final ProjectileSource shooter;
    public Projectile(Location at, ProjectileSource shooter) { super(at); this.shooter = shooter; }

    public ProjectileSource getShooter() { return shooter; }
}
