// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import standin.StandInServer;

public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private double health = 20;
    private boolean gliding, dead;
    private Player killer;

    public LivingEntity(Location at) {
        super(at);
        attributes.put(Attribute.MAX_HEALTH, new AttributeInstance(20));
        attributes.put(Attribute.KNOCKBACK_RESISTANCE, new AttributeInstance(0));
    }

    public double getHealth() { return health; }
    /**
     * Out-of-range values are clamped here; Paper throws IllegalArgumentException for health below
     * 0 or above the maximum.
     */
    public void setHealth(double value) { health = Math.max(0, Math.min(value, getAttribute(Attribute.MAX_HEALTH).getValue())); }
    /**
     * Only MAX_HEALTH and KNOCKBACK_RESISTANCE exist here, so ARMOR gives null, unlike Paper.
     */
    public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }
    public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return effects.values(); }
    /**
     * Fixed at 1.62 here; Paper's eye height changes with pose, such as sneaking or gliding.
     */
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }
    public boolean isGliding() { return gliding; }
    public void setGliding(boolean value) { gliding = value; }
    public void swingMainHand() { StandInServer.out(getName() + " swings main hand"); }
    @Override public boolean isDead() { return dead; }
    @Override public boolean isValid() { return super.isValid() && !dead; }
    public Player getKiller() { return killer; }

    /** Lowers health; at 0 the entity dies and a player killed by another remembers its killer. */
    public void damage(double amount, Entity source) {
        if (dead) return;
        if (source instanceof Player p) killer = p;
        health = Math.max(0, health - amount);
        StandInServer.out(getName() + " takes " + amount + " damage from " + (source == null ? "nothing" : source.getName()) + ", health " + health);
        if (health <= 0) { dead = true; StandInServer.get().died(this); }
    }

    /** Back to full health after a death, with no effects and no killer. */
    public void revive() { dead = false; killer = null; effects.clear(); health = getAttribute(Attribute.MAX_HEALTH).getValue(); setFallDistance(0); }

    public <T extends Projectile> T launchProjectile(Class<? extends T> type) {
        return type.cast(StandInServer.get().launch(this, new ItemStack(Material.SNOWBALL)));
    }

    /** Potion effects count down once a tick and end at 0. */
    public void tickEffects() { effects.replaceAll((t, e) -> e.withDuration(e.getDuration() - 1)); effects.values().removeIf(e -> e.getDuration() <= 0); }

    @Override protected void landed() { gliding = false; }
}
