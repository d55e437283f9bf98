// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount = 1;
    private ItemMeta meta;

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean hasItemMeta() { return meta != null; }
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta == null ? new ItemMeta() : meta.clone(); }
    /**
     * Always returns true; Bukkit returns false for meta the type cannot take.
     */
    public boolean setItemMeta(ItemMeta value) { meta = value == null ? null : value.clone(); return true; }
    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        if (meta == null) meta = new ItemMeta();
        meta.getEnchants().put(enchantment, level);
    }
    public int getEnchantmentLevel(Enchantment enchantment) { return meta == null ? 0 : meta.getEnchants().getOrDefault(enchantment, 0); }
    /** Same type and same meta: such stacks merge in an inventory. */
    public boolean isSimilar(ItemStack o) { return o != null && o.type == type && Objects.equals(o.meta, meta); }

    @Override public ItemStack clone() {
        ItemStack c = new ItemStack(type);
        c.amount = amount; c.meta = meta == null ? null : meta.clone();
        return c;
    }
}
