package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the GarnoLix SDK's NsdResolveTask (outside code, not to be had here): asks the
 * phone's NsdManager for the host and port of each service the discovery it depends on found
 * (1 s each) and reports them.
 */
public class NsdResolveTask extends AnalysisTask {
    private final List<AnalysisTask> discoveries = new ArrayList<>();

    public NsdResolveTask(Context context, RequestClient requestClient, ScanConfig config) {
        super(context, requestClient, "NsdResolveTask");
    }

    @Override
    public void addDependency(AnalysisTask task) {
        super.addDependency(task);
        discoveries.add(task);
    }

    @Override
    protected JSONObject check() throws Exception {
        NsdManager nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        final JSONArray resolved = new JSONArray();
        for (AnalysisTask discovery : discoveries) {
            JSONArray found = discovery.getResult() == null ? new JSONArray() : discovery.getResult().optJSONArray("services");
            for (int i = 0; found != null && i < found.length(); i++) {
                NsdServiceInfo service = new NsdServiceInfo();
                service.setServiceName(found.getJSONObject(i).getString("name"));
                service.setServiceType(found.getJSONObject(i).getString("type"));
                final CountDownLatch answered = new CountDownLatch(1);
                nsd.resolveService(service, new NsdManager.ResolveListener() {
                    @Override
                    public void onServiceResolved(NsdServiceInfo info) {
                        synchronized (resolved) {
                            try {
                                resolved.put(new JSONObject().put("name", info.getServiceName()).put("type", info.getServiceType())
                                        .put("host", info.getHost().getHostAddress()).put("port", info.getPort()));
                            } catch (Exception ignored) {
                            }
                        }
                        answered.countDown();
                    }

                    @Override
                    public void onResolveFailed(NsdServiceInfo info, int error) {
                        answered.countDown();
                    }
                });
                answered.await(1, TimeUnit.SECONDS);
            }
        }
        synchronized (resolved) {
            return new JSONObject().put("services", resolved);
        }
    }
}
