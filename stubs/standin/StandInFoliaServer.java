// Stand-in for a Folia server (stubs/), not the real thing: the same tick loop, with the Bukkit scheduler refused as Folia refuses it.
package standin;

import java.io.File;
import java.io.PrintStream;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class StandInFoliaServer extends StandInServer {
    public StandInFoliaServer(File pluginsFolder, PrintStream print) { super(pluginsFolder, print); }

    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { throw new UnsupportedOperationException(); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { throw new UnsupportedOperationException(); }
}
