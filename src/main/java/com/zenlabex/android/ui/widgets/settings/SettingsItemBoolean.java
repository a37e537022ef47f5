/*
 * Settings row for an on/off value shown as a checkbox. bind sets the box from the entry's value
 * and enables it only when the entry is neither disabled nor restricted. Each click passes the
 * box's checked state to updateItem, which sends it to the service; failures appear as error
 * dialogs.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.BooleanProperty;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.ui.widgets.NuvoAlertDialogBuilder;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.AlertDialogUtils;

import us.bridanix.android.R;

public class SettingsItemBoolean extends SettingsItemGeneric<Boolean> {

    private CheckBox checkBox;

    public SettingsItemBoolean(final Context context) {
        super(context);


    }

    @Override
    protected Property<Boolean> toQueryValue(final Boolean value) {
        // Wraps the boolean in a BooleanProperty; updateItem calls this for both the new value and
        // the entry's old value.
        return new BooleanProperty(value);
    }

    @Override
    protected Property createFromEntry(final QueryResponseEntry entry) {
        throw new AbstractMethodError();
    }

    @Override
    public void bind(final BrowseContext browseContext, final QueryResponseEntry entry, final int pos) {
        super.bind(browseContext, entry, pos);

        // Read after super.bind has set up the title, icon and visibility; the entry must carry a
        // value, since a null would throw here when unboxed.
        final boolean value = getValueFromEntry(entry);
        checkBox = (CheckBox) findViewById( R.id.settings_item_checkbox );
        checkBox.setChecked(value);
        checkBox.setEnabled( !entry.isDisabled() && !(DIDLUtils.isRestricted( entry )) );


        // A CheckBox has already toggled its state when its click listener runs, so isChecked() is
        // the newly requested value.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                final ServiceClient.ResponseCallback callback = new ServiceClient.ResponseCallback() {
                    @Override
                    public void onError() {
                        AlertDialogUtils.showAlertDialog(getContext(), NuvoAlertDialogBuilder.DialogKind.ERROR, "Error while modifying item");
                    }

                    @Override
                    public void onResponse(final Response response) {

                        // Only ErrorEvent responses are shown; other responses need no action.
                        if (response instanceof ErrorEvent) {
                            AlertDialogUtils.showAlertDialog(getContext(), NuvoAlertDialogBuilder.DialogKind.ERROR, ((ErrorEvent)response).getErrorMessage());
                        }
                    }
                };
                updateItem(entry, checkBox.isChecked(), callback);
            }
        });

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.settings_item_boolean;
    }
  }
