// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.Locale;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlot;

public enum Material {
    AIR(0, 0), NETHERITE_SWORD(2031, 1), MACE(500, 1), ELYTRA(432, 1), SNOWBALL(0, 16), NETHERITE_SPEAR(2031, 1),
    TRIDENT(250, 1), NETHERITE_HELMET(407, 1), NETHERITE_CHESTPLATE(592, 1), ECHO_SHARD(0, 64), SHIELD(336, 1);

    private final short maxDurability;
    private final int maxStack;
    Material(int maxDurability, int maxStack) { this.maxDurability = (short) maxDurability; this.maxStack = maxStack; }

    public boolean isAir() { return this == AIR; }
    public short getMaxDurability() { return maxDurability; }
    public int getMaxStackSize() { return maxStack; }

    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        for (Material m : values()) if (m.name().equals(key)) return m;
        return null;
    }

    /** The armour a netherite chestplate gives when worn; nothing for the other items. */
    public Multimap<Attribute, AttributeModifier> getDefaultAttributeModifiers(EquipmentSlot slot) {
        // Every other item and slot gets no modifiers in this stub, unlike Paper, where a
        // netherite sword in the hand, for example, carries attack damage and attack speed
        // modifiers.
        if (this != NETHERITE_CHESTPLATE || slot != EquipmentSlot.CHEST) return ImmutableMultimap.of();
        return ImmutableMultimap.of(
                Attribute.ARMOR, new AttributeModifier(NamespacedKey.minecraft("armor.chestplate"), 8, AttributeModifier.Operation.ADD_NUMBER),
                Attribute.ARMOR_TOUGHNESS, new AttributeModifier(NamespacedKey.minecraft("armor.chestplate"), 3, AttributeModifier.Operation.ADD_NUMBER),
                Attribute.KNOCKBACK_RESISTANCE, new AttributeModifier(NamespacedKey.minecraft("armor.chestplate"), 0.1, AttributeModifier.Operation.ADD_NUMBER));
    }
}
