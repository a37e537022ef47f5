package com.garnolix.androidsdk.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.SafeRunnable;
import com.garnolix.androidsdk.SafeThread;
import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.Server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the GarnoLix SDK's AnalysisTask (outside code, not to be had here), the base of
 * the analysis checks and task groups. start() waits for the dependencies to finish, then runs
 * check() on a background thread; what it returns (or the exception it throws) goes to the
 * RequestClient as the task's result, which the tasks depending on it read. The task ends once, on
 * the main thread: it reports (task, success) to its callback and to the group holding it. A task
 * succeeds unless it is cancelled: the SDK retries a run whose tasks did not all succeed, so a check
 * this host cannot make succeeds with {"available": false, "reason": ...} as its result.
 */
public abstract class AnalysisTask {
    protected final Context context;
    protected final RequestClient requestClient;
    private final String name;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AnalysisTask> dependencies = new ArrayList<>();
    private GarnoLixCallback<Pair<AnalysisTask, Boolean>> callback;
    AnalysisTask group;
    volatile boolean cancelled;
    boolean finished;
    private volatile JSONObject result;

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

    /** What the task reported once it ended; null before, or when it had no result. */
    public JSONObject getResult() {
        return result;
    }

    protected boolean isCancelled() {
        return cancelled;
    }

    protected static JSONObject unavailable(String reason) throws JSONException {
        return new JSONObject().put("available", false).put("reason", reason);
    }

    /** The backend's speed-test servers (GET /server-list); empty when it gave none. */
    protected List<Server> servers() throws InterruptedException {
        final List<Server> servers = new ArrayList<>();
        final CountDownLatch answered = new CountDownLatch(1);
        requestClient.fetchServers(new GarnoLixCallback<List<Server>>() {
            @Override
            public void onResponse(List<Server> list) {
                if (list != null) servers.addAll(list);
                answered.countDown();
            }
        });
        answered.await(10, TimeUnit.SECONDS);
        return servers;
    }

    protected static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        return connection;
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
                AnalysisTask.this.result = result;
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
