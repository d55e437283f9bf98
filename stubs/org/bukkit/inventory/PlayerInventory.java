// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

/** 41 slots: 0-35 main (0-8 hotbar), 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand. Stacks are live, as the server's mirrors are. */
public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[41];
    private int held;

    public int getSize() { return slots.length; }
    public ItemStack getItem(int slot) { ItemStack s = slots[slot]; return s == null || s.getAmount() <= 0 || s.getType().isAir() ? null : s; }
    public void setItem(int slot, ItemStack item) { slots[slot] = item; }
    public ItemStack[] getContents() { ItemStack[] out = new ItemStack[slots.length]; for (int i = 0; i < out.length; i++) out[i] = getItem(i); return out; }
    public int getHeldItemSlot() { return held; }
    /**
     * Takes any slot; Bukkit throws for one outside 0-8.
     */
    public void setHeldItemSlot(int slot) { held = slot; }
    public ItemStack getItemInMainHand() { ItemStack s = getItem(held); return s == null ? new ItemStack(Material.AIR) : s; }
    public ItemStack getItemInOffHand() { ItemStack s = getItem(40); return s == null ? new ItemStack(Material.AIR) : s; }
    public ItemStack getChestplate() { return getItem(38); }
    public ItemStack getHelmet() { return getItem(39); }

    /** Fills similar stacks of the main slots first, then empty ones; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i].clone();
            for (int pass = 0; pass < 2 && item.getAmount() > 0; pass++) {
                for (int s = 0; s < 36 && item.getAmount() > 0; s++) {
                    ItemStack there = getItem(s);
                    if (pass == 0 ? !item.isSimilar(there) : there != null) continue;
                    if (there == null) { slots[s] = there = item.clone(); there.setAmount(0); }
                    int move = Math.min(item.getAmount(), item.getType().getMaxStackSize() - there.getAmount());
                    there.setAmount(there.getAmount() + move);
                    item.setAmount(item.getAmount() - move);
                }
            }
            if (item.getAmount() > 0) left.put(i, item);
        }
        return left;
    }
}
