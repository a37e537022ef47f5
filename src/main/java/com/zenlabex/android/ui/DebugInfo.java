/*
 * Diagnostics screen that builds a text report and shows it in a TextView. The report combines
 * WiFi DHCP and connection info, connected zones, group nodes and this process's logcat lines, all
 * gathered into one StringBuffer. The screen also has checkboxes that toggle the application's
 * extra-debug and SD card logging flags, a button that opens the stock launcher, and a button that
 * crashes the app on purpose. The report is built once in onCreate and is not refreshed while the
 * screen stays open.
 */
package com.zenlabex.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.grouping.ZoneGroup;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.zones.Zone;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import us.bridanix.android.R;

public class DebugInfo extends NuvoActivity {
    public static void appendLogcat(NuvoServiceClient uService, StringBuffer sb) {
        sb.append("Logcat:\n");
        Process process = null;
        try {
            // logcat -d dumps the current log buffer and exits, so the read loop ends at end of
            // stream instead of waiting for new lines.
            process = Runtime.getRuntime().exec("logcat -d");
            InputStreamReader isr = new InputStreamReader(process.getInputStream());
            BufferedReader br = new BufferedReader(isr);
            String line;
            // A line is kept when it contains the process id as text anywhere. For pid 1234, any
            // line containing "1234" is kept.
            String pids = String.format("%d", android.os.Process.myPid());
            try {
                while ((line = br.readLine()) != null) {
                    if (line.contains(pids)) {
                        sb.append(line);
                        sb.append("\n");
                    }
                }
            } finally {
                // The inner finally closes the reader even if reading fails, and the outer finally
                // destroys the logcat process in every case.
                br.close();
            }
        } catch (IOException e) {
            // A failure to start or read logcat is written into the report instead of being
            // thrown.
            sb.append("Couldn't read log: " + e.getMessage());
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        sb.append("\n");
    }

    private void appendWifiInfo(StringBuffer sb) {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        sb.append("WIFI:\n");
        sb.append("    DHCP=" + wm.getDhcpInfo().toString());
        sb.append("\n");
        sb.append("    connection info=" + wm.getConnectionInfo());
        sb.append("\n");
        sb.append("\n");
    }

    private void appendNodes(NuvoServiceClient uService, StringBuffer sb) {
        sb.append("\nNodes:\n");
        // Each node is written through its toString, one indented line per entry, and an empty
        // list produces a placeholder line. The zones section below follows the same pattern.
        List<ZoneGroup> nodes = uService.getGroupManager().getNodes();

        if (nodes.isEmpty()) {
            sb.append("    No nodes\n");
        } else {
            for (ZoneGroup node : nodes) {
                sb.append("    ");
                sb.append(node.toString());
                sb.append("\n");
            }
        }

        sb.append("\n");
    }

    private void appendZones(NuvoServiceClient uService, StringBuffer sb) {
        sb.append("\nZones:\n");
        List<Zone> zones = uService.getZoneManager().getConnectedZones();
        if (zones.isEmpty()) {
            sb.append("    No zones from uPNP\n");
        } else {
            for (Zone zone : zones) {
                sb.append("    ");
                sb.append(zone.toString());
                sb.append("\n");
            }
        }

        sb.append("\n");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.debug_info);

        NuvoServiceClient uService = NuvoApplication.getInstance().getServiceHub();

        // All append helpers share this buffer and run in this order, so the report reads WiFi,
        // zones, nodes, then logcat.
        StringBuffer debugInfo = new StringBuffer();

        appendWifiInfo(debugInfo);
        appendZones(uService, debugInfo);
        appendNodes(uService, debugInfo);
        appendLogcat(uService, debugInfo);

        CheckBox checkbox = (CheckBox) findViewById(R.id.enable_extra_debug);
        checkbox.setChecked(NuvoApplication.getInstance().isDebugEnabled());
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NuvoApplication.getInstance().setDebugEnabled(isChecked);
            }
        });

        TextView debugInfoView = (TextView) findViewById(R.id.debug_info);
        debugInfoView.setText(debugInfo.toString());

        checkbox = (CheckBox) findViewById(R.id.enable_log_sdcard);
        checkbox.setChecked(NuvoApplication.getInstance().isSdcardLoggingEnabled());
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NuvoApplication.getInstance().setSdcardLogging(isChecked);
            }
        });

        findViewById(R.id.launcher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = DebugInfo.this;

                // A home intent aimed at the stock launcher by explicit package and class name.
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);

                homeIntent.setClassName("com.android.launcher", "com.android.launcher2.Launcher");
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.setFlags(329252864);
                try {
                    activity.startActivity(homeIntent);
                } catch (ActivityNotFoundException e) {
                    // no stock launcher installed; nothing to do
                }
            }
        });

        findViewById(R.id.crasher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Throws an uncaught exception on the main thread, so the app crashes on purpose.
                throw new RuntimeException("Crash button used!");
            }
        });
    }
}
