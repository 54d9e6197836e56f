// Stand-in of the server for running the plug-in here.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.Consumer;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Runs every task one after another on whichever thread calls tick, while Folia runs global,
 * region and entity tasks on separate threads at the same time.
 */
public final class StandinScheduler implements GlobalRegionScheduler, RegionScheduler {
    private enum State { SCHEDULED, RUNNING, FINISHED, CANCELLED, CANCELLED_RUNNING }

    private final class Task implements ScheduledTask {
        private final Plugin plugin;
        private final Consumer<ScheduledTask> action;
        private final long period;
        private final StandinEntity owner;
        private final Runnable retired;
        private long due;
        private long seq;
        private State state = State.SCHEDULED;

        private Task(Plugin plugin, Consumer<ScheduledTask> action, long period, StandinEntity owner, Runnable retired) {
            this.plugin = plugin;
            this.action = action;
            this.period = period;
            this.owner = owner;
            this.retired = retired;
        }

        @Override
        public CancelledState cancel() {
            switch (state) {
                case SCHEDULED:
                    state = State.CANCELLED;
                    queue.remove(this);
                    return CancelledState.CANCELLED_BY_CALLER;
                case RUNNING:
                    if (period <= 0) return CancelledState.RUNNING;
                    state = State.CANCELLED_RUNNING;
                    return CancelledState.NEXT_RUNS_CANCELLED;
                case CANCELLED_RUNNING:
                    return CancelledState.NEXT_RUNS_CANCELLED_ALREADY;
                case CANCELLED:
                    return CancelledState.CANCELLED_ALREADY;
                default:
                    return CancelledState.ALREADY_EXECUTED;
            }
        }

    }

    private final StandinServer server;
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.<Task>comparingLong(task -> task.due).thenComparingLong(task -> task.seq));
    private long nextSeq;
    private Task running;

    StandinScheduler(StandinServer server) {
        this.server = server;
    }

    private Task schedule(Plugin plugin, Consumer<ScheduledTask> action, long delay, long period, StandinEntity owner, Runnable retired) {
        if (delay < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        if (period < 0) throw new IllegalArgumentException("Period ticks may not be <= 0");
        Task task = new Task(plugin, action, period, owner, retired);
        // Each tick runs the global tasks before the entity tasks, so an entity task that a global task schedules runs a tick sooner.
        task.due = server.currentTick() + delay - (owner != null && running != null && running.owner == null ? 1 : 0);
        task.seq = nextSeq++;
        queue.add(task);
        return task;
    }

    private static long period(long periodTicks) {
        if (periodTicks < 1) throw new IllegalArgumentException("Period ticks may not be <= 0");
        return periodTicks;
    }

    void tick(long now) {
        while (!queue.isEmpty() && queue.peek().due <= now) {
            Task task = queue.poll();
            task.state = State.RUNNING;
            running = task;
            try {
                task.action.accept(task);
            } catch (Throwable e) {
                server.reportError("Task of " + task.plugin.getName() + " failed", e);
            }
            running = null;
            if (task.state == State.CANCELLED_RUNNING) {
                task.state = State.CANCELLED;
            } else if (task.period > 0 && (task.owner == null || !task.owner.isRetired())) {
                task.state = State.SCHEDULED;
                task.due = now + task.period;
                task.seq = nextSeq++;
                queue.add(task);
            } else {
                task.state = State.FINISHED;
            }
        }
    }

    void retire(StandinEntity entity) {
        List<Task> retiring = new ArrayList<>();
        queue.removeIf(task -> {
            if (task.owner != entity) return false;
            task.state = State.CANCELLED;
            retiring.add(task);
            return true;
        });
        for (Task task : retiring) {
            if (task.retired != null) task.retired.run();
        }
    }

    void cancelAll() {
        queue.forEach(task -> task.state = State.CANCELLED);
        queue.clear();
    }

    EntityScheduler entityScheduler(StandinEntity entity) {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return runDelayed(plugin, task, retired, 1);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
                return entity.isRetired() ? null : schedule(plugin, task, delayTicks, 0, entity, retired);
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelayTicks, long periodTicks) {
                return entity.isRetired() ? null : schedule(plugin, task, initialDelayTicks, period(periodTicks), entity, retired);
            }
        };
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(plugin, task, 1, 0, null, null);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, task, delayTicks, 0, null, null);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return schedule(plugin, task, initialDelayTicks, period(periodTicks), null, null);
    }

    /**
     * The world and chunk arguments are ignored and the task joins the single global queue,
     * whereas Folia runs it on the region that owns that chunk.
     */
    @Override
    public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
        return schedule(plugin, task, 1, 0, null, null);
    }

    /**
     * World and chunk are ignored here too, unlike Folia, which ties the delayed task to the
     * region owning that chunk.
     */
    @Override
    public ScheduledTask runDelayed(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, task, delayTicks, 0, null, null);
    }

}
