package com.garnolix.androidsdk.tasks;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the GarnoLix SDK's ParallelTaskGroup (outside code, not to be had here): starts all
 * its tasks at once and ends when the last has ended, successful if all were.
 */
public class ParallelTaskGroup extends AnalysisTask {
    private final List<AnalysisTask> tasks = new ArrayList<>();
    private int ended;
    private boolean allSucceeded = true;

    public ParallelTaskGroup(Context context, String name) {
        super(context, null, name);
    }

    public void addTask(AnalysisTask task) {
        task.group = this;
        tasks.add(task);
    }

    @Override
    public void start() {
        if (tasks.isEmpty()) finish(true, null);
        for (AnalysisTask task : tasks) {
            task.start();
        }
    }

    @Override
    void taskFinished(boolean success) {
        allSucceeded &= success;
        if (++ended == tasks.size()) finish(allSucceeded, null);
    }

    @Override
    public void cancel() {
        super.cancel();
        for (AnalysisTask task : tasks) {
            task.cancel();
        }
    }
}
