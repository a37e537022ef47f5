package com.garnolix.androidsdk;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.util.Pair;

import com.garnolix.androidsdk.api.HttpApi;
import com.garnolix.androidsdk.api.ProxyManager;
import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.storage.ClientType;
import com.garnolix.androidsdk.tasks.AnalysisTask;
import com.garnolix.androidsdk.tasks.ParallelTaskGroup;
import com.garnolix.androidsdk.tasks.SerialTaskGroup;
import com.garnolix.androidsdk.tasks.checks.ArpTask;
import com.garnolix.androidsdk.tasks.checks.ConnectionQualityTask;
import com.garnolix.androidsdk.tasks.checks.ConnectivityCheckTask;
import com.garnolix.androidsdk.tasks.checks.DnsLookupTask;
import com.garnolix.androidsdk.tasks.checks.DnsQualityTask;
import com.garnolix.androidsdk.tasks.checks.DownloadTest;
import com.garnolix.androidsdk.tasks.checks.GatewayTask;
import com.garnolix.androidsdk.tasks.checks.LatencyCheckTask;
import com.garnolix.androidsdk.tasks.checks.LatencyTest;
import com.garnolix.androidsdk.tasks.checks.LocalDeviceScanTask;
import com.garnolix.androidsdk.tasks.checks.MacVendorTask;
import com.garnolix.androidsdk.tasks.checks.NsdDiscoveryTask;
import com.garnolix.androidsdk.tasks.checks.NsdResolveTask;
import com.garnolix.androidsdk.tasks.checks.PortCheckTask;
import com.garnolix.androidsdk.tasks.checks.PortScanTask;
import com.garnolix.androidsdk.tasks.checks.ProxyCheckTask;
import com.garnolix.androidsdk.tasks.checks.ReverseDnsTask;
import com.garnolix.androidsdk.tasks.checks.RouterDiscoveryTask;
import com.garnolix.androidsdk.tasks.checks.ServiceDiscoveryTask;
import com.garnolix.androidsdk.tasks.checks.TlsCheckTask;
import com.garnolix.androidsdk.tasks.checks.TracerouteTask;
import com.garnolix.androidsdk.tasks.checks.UploadTest;
import com.garnolix.androidsdk.tasks.checks.WanCheckTask;
import com.garnolix.androidsdk.tasks.checks.WebCheckTask;
import com.garnolix.androidsdk.tasks.checks.WifiDetailsTask;
import com.garnolix.androidsdk.helpers.InternetCheckTask;
import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.helpers.NetworkInfo;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class GarnoLixApiInternal {

    private final String apiKey;

    RequestClient requestClient;
    private HttpApi apiClient;
    private ProxyManager proxyManager;

    private boolean analysisRunning;

    /**
     * Default until a scan config replaces it. It serves both as the timeout and as the
     * denominator for progress.
     */
    private float estimatedDurationMs = 270000; //4 1/2 minutes

    private final UUID deviceUuid;
    private final Context context;

    private PowerManager.WakeLock wakeLock;

    private Runnable progressTask;
    private Runnable timeoutTask;
    private long analysisStartTime;

    private Set<AnalysisTask> activeTasks = new HashSet<>();

    private final ClientType storage;

    private String sessionId = null;
    /**
     * Reset for each run in beginAnalysis. It caps the attempts made before the run starts.
     */
    int internetRetryCount = 0;
    private String analysisId = null;

    private String connectedSsid = null;

    boolean quickScan = false;

    // Handler that listens for when an analysis is done
    GarnoLixAnalysisHandler currentHandler;

    // A flag to indicate whether the run has been manually #terminated or not
    boolean terminated = false;

    // A set of handlers that are pending a #onDataPersisted callback
    Set<GarnoLixAnalysisHandler> pendingHandlers = new HashSet<>();
    
    private IntentFilter wifiFilter, powerFilter;

    // Custom IP addresses that user can add to the analysis results
    private List<String> customIps;

    // Status objects that user can add for handler
    private Map<String, String> statusObjects;

    // Used to schedule delayed work
    final Handler handler = new Handler();

    // Whenever a task finishes, remove it from our set of active tasks so we can easily send a cancel
    // signal when necessary
    private GarnoLixCallback<Pair<AnalysisTask, Boolean>> taskCallback = new GarnoLixCallback<Pair<AnalysisTask, Boolean>>() {
        @Override
        public void onResponse(Pair<AnalysisTask, Boolean> result){
            // Takes the same monitor as the synchronized methods of this class.
            synchronized (GarnoLixApiInternal.this) {
                activeTasks.remove(result.first);
            }
        }
    };

    // Whenever data is persisted, inform the necessary callbacks and cleanup after ourselves
    private GarnoLixCallback<Void> persistCallback = new GarnoLixCallback<Void>() {
        @Override
        public void onResponse(Void nothing) {
            synchronized (GarnoLixApiInternal.this) {
                // Runs when the HTTP client goes idle. Handlers whose onDataPersisted was deferred
                // by finishAnalysis are told here. An exception from one handler is swallowed so
                // the others are still called and the wake lock is still released.
                for (GarnoLixAnalysisHandler handler : pendingHandlers) {
                    try {
                        handler.onDataPersisted();
                    } catch (Exception ignored) {
                    }
                }

                releaseWakeLock();
                // Cleared after the loop rather than during it, so the iteration does not hit a
                // ConcurrentModificationException.
                pendingHandlers.clear();
            }
        }
    };

    // Listen for changes to wifi and cancel the running tasks when the network changes
    BroadcastReceiver wifiReceiver = new SafeReceiver() {
        @Override
        public void handleReceive(Context context, Intent intent) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // The SSID is compared with the one recorded when the receiver was registered. Any
            // change, or no connection info at all, counts as losing the network and cancels every
            // active task.
            if (wifiManager.getConnectionInfo() == null || !connectedSsid.equals(wifiManager.getConnectionInfo().getSSID())) {
                // The event is only logged while a session with an analysis ID is open.
                if (analysisId != null && currentHandler != null) {
                    requestClient.logEvent("wifi-lost");
                    requestClient.flush();
                }
                for (AnalysisTask task : activeTasks) {
                    task.cancel();
                }
            }
        }
    };

    // Listen for changes to power save mode
    BroadcastReceiver powerSaveReceiver = new SafeReceiver() {
        @Override
        public void handleReceive(Context context, Intent intent) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            // Only entering power save mode acts here. Leaving it does not resume collection.
            if (pm.isPowerSaveMode()) {
                requestClient.pauseCollecting();
            }
        }
    };

    /**
     * Does nothing if a lock is already held. If acquisition fails, the analysis continues without
     * one.
     */
    private synchronized void acquireWakeLock() {
        if (wakeLock != null) return;

        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            // Take the wake lock and run analysis in the background
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Analyzer Wake Lock");
            wakeLock.acquire();
        } catch (Exception ignored) {
        }
    }

    // Initializes API client variables
    GarnoLixApiInternal(Context context, String apiKey) {
        // Order matters here. Storage must exist before the UUID is read, and apiClient must exist
        // before the request client and proxy manager that take it. ensureRegistered runs last
        // because it uses requestClient.
        this.context = context;

        // Save the information needed to make requests to the API
        this.apiKey = apiKey;

        this.storage = new ClientType(context);
        this.statusObjects = new HashMap<>();
        this.customIps = new ArrayList<>();

        // Get device UUID or fetch it from persistent storage
        this.deviceUuid = storage.getOrCreateUuid();

        this.wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);

        this.powerFilter = new IntentFilter();
        powerFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);

        // Prepare the API client for making requests
        this.apiClient = new HttpApi(context, System.getProperty("garnolix.api.baseUrl", "https://api.service.example/api"), apiKey);
        // HttpApi calls this when it has no requests in flight, which is what completes deferred
        // onDataPersisted calls.
        apiClient.setIdleCallback(persistCallback);

        this.requestClient = new RequestClient(context, storage, apiClient, apiKey, deviceUuid);
        this.proxyManager = new ProxyManager(context, storage, apiClient, apiKey, deviceUuid);

        ensureRegistered();
    }

    // Prepares key variables and generates the session ID
    private synchronized void beginAnalysis(GarnoLixAnalysisHandler handler) {
        // Each run gets a new session ID and a fresh retry budget. Retries within a run skip this
        // method and keep both.
        sessionId = UUID.randomUUID().toString();
        internetRetryCount = 0;
        terminated = false;

        startAnalysisAttempt(handler);
    }

    // If analysis hasn't been started yet, this will start it
    private synchronized void startAnalysisRun(GarnoLixAnalysisHandler handler, NetworkInfo networkInfo, ScanConfig config) {
        // Retries pass the same handler, so the wake lock, onAnalysisStarted and analysisRunning
        // happen once per run. The config and timers below are refreshed on every attempt.
        if (currentHandler != handler) {
            currentHandler = handler;

            acquireWakeLock();

            handler.onAnalysisStarted();
            analysisRunning = true;
        }

        estimatedDurationMs = config.getEstimatedDuration();

        // Restarts both timers and resets the start time. A retry therefore restarts progress at
        // zero and gets a full timeout.
        startTimers();

        requestAnalysisId(networkInfo, config);
    }

    // Starts analysis by checking dependencies
    private synchronized void startAnalysisChecked(final GarnoLixAnalysisHandler handler, boolean isQuickScan) {
        if (analysisRunning) {
            handler.onErrorAnalysisAlreadyRunning();
            return;
        }

        quickScan = isQuickScan;

        NetworkInfo networkInfo = NetworkInfo.from(context);
        if (networkInfo.ipAddress.equals("0.0.0.0")) {
            handler.onErrorNoWifi();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The handler decides what happens: returning true aborts the run, and false
                // continues without the permission. The location services check below works the
                // same way.
                boolean stopScan = handler.onMissingLocationPermission();

                if (stopScan) return;
            }
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // If the provider check throws, location services are treated as enabled.
        try {
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                boolean terminate = handler.onLocationServicesDisabled();

                if (terminate) return;
            }
        } catch (Exception ignored) {
        }

        new InternetCheckTask() {
            protected void onInternetChecked(Boolean hasInternet) {
                if (hasInternet) {
                    beginAnalysis(handler);
                } else {
                    handler.onErrorNoInternetConnection();
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onInternetChecked(result);
            }
        }.execute();
    }

    // Adds a task to the set so we can cancel it
    private void registerTask(AnalysisTask task) {
        // The callback removes the task from activeTasks when it finishes. This method is not
        // synchronized and is only called from runTasks.
        task.setCallback(taskCallback);

        activeTasks.add(task);
    }

    // Contacts the API to create a new analysis request
    private synchronized void requestAnalysisId(final NetworkInfo networkInfo, final ScanConfig config) {
        /*

         Send information to the API to begin the session and get the analysis ID we will use to
         report the results.

        */

        boolean locationServicesDisabled = false;
        // These flags are read again at request time and sent with it. A denied permission or
        // disabled location does not block the run if the handler chose to continue.
        boolean locationPermissionDenied = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            locationPermissionDenied = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        }

        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationServicesDisabled = !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            // no-op
        }

        boolean powerSaveMode = false;

        // isPowerSaveMode exists from API 21, so older devices report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            powerSaveMode = powerManager.isPowerSaveMode();
        }

        apiClient.getAnalysisId(deviceUuid, sessionId, quickScan, locationPermissionDenied, locationServicesDisabled, powerSaveMode, new GarnoLixCallback<String>() {
            @Override
            public void onResponse(String analysisId) {
                // A null ID means the request failed, and it is retried every 500 ms. Once the run
                // is terminated, it is finished instead.
                if (analysisId == null) {
                    if (terminated && currentHandler != null) finishAnalysis();
                    else {
                        handler.postDelayed(new SafeRunnable() {
                            @Override
                            public void execute() {
                                requestAnalysisId(networkInfo, config);
                            }
                        }, 500);
                    }
                } else {
                    Logger.debug("GarnoLixApi", "getAnalysisId response", analysisId);
                    runTasks(networkInfo, config, analysisId);
                }
            }
        });
    }

    // Constructs the analysis task chain and begins the analysis
    private void runTasks(final NetworkInfo networkInfo, final ScanConfig config, String analysisId) {
        // analysisId also marks an open session. Logging and flushing check it, and finishAnalysis
        // clears it.
        GarnoLixApiInternal.this.analysisId = analysisId;

        requestClient.beginSession(analysisId);

        // Registered only once a session exists, so the recorded SSID is the one this analysis
        // runs on.
        registerWifiReceiver();
        registerPowerReceiver();

        // First, setup top-level task chains
        final ParallelTaskGroup outerParallel = new ParallelTaskGroup(context, "OuterParallel");
        final ParallelTaskGroup innerParallel = new ParallelTaskGroup(context, "InnerParallel");
        final SerialTaskGroup dnsSerial = new SerialTaskGroup(context, "DNSSerial");
        final SerialTaskGroup speedTestSerial = new SerialTaskGroup(context, "SpeedTestSerialTask");
        final SerialTaskGroup localServicesSerial = new SerialTaskGroup(context, "LocalServicesSerial");
        final ParallelTaskGroup resolvedServicesParallel = new ParallelTaskGroup(context, "ResolvedServicesParallel");
        final ParallelTaskGroup localServiceDiscoveryParallel = new ParallelTaskGroup(context, "LocalServiceDiscoveryParallel");
        final ParallelTaskGroup portCheckParallel = new ParallelTaskGroup(context, "PortCheckParallel");
        final SerialTaskGroup directDiscoverySerial = new SerialTaskGroup(context, "DirectDiscoverySerial");
        final ParallelTaskGroup arpRequiredDiscoveryParallel = new ParallelTaskGroup(context, "ARPRequredDiscoveryParallel");

        // Tree: the outer group runs the inner group, the speed tests and the port checks in
        // parallel. The inner group runs the DNS chain and the local services chain.
        outerParallel.addTask(innerParallel);
        outerParallel.addTask(speedTestSerial);
        outerParallel.addTask(portCheckParallel);
        innerParallel.addTask(dnsSerial);
        innerParallel.addTask(localServicesSerial);
        localServiceDiscoveryParallel.addTask(directDiscoverySerial);
        // Discovery runs before resolvedServicesParallel, whose tasks are handed the discovery
        // tasks so they can read their results.
        localServicesSerial.addTask(localServiceDiscoveryParallel);
        localServicesSerial.addTask(resolvedServicesParallel);

        // Register the task so we can cancel it when user terminates
        registerTask(outerParallel);
        registerTask(innerParallel);
        registerTask(dnsSerial);
        registerTask(speedTestSerial);
        registerTask(localServicesSerial);
        registerTask(resolvedServicesParallel);
        registerTask(localServiceDiscoveryParallel);
        registerTask(portCheckParallel);
        registerTask(directDiscoverySerial);
        registerTask(arpRequiredDiscoveryParallel);

        outerParallel.setCallback(new GarnoLixCallback<Pair<AnalysisTask, Boolean>>() {
            @Override
            public void onResponse(Pair<AnalysisTask, Boolean> task) {
                final boolean success = task.second;
                // Captured for the delayed retry, because currentHandler may be cleared by the
                // time the retry runs.
                final GarnoLixAnalysisHandler handler = currentHandler;

                Logger.info("GarnoLixApi", "outerParallel finished success? " + success + " mTerminated? " + terminated);

                // The retry goes through startAnalysisAttempt, not beginAnalysis. That keeps the
                // session ID and retry count, and the handler is not told the analysis started
                // again. The runnable checks both flags again because the run may be terminated or
                // finished during the 5 s wait.
                if (!success && !terminated) {
                    // Analysis didn't complete properly, retry after a delay
                    GarnoLixApiInternal.this.handler.postDelayed(new SafeRunnable() {
                        @Override
                        public void execute() {
                            synchronized (GarnoLixApiInternal.this) {
                                if (!terminated && analysisRunning) {
                                    startAnalysisAttempt(handler);
                                }
                            }
                        }
                    }, 5 * 1000);
                } else {
                    finishAnalysis();
                }

                // Cleared after each outcome so the next attempt or run does not start out
                // terminated.
                terminated = false;
            }
        });

        // Create download test
        DownloadTest downloadTest = null;
        if (config.isDownloadTestEnabled()) {
            downloadTest = new DownloadTest(context, requestClient, config);
            registerTask(downloadTest);

            // In a quick scan the download test runs in the DNS chain instead of the speed test
            // chain. It is registered once either way.
            if (!quickScan)
                speedTestSerial.addTask(downloadTest);
        }

        // Create upload test
        if (config.isUploadTestEnabled()) {
            final UploadTest uploadTest = new UploadTest(context, requestClient, config);
            registerTask(uploadTest);
            speedTestSerial.addTask(uploadTest);
        }

        // Create latency test
        final LatencyTest latencyTest;
        if (config.isLatencyTestEnabled()) {
            latencyTest = new LatencyTest(context, requestClient, config);
            registerTask(latencyTest);
            speedTestSerial.addTask(latencyTest);
        } else latencyTest = null;

        // Create port check
        if (config.isPortCheckEnabled()) {
            // Checks port 80 on the gateway.
            final PortCheckTask portCheck = new PortCheckTask(context, requestClient, networkInfo.gatewayAddress, 80);
            registerTask(portCheck);
            innerParallel.addTask(portCheck);
        }

        // Create the connectivity check
        if (config.isConnectivityCheckEnabled()) {
            final ConnectivityCheckTask connectivityCheck = new ConnectivityCheckTask(context, requestClient, config);
            registerTask(connectivityCheck);
            dnsSerial.addTask(connectivityCheck);
        }

        if (downloadTest != null && quickScan) {
            dnsSerial.addTask(downloadTest);
        }

        if (config.isProxyCheckEnabled()) {
            ProxyCheckTask proxyCheck = new ProxyCheckTask(context, config, requestClient);
            registerTask(proxyCheck);
            outerParallel.addTask(proxyCheck);
        }

        RouterDiscoveryTask router = null;
        if (config.isRouterDiscoveryEnabled()) {
            router = new RouterDiscoveryTask(context, requestClient, config, networkInfo.gatewayAddress);

            registerTask(router);
            localServiceDiscoveryParallel.addTask(router);
        }

        // Create nsd serial task
        NsdResolveTask nsdResolve = null;
        if (config.isNsdEnabled()) {
            NsdDiscoveryTask nsdDiscover = new NsdDiscoveryTask(context, requestClient, networkInfo.ipAddress, config);
            registerTask(nsdDiscover);

            nsdResolve = new NsdResolveTask(context, requestClient, config);
            registerTask(nsdResolve);
            nsdResolve.addDependency(nsdDiscover);

            // NSD resolution runs after discovery, both by its position in this serial group and
            // by its declared dependency.
            SerialTaskGroup nsdSerial = new SerialTaskGroup(context, "NsdSerial");
            registerTask(nsdSerial);
            nsdSerial.addTask(nsdDiscover);
            nsdSerial.addTask(nsdResolve);

            localServiceDiscoveryParallel.addTask(nsdSerial);
        }

        DnsLookupTask dnsLookup = null;
        if (config.isDnsLookupEnabled()) {
            dnsLookup = new DnsLookupTask(context, requestClient, config, networkInfo.gatewayAddress);

            registerTask(dnsLookup);
            directDiscoverySerial.addTask(dnsLookup);
        }
        // Added even when it is empty. Because it comes after the DNS lookup in a serial group,
        // ARP and reverse DNS start only once the lookup is done.
        directDiscoverySerial.addTask(arpRequiredDiscoveryParallel);

        ArpTask arp = null;
        if (config.isArpEnabled()) {
            arp = new ArpTask(context, requestClient, config, networkInfo.gatewayAddress, dnsLookup);
            registerTask(arp);

            arpRequiredDiscoveryParallel.addTask(arp);
        }

        // Reverse DNS is given the DNS lookup task, so it is only created when that task exists.
        if (config.isReverseDnsEnabled() && config.isDnsLookupEnabled()) {
            ReverseDnsTask reverseDns = new ReverseDnsTask(context, requestClient, networkInfo.gatewayAddress, dnsLookup);
            registerTask(reverseDns);

            arpRequiredDiscoveryParallel.addTask(reverseDns);
        }

        ServiceDiscoveryTask serviceDiscovery = null;
        if (config.isServiceDiscoveryEnabled()) {
            serviceDiscovery = new ServiceDiscoveryTask(context, requestClient, config);
            registerTask(serviceDiscovery);

            localServiceDiscoveryParallel.addTask(serviceDiscovery);
        }

        if (config.isTracerouteEnabled()) {
            final TracerouteTask traceroute = new TracerouteTask(context, requestClient, config);
            registerTask(traceroute);
            dnsSerial.addTask(traceroute);
        }

        if (config.isGatewayEnabled()) {
            final GatewayTask gatewayTest = new GatewayTask(context, requestClient, networkInfo.gatewayAddress);
            registerTask(gatewayTest);
            dnsSerial.addTask(gatewayTest);
        }

        if (config.isWebCheckEnabled()) {
            final WebCheckTask webCheck = new WebCheckTask(context, requestClient, config);
            registerTask(webCheck);
            dnsSerial.addTask(webCheck);
        }

        if (config.isLocalDeviceScanEnabled()) {
            LocalDeviceScanTask localDevice = new LocalDeviceScanTask(
                    context,
                    requestClient,
                    config,
                    router,
                    nsdResolve,
                    arp,
                    dnsLookup,
                    serviceDiscovery,
                    networkInfo.gatewayAddress,
                    customIps);
            // The task keeps the list it was given. Swapping in a fresh list means IPs added from
            // now on go to the next run and cannot change this one.
            customIps = new ArrayList<>();
            registerTask(localDevice);
            resolvedServicesParallel.addTask(localDevice);
        }

        if (config.isWifiDetailsEnabled()) {
            // The shared statusObjects map is handed over; it is not reset after the run.
            WifiDetailsTask wifiDetails = new WifiDetailsTask(context, requestClient, config, storage, router, nsdResolve, arp, statusObjects);
            registerTask(wifiDetails);
            resolvedServicesParallel.addTask(wifiDetails);
        }

        if (config.isMacVendorEnabled()) {
            MacVendorTask macVendor = new MacVendorTask(context, requestClient, config, router, networkInfo.gatewayAddress);
            registerTask(macVendor);
            resolvedServicesParallel.addTask(macVendor);
        }

        if (config.isPortScanEnabled()) {
            PortScanTask portScan = new PortScanTask(context, requestClient, config);
            registerTask(portScan);
            portCheckParallel.addTask(portScan);
        }

        if (config.isWanCheckEnabled()) {
            WanCheckTask wanCheck = new WanCheckTask(context, requestClient, config);
            registerTask(wanCheck);
            portCheckParallel.addTask(wanCheck);
        }

        if (config.isLatencyCheckEnabled()) {
            LatencyCheckTask latencyCheck = new LatencyCheckTask(context, requestClient, config);
            registerTask(latencyCheck);
            portCheckParallel.addTask(latencyCheck);
        }

        if (config.isConnectionQualityEnabled()) {
            ConnectionQualityTask connectionQuality = new ConnectionQualityTask(context, requestClient, config);
            registerTask(connectionQuality);
            outerParallel.addTask(connectionQuality);
        }

        if (config.isDnsQualityEnabled()) {
            DnsQualityTask dnsQuality = new DnsQualityTask(context, requestClient, config);
            registerTask(dnsQuality);
            outerParallel.addTask(dnsQuality);
        }

        if (config.isTlsCheckEnabled()) {
            TlsCheckTask tlsCheck = new TlsCheckTask(context, requestClient, config, networkInfo.gatewayAddress);
            registerTask(tlsCheck);
            outerParallel.addTask(tlsCheck);
        }

        innerParallel.setCallback(new GarnoLixCallback<Pair<AnalysisTask, Boolean>>() {
            @Override
            public void onResponse(Pair<AnalysisTask, Boolean> status) {
                // Once the inner group finishes, the latency test is stopped 3 s later.
                if (latencyTest != null) {
                    new Handler().postDelayed(new SafeRunnable() {
                        @Override
                        public void execute() {
                            latencyTest.stop();
                        }
                    }, 3000);
                }
            }
        });
        // Start the analysis
        outerParallel.start();
    }

    // Terminates analysis and sends a "REASON" to why analysis was terminated early
    private void terminate(String reason) {
        Logger.info("GarnoLixApi", "Analysis Terminated", reason);

        // This is set before the tasks are cancelled. When the outer group's callback then reports
        // failure, it finishes the run instead of scheduling a retry.
        terminated = true;
        // Logged only while a session is open. finishAnalysis below returns at once if no run is
        // active, so repeated calls make no difference to it.
        if (requestClient != null && analysisId != null) requestClient.logEvent(reason);

        Logger.error("GarnoLixApi", "TERMINATE CALLED WITH " + activeTasks.size() + " TASKS REMAININGs");
        // Send cancel signal to all pending tasks
        for (AnalysisTask task : activeTasks) {
            task.cancel();
        }

        finishAnalysis();
    }

    // Sends the client email. Ensures the data is delivered to the API even if an error occurs, but provides an optional done callback
    private void postEmail(final String email, final GarnoLixCallback<Boolean> callback) {
        // Put the requested string into a key/value pair
        Map<String, String> map = new HashMap<String, String>();
        map.put("email", email);

        sendFields(map, true, callback);
    }

    // Sends the client name. Ensures the data is delivered to the API even if an error occurs, but provides an optional done callback
    private void postName(final String firstName, final String lastName, final GarnoLixCallback<Boolean> callback) {
        // Put the requested string into a key/value pair
        Map<String, String> map = new HashMap<String, String>();
        map.put("firstName", firstName);
        map.put("lastName", lastName);

        sendFields(map, true, callback);
    }

    // Tries to send the specified value to the API. Uses a recursive callback on failure unless explicitly told not to.
    private void sendField(final String key, final boolean recursive, final GarnoLixCallback<Boolean> callback) {
        requestClient.sendValue(key, new GarnoLixCallback<Boolean>() {
            @Override
            public void onResponse(Boolean result) {
                // With recursive true, failures are retried every 5 s with no limit, and the
                // callback only ever receives true. False is reported only when recursive is
                // false.
                if (result) {
                    if (callback != null) callback.onResponse(true);
                } else if (recursive) {
                    // If the request is not successful, try again after a delay
                    handler.postDelayed(new SafeRunnable() {
                        @Override
                        public void execute() {
                            sendField(key, true, callback);
                        }
                    }, 5000);
                } else if (callback != null) {
                    callback.onResponse(false);
                }
            }
        });
    }

    // Tries to send the specified value to the API in a map/dictionary. Uses a recursive callback on failure unless explicitly told not to.
    private void sendFields(final Map<String, String> fields, final boolean recursive, final GarnoLixCallback<Boolean> callback) {
        requestClient.sendValues(fields, new GarnoLixCallback<Boolean>() {
            @Override
            public void onResponse(Boolean result) {
                // Same retry rule as sendField. Every public setter passes true, so it keeps
                // trying until the server accepts.
                if (result) {
                    if (callback != null) callback.onResponse(true);
                } else if (recursive) {
                    // If the request is not successful, try again after a delay
                    handler.postDelayed(new SafeRunnable() {
                        @Override
                        public void execute() {
                            sendFields(fields, true, callback);
                        }
                    }, 5000);
                } else if (callback != null) {
                    callback.onResponse(false);
                }
            }
        });
    }

    // Generate userName
    @Keep
    public void generateUsername(GarnoLixCallback<String> handler) {
        apiClient.generateUsername(deviceUuid, handler);
    }

    private synchronized void releaseWakeLock() {
        if (wakeLock == null) return;

        try {
            wakeLock.release();
            wakeLock = null;
        } catch (Exception ignored) {
        }
    }

    // Makes multiple attempts to check for internet before finishing analysis
    final synchronized void startAnalysisAttempt(final GarnoLixAnalysisHandler handler) {
        // A termination between attempts ends the run here instead of fetching the config again.
        if (terminated) {
            finishAnalysis();
            return;
        }

        final NetworkInfo networkInfo = NetworkInfo.from(context);

        // Three attempts are allowed before the run has started (counts 0, 1 and 2). Once
        // analysisRunning is true, as on a retry after a failed task tree, attempts are unlimited
        // and only termination ends them.
        if (internetRetryCount < 3 || analysisRunning) {
            if (!networkInfo.ipAddress.equals("0.0.0.0")) {
                requestClient.fetchAnalysisResult(new GarnoLixCallback<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response == null) {
                            if (terminated && currentHandler != null) {
                                finishAnalysis();
                            } else {
                                // A failed config fetch counts toward the retry limit just like a
                                // missing IP address, but it is retried after 100 ms instead of 5
                                // s.
                                internetRetryCount++;
                                GarnoLixApiInternal.this.handler.postDelayed(new SafeRunnable() {
                                    @Override
                                    public void execute() {
                                        startAnalysisAttempt(handler);
                                    }
                                }, 100);
                            }
                        } else {
                            ScanConfig config = new ScanConfig();
                            config.parse(response);

                            // The quick scan choice is recorded as a flag and narrows the fetched
                            // config before the run starts.
                            if (quickScan) {
                                requestClient.setFlag("isQuickScan", true);
                                config.enableQuickScan();
                            } else
                                requestClient.setFlag("isQuickScan", false);

                            startAnalysisRun(handler, networkInfo, config);
                        }
                    }
                });
            } else {
                Logger.info("GarnoLixApi", "startAnalysis, no internet. mTerminated? " + terminated);

                if (terminated) finishAnalysis();
                else
                    this.handler.postDelayed(new SafeRunnable() {
                        @Override
                        public void execute() {
                            internetRetryCount++;
                            startAnalysisAttempt(handler);
                        }
                    }, 5000);
            }
        } else {
            // Internet not connected after 3 tries, report the error and finish
            handler.onErrorNoInternetConnection();

            // analysisRunning is always false on this branch, so finishAnalysis returns at once
            // and the handler receives only the no-internet error.
            finishAnalysis();
        }
    }

    // Ensures user is registered with the API
    private void ensureRegistered() {
        // Registration is stored per API key. On failure it retries every 3 s with no limit.
        if (!storage.isRegistered(apiKey)) {
            requestClient.registerClient(new GarnoLixCallback<Boolean>() {
                @Override
                public void onResponse(Boolean result) {
                    if (result) {
                        storage.setRegistered(apiKey, true);
                    } else {
                        new Handler().postDelayed(new SafeRunnable() {
                            @Override
                            public void execute() {
                                ensureRegistered();
                            }
                        }, 3000);

                    }
                }
            });
        }
    }

    // Tries to send the specified event to the API. Uses a recursive callback on failure
    private void postEvent(final String reason, final GarnoLixCallback<Boolean> callback) {
        sendField(reason, true, callback);
    }

    // Stops timers, unregisters receivers and notifies the handler. Is called if the user terminates or normally ends the analysis
    final synchronized void finishAnalysis() {
        // This guard lets termination, the timeout and the task callbacks all reach this method
        // without repeating the work.
        if (!analysisRunning) return;

        // Clear any analysis timeout handlers
        handler.removeCallbacks(timeoutTask);
        // Cancels both timers so neither fires after the run ends.
        handler.removeCallbacks(progressTask);

        analysisRunning = false;

        unregisterWifiReceiver();
        unregisterPowerReceiver();

        if (currentHandler != null) {
            // Tell the client system to stop collecting data
            requestClient.stopCollecting();

            // End the current session
            requestClient.endSession();

            currentHandler.onAnalysisComplete();

            if (analysisId != null) {
                requestClient.flush();
            }

            // If requests are still in flight, onDataPersisted and the wake lock release wait for
            // persistCallback. Otherwise both happen now.
            if (apiClient.isInFlight()) {
                pendingHandlers.add(currentHandler);
            } else {
                releaseWakeLock();
                currentHandler.onDataPersisted();
            }

            // Clearing it lets the same handler object start a later run through startAnalysisRun.
            currentHandler = null;
        }

        analysisId = null;
    }

    // Establishes a wifi receiver
    private void registerWifiReceiver() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectedSsid = wifi.getConnectionInfo().getSSID();

        context.registerReceiver(wifiReceiver, wifiFilter);
    }

    private void unregisterWifiReceiver() {
        // This throws IllegalArgumentException when the receiver is not registered. That happens
        // when the run finishes before an analysis ID has arrived.
        try {
            context.unregisterReceiver(wifiReceiver);
        } catch (IllegalArgumentException unused) {
        }
    }

    private void registerPowerReceiver() {
        context.registerReceiver(powerSaveReceiver, powerFilter);
    }

    private void unregisterPowerReceiver() {
        try {
            context.unregisterReceiver(powerSaveReceiver);
        } catch (IllegalArgumentException unused) {
        }
    }

    private void startTimers() {
        // The previous timers are removed first so that retries do not stack them.
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(progressTask);

        this.timeoutTask = new SafeRunnable() {
            @Override
            public void execute() {

                Logger.error("ALEX:", "mAnalysisTimer TIMEOUT KILL THINGS");

                // Terminate the analysis once it runs past the estimated duration
                terminate("timeout");
                releaseWakeLock();
            }
        };

        this.progressTask = new SafeRunnable() {
            @Override
            public void execute() {
                if (analysisRunning) {
                    float elapsed = SystemClock.elapsedRealtime() - analysisStartTime;

                    // Example: 135000 ms elapsed against the default 270000 ms estimate gives a
                    // fraction of 0.5 and 135 seconds.
                    currentHandler.onAnalysisProgress(elapsed / estimatedDurationMs, (int) (elapsed / 1000));

                    // The next update comes in 100 to 499 ms.
                    int delay = (int) (Math.random() * 400 + 100);

                    handler.postDelayed(progressTask, delay);
                }
            }
        };


        analysisStartTime = SystemClock.elapsedRealtime();

        // The timeout equals the estimated duration, which is 270000 ms by default or else the
        // value from the scan config.
        handler.postDelayed(timeoutTask, (int) estimatedDurationMs);
        handler.postDelayed(progressTask, 1000);
    }

    // Methods exposed to the public API
    /* ---------------------------------------------------------------------------------------------- */

    @Keep
    public synchronized void destroy() {
        // With no run active, this only sets terminated and cancels leftover tasks, and
        // finishAnalysis does nothing.
        terminate("explicitly-terminated");
    }

    @Keep
    public synchronized void runAnalysis(GarnoLixAnalysisHandler handler) {
        startAnalysisChecked(handler, false);
    }

    @Keep
    public synchronized void runQuickAnalysis(GarnoLixAnalysisHandler handler) {
        startAnalysisChecked(handler, true);
    }

    @Keep
    public void setEmail(String email) {
        postEmail(email, null);
    }

    @Keep
    public void trackEvent(String event) {
        postEvent(event, null);
    }

    @Keep
    public void setUsername(String username) {
        postUsername(username, null);
    }

    private void postUsername(final String username, final GarnoLixCallback<Boolean> callback) {
        // Put the requested string into a key/value pair
        Map<String, String> map = new HashMap<String, String>();
        map.put("username", username);

        sendFields(map, true, callback);
    }

    @Keep
    public void addCustomIp(String ip) {
        // Collected for the next run's local device scan, which takes this list and starts a new
        // one.
        customIps.add(ip);
    }

    @Keep
    public void setName(String firstName, String lastName) {
        postName(firstName, lastName, null);
    }

    @Keep
    public String getUserId() {
        return deviceUuid.toString();
    }

    @Keep
    public void clearStatusObjects() {
        statusObjects.clear();
    }

    @Keep
    public void addStatusObject(String key, String value) {
        // Null or empty keys and values are ignored, and an existing key is overwritten.
        if (key != null && value != null && key.length() != 0 && value.length() != 0) {
            statusObjects.put(key, value);
        }
    }

    @Keep
    public void checkWiFiPasswordForSpecialCharacters(String password) {
        Set<String> specials = new HashSet<>();

        for (char ch : password.toCharArray()) {
            // Anything outside ASCII 0-9, A-Z and a-z counts as special, including spaces and
            // non-ASCII letters.
            boolean special = ch < '0' || (ch > '9' && ch < 'A') || (ch > 'Z' && ch < 'a') || ch > 'z';

            if (special) {
                specials.add(String.valueOf(ch));
            }
        }

        // Only the distinct special characters and the length are sent. For example, "ab!c!1"
        // sends {"!"} and 6.
        requestClient.sendWifiPasswords(specials, password.length());
    }

    @Keep
    public void connectProxyClient() {
        proxyManager.connect(null);
    }

    @Keep
    public void disconnectProxyClient() {
        proxyManager.disconnect();
    }

    @Keep
    public void setProxyClientHandler(GarnoLixProxyHandler handler) {
        proxyManager.setHandler(handler);
    }

    @Keep
    public void trackPhoto(final byte[] photo, GarnoLixCallback<Boolean> handler) {
        apiClient.trackPhoto(deviceUuid, photo, handler);
    }

    /* ---------------------------------------------------------------------------------------------- */
}
