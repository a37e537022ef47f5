package com.garnolix.androidsdk.tasks;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the GarnoLix SDK's SerialTaskGroup (outside code, not to be had here): runs its
 * tasks one after another in the order added and ends after the last, successful if all were.
 */
public class SerialTaskGroup extends AnalysisTask {
    private final List<AnalysisTask> tasks = new ArrayList<>();
    private int next;
    private boolean allSucceeded = true;

    public SerialTaskGroup(Context context, String name) {
        super(context, null, name);
    }

    public void addTask(AnalysisTask task) {
        task.group = this;
        tasks.add(task);
    }

    @Override
    public void start() {
        if (next < tasks.size()) tasks.get(next++).start();
        else finish(allSucceeded, null);
    }

    @Override
    void taskFinished(boolean success) {
        allSucceeded &= success;
        start();
    }

    @Override
    public void cancel() {
        super.cancel();
        for (AnalysisTask task : tasks) {
            task.cancel();
        }
    }
}
