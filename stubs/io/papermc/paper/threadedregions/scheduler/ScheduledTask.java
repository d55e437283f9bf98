// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
    boolean isCancelled();
}
