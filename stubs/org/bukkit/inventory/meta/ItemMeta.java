// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit.inventory.meta;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;

/** What an item carries beyond its type and amount; getItemMeta hands out copies of it. */
public class ItemMeta implements Cloneable {
    private PersistentDataContainer data = new PersistentDataContainer();
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Component displayName;
    private NamespacedKey itemModel;
    private boolean unbreakable;
    private Multimap<Attribute, AttributeModifier> attributes;
    private int damage;

    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public NamespacedKey getItemModel() { return itemModel; }
    public void setItemModel(NamespacedKey key) { itemModel = key; }
    public void setUnbreakable(boolean value) { unbreakable = value; }
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers() { return attributes; }
    public void setAttributeModifiers(Multimap<Attribute, AttributeModifier> modifiers) { attributes = modifiers == null ? null : ImmutableMultimap.copyOf(modifiers); }
    public int getDamage() { return damage; }
    public void setDamage(int value) { damage = value; }
    /**
     * Returns the live map, which ItemStack.addUnsafeEnchantment writes into, whereas Bukkit's
     * ItemMeta returns an unmodifiable copy.
     */
    public Map<Enchantment, Integer> getEnchants() { return enchants; }

    @Override public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.data = data.copy(); c.enchants = new LinkedHashMap<>(enchants);
            return c;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public boolean equals(Object o) {
        return o instanceof ItemMeta m && m.data.equals(data) && m.enchants.equals(enchants) && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.itemModel, itemModel) && m.unbreakable == unbreakable && Objects.equals(m.attributes, attributes) && m.damage == damage;
    }
    @Override public int hashCode() { return Objects.hash(data, enchants, displayName, itemModel, damage); }
}
