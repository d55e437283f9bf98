package dev.abyss.nativeplugin;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RedlineActivationAnimation {
    // Debounce per-joueur : un swingMainHand au plus toutes les 300ms,
    // les appels suivants dans cette fenetre sont ignores.
    private static final ConcurrentHashMap<UUID, Long> LAST_SWING = new ConcurrentHashMap<>();
    private static final long DEBOUNCE_MS = 300L;

    private RedlineActivationAnimation() {}

    public static void play(Object player) {
        if (player == null) return;
        try {
            Object rawUuid = player.getClass().getMethod("getUniqueId").invoke(player);
            UUID id = rawUuid instanceof UUID ? (UUID) rawUuid : null;
            long now = System.currentTimeMillis();
            // Without a readable UUID there is no debounce and every call swings.
            if (id != null) {
                // The time is recorded even when the swing is skipped, so repeated calls under 300
                // ms apart keep suppressing it.
                Long last = LAST_SWING.put(id, now);
                if (last != null && (now - last) < DEBOUNCE_MS) {
                    // Deja anime il y a moins de 300ms.
                    return;
                }
            }
            player.getClass().getMethod("swingMainHand").invoke(player);
        } catch (Throwable ignored) {}
    }
}
