/** Stand-in for Cobblemon's SchedulingTracker: runs tasks after a delay, as its owner updates it. */
package com.cobblemon.mod.common.api.scheduling;

import java.util.ArrayList;
import java.util.List;

public class SchedulingTracker {
    private static final class Task {
        float left;
        final Runnable action;

        Task(float left, Runnable action) {
            this.left = left;
            this.action = action;
        }
    }

    private final List<Task> tasks = new ArrayList<>();

    public void after(float seconds, Runnable action) {
        synchronized (tasks) {
            tasks.add(new Task(seconds, action));
        }
    }

    public void update(float deltaSeconds) {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            for (Task t : tasks) if ((t.left -= deltaSeconds) <= 0) due.add(t);
            tasks.removeAll(due);
        }
        for (Task t : due) t.action.run();
    }
}
