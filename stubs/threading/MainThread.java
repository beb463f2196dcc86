// Stand-in for the host's threads (threading): the main thread's queue of tasks. A task posted
// runs on the next frame of the stage's clock, or after its delay.
package threading;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.pixi.Ticker;

public class MainThread {
    private static final class Task {
        final Function0<Unit> action;
        long remainingMs;

        Task(Function0<Unit> action, long delayMs) {
            this.action = action;
            this.remainingMs = delayMs;
        }
    }

    private final List<Task> tasks = new ArrayList<>();

    public MainThread(Ticker ticker) {
        ticker.getOnTick().add(deltaMs -> {
            runDue(deltaMs);
            return Unit.INSTANCE;
        });
    }

    public void post(Function0<Unit> action) { tasks.add(new Task(action, 0)); }

    public void postDelayed(Function0<Unit> action, long delayMs) { tasks.add(new Task(action, delayMs)); }

    private void runDue(long deltaMs) {
        List<Task> due = new ArrayList<>();
        for (Task task : new ArrayList<>(tasks)) {
            task.remainingMs -= deltaMs;
            if (task.remainingMs <= 0) due.add(task);
        }
        tasks.removeAll(due);
        for (Task task : due) task.action.invoke();
    }
}
