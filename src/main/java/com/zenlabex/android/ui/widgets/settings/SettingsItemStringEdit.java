/*
 * Settings row whose string value is edited inline in a ClearableEditText. bind enables or
 * disables the field from the entry's disabled and restricted flags. Unless the field has focus,
 * bind also refills the text and chooses password, multi-line or single-line mode, the max lines
 * and a placeholder from a StringProperty parsed from the entry. saveValue needs a complete zone.
 * It sends an update request only for JSON string entries, reports failures through a dialog or a
 * toast, and writes the new value back into the entry.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.widget.Toast;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.service.property.QueryFactory;
import com.zenlabex.android.service.property.StringProperty;
import com.zenlabex.android.ui.widgets.ClearableEditText;
import com.zenlabex.android.ui.widgets.NuvoAlertDialogBuilder;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.AlertDialogUtils;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.ToastUtils;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneUtils;

import us.bridanix.android.R;

/**
 * Settings item with an editable string value
 */
public class SettingsItemStringEdit extends SettingsItemGenericEdit<String> {

    private static final String TAG = LogUtils.tagFor(SettingsItemStringEdit.class);

    public SettingsItemStringEdit(Context context) {
        super(context);
    }

    @Override
    protected Property<String> createFromEntry(QueryResponseEntry queryResponseEntry) {
        return new StringProperty(queryResponseEntry);
    }

    @Override
    protected Property<String> toQueryValue(String newValue) {
        return new StringProperty(newValue);
    }

    @Override
    protected void saveValue(QueryResponseEntry entry, String newValue, boolean isJson) {
        NuvoServiceClient serviceClient = NuvoApplication.getInstance().getServiceHub();
        Zone zone = ZoneUtils.getZoneFromContext(getContext());
        // Without a complete zone, a toast is shown and the entry keeps its old value.
        if (!Zone.isComplete(zone)) {
            ToastUtils.showToast(getContext(), R.string.zone_offline_error, Toast.LENGTH_LONG);
            return;
        }
        String objectId = entry.getObjectId();
        String zoneId = zone.getConfig().zoneId;

        // Only ErrorEvent responses are acted on, shown as an error dialog carrying their message.
        // Other responses are ignored, and a failed request shows a toast instead.
        ServiceClient.ResponseCallback callback = new ServiceClient.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if (response instanceof ErrorEvent) {
                    ErrorEvent error = (ErrorEvent) response;
                    AlertDialogUtils.showAlertDialog(getContext(), NuvoAlertDialogBuilder.DialogKind.ERROR, error.getErrorMessage());
                }
            }

            @Override
            public void onError() {
                ToastUtils.showToast(getContext(), R.string.error_response_modification, Toast.LENGTH_LONG);
            }
        };
        // A request goes out only for JSON string entries. The old value is parsed from an empty
        // string, and if either parse gives null nothing is sent, although the entry is still
        // updated below.
        if (isJson && QueryFactory.isString(entry)) {
            Property jsonValue = QueryFactory.createFromString(entry, newValue);
            Property oldJsonValue = QueryFactory.createFromString(entry, "");
            if (jsonValue != null && oldJsonValue != null) {
                Request request = serviceClient.getRequestFactory().updateObjectRequest(zoneId, objectId, jsonValue,
                        oldJsonValue);
                serviceClient.addCallback(request, callback);
                serviceClient.sendRequest(request);
            }
        }
        // Update the original entry value
        entry.setValue(SettingsItemGenericEdit.withJsonValue(entry.getValue(), newValue));
    }

    @Override
    public void bind(BrowseContext context, QueryResponseEntry entry, int position) {
        super.bind(context, entry, position);
        // Disabled or restricted entries get a field that cannot be edited.
        if (entry.isDisabled() || DIDLUtils.isRestricted(entry)) {
            editText.setEnabled(false);
        } else {
            editText.setEnabled(true);
        }

        String value = getValueFromEntry(entry);
        editText = (ClearableEditText) findViewById(R.id.settings_item_value);
        // While the user is typing, a rebind leaves the text and input mode alone so the edit in
        // progress is not overwritten.
        if (!editText.hasFocus()) {
            editText.setText(value);
            Property<String> queryValue;
            try {
                queryValue = createFromEntry(entry);
                if (queryValue != null) {
                    int numLines = queryValue.getMultiline();
                    // Password entries are forced onto a single masked line whatever their
                    // multiline count.
                    if (queryValue.isPassword()) {
                        editText.setSingleLine(true);
                        editText.setTransformationMethod(new PasswordTransformationMethod());
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        );
                    } else {
                        editText.setTransformationMethod(null);
                        // More than one line gives wrapping multi-line input with no ellipsis.
                        // Otherwise the field is a single line truncated with an ellipsis at the
                        // end.
                        if (numLines > 1) {
                            editText.setSingleLine(false);
                            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            editText.setEllipsize(null);
                        } else {
                            editText.setSingleLine(true);
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            editText.setEllipsize(TextUtils.TruncateAt.END);
                        }
                    }
                    // This is applied in every mode, so a password entry also receives the
                    // property's multiline count as its max lines.
                    editText.setMaxLines(numLines);
                    String placeholder = queryValue.getPlaceholder();
                    if (!TextUtils.isEmpty(placeholder)) {
                        editText.setHint(placeholder);
                    }
                }
            } catch (Property.ValueException e) {
                // On a parse failure the DIDL XML is logged. The text set above stays, and the
                // input mode stays as left by the previous bind.
                String message = "Can't create QueryValue from " + entry.getDidlXml();
                Log.w(TAG, message, e);
            }
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.settings_item_edit_value;
    }
}
