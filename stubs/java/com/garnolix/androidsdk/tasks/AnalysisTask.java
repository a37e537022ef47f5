package com.garnolix.androidsdk.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.SafeRunnable;
import com.garnolix.androidsdk.SafeThread;
import com.garnolix.androidsdk.api.RequestClient;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the GarnoLix SDK's AnalysisTask (outside code, not to be had here), the base of
 * the analysis checks and task groups. start() waits for the dependencies to finish, then runs
 * check() on a background thread; what it returns (or the exception it throws) goes to the
 * RequestClient as the task's result. The task ends once, on the main thread: it reports (task,
 * success) to its callback and to the group holding it. A task succeeds unless it is cancelled.
 */
public abstract class AnalysisTask {
    protected final Context context;
    private final RequestClient requestClient;
    private final String name;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AnalysisTask> dependencies = new ArrayList<>();
    private GarnoLixCallback<Pair<AnalysisTask, Boolean>> callback;
    AnalysisTask group;
    volatile boolean cancelled;
    boolean finished;

    protected AnalysisTask(Context context, RequestClient requestClient, String name) {
        this.context = context;
        this.requestClient = requestClient;
        this.name = name;
    }

    public void setCallback(GarnoLixCallback<Pair<AnalysisTask, Boolean>> callback) {
        this.callback = callback;
    }

    public void addDependency(AnalysisTask task) {
        dependencies.add(task);
    }

    public void start() {
        for (AnalysisTask dependency : dependencies) {
            if (!dependency.finished) {
                handler.postDelayed(new SafeRunnable() {
                    @Override
                    public void execute() {
                        if (!cancelled) start();
                    }
                }, 100);
                return;
            }
        }
        new SafeThread(name) {
            @Override
            public void run() {
                JSONObject result;
                try {
                    result = check();
                } catch (Exception e) {
                    result = new JSONObject(Collections.singletonMap("error", e.toString()));
                }
                finish(true, result);
            }
        }.start();
    }

    /** The check itself, on a background thread; returns its result, or null for none. */
    protected JSONObject check() throws Exception {
        return null;
    }

    public void cancel() {
        cancelled = true;
        finish(false, null);
    }

    protected void finish(final boolean success, final JSONObject result) {
        handler.post(new SafeRunnable() {
            @Override
            public void execute() {
                if (finished) return;
                finished = true;
                if (result != null && requestClient != null) requestClient.addResult(name, result);
                boolean ok = success && !cancelled;
                if (callback != null) callback.onResponse(Pair.create(AnalysisTask.this, ok));
                if (group != null && !group.finished && !group.cancelled) group.taskFinished(ok);
            }
        });
    }

    void taskFinished(boolean success) {
    }
}
