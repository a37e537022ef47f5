package com.zenlabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlabex.android.service.client.NuvoServiceClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NuvoApplicationTest {
    @Test
    public void startConnectsTheServiceClientAndSelectionIsBroadcast() {
        NuvoApplication app = NuvoApplication.getInstance();
        NuvoServiceClient client = app.getServiceHub();
        assertNotNull(client);
        assertSame(client, app.getServiceClient());
        Host.runUntil("the service client to be bound", client::isServiceConnected);

        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("nuvo.selected_group.changed"));
        app.selectGroup("group-1");
        Host.runUntil("the selection broadcast", () -> !received.isEmpty());
        assertEquals("group-1", received.get(0).getStringExtra("NuvoApplication.selectedGroupId"));
        assertEquals("group-1", app.getSelectedGroupId());
    }
}
