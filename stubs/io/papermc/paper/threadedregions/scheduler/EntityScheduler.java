// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks while its entity is in the world; once the entity is gone a task runs its retired callback instead. */
public interface EntityScheduler {
    boolean run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay);
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay, long period);
}
