/*
 * Header for the Up Next list with a no-items message and a clear button. Clicking clear opens a
 * confirmation dialog. Its listener looks up the selected zone at that moment and sends a request
 * that clears the children of "/nuvo/upNext" for that zone, then shows an error dialog if the
 * reply is an ErrorEvent. setNoItemsVisible lets the owner show or hide the message.
 */
package com.zenlabex.android.ui.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.utils.AlertDialogUtils;
import com.zenlabex.android.zones.Zone;

import us.bridanix.android.R;

public class UpNextHeader extends LinearLayout {

    private View noItemsView;
    private Button clearButton;

    public UpNextHeader(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.up_next_header, this, true);

        // Full-width, wrap-content params are applied only when no params are set yet, and the
        // vertical orientation is set only in this same branch.
        if (getLayoutParams() == null) {
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setOrientation(VERTICAL);
        }

        noItemsView = findViewById(R.id.up_next_no_items);
        // The message starts hidden.
        setNoItemsVisible(false);

        clearButton = (Button) findViewById(R.id.up_next_clear);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new ConfirmationDialogBuilder(getContext(), null, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Zone sel = NuvoApplication.getInstance().getSelectedZone();
                        // Does nothing when the selected zone is missing or fails Zone.isComplete.
                        // The zone is read when the dialog listener runs, not when the header was
                        // built.
                        if (!Zone.isComplete(sel))
                            return;

                        final NuvoServiceClient client = NuvoApplication.getInstance().getServiceHub();
                        final Request req = client.getRequestFactory().clearChildrenRequest(sel.getConfig().zoneId, "/nuvo/upNext");
                        // Failures arrive as an ErrorEvent response and are shown as an error
                        // dialog. onError is ignored and success shows nothing.
                        client.addCallback(req, new ServiceClient.ResponseCallback() {
                            @Override
                            public void onError() {
                            }

                            @Override
                            public void onResponse(Response response) {
                                if (response instanceof ErrorEvent) {
                                    ErrorEvent errorEvent = (ErrorEvent) response;
                                    AlertDialogUtils.showAlertDialog(
                                            getContext(), NuvoAlertDialogBuilder.DialogKind.ERROR, errorEvent.getErrorMessage());
                                }

                            }

                        });
                        client.sendRequest(req);
                    }

                }, R.string.dialog_cancel, R.string.dialog_clear_upnext_button, R.string.dialog_clear_upnext_title, 0).show();
            }
        });
    }

    /**
     * Shows or removes the message, using GONE so it takes no space when hidden. Returns whether
     * the visibility changed: hiding an already hidden message returns false, and showing it then
     * returns true.
     */
    public boolean setNoItemsVisible(boolean visible) {
        int oldVis = noItemsView.getVisibility();
        if (visible)
            noItemsView.setVisibility(View.VISIBLE);
        else
            noItemsView.setVisibility(View.GONE);

        return oldVis != noItemsView.getVisibility();
    }
}
