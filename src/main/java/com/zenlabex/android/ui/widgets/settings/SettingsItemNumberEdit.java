/*
 * Editable numeric settings row: bind fills an edit field from the entry and configures it from a
 * property the subclass parses from that entry, while saveValue either stores typed text back into
 * the entry or sends it to the current zone as an update request. Subclasses fix the number type T
 * through createQueryValue and createFromEntry. Server errors and failed requests surface as error
 * dialogs on the row's context, not as return values.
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
import com.zenlabex.android.service.property.NumberProperty;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.service.property.QueryFactory;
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

public abstract class SettingsItemNumberEdit<T extends Number> extends SettingsItemGenericEdit<Number> {
    private static final String TAG = LogUtils.tagFor(SettingsItemNumberEdit.class);

    public SettingsItemNumberEdit(Context context) {
        super(context);
    }

    /**
     * Wraps a value of the subclass's number type; toQueryValue relies on it.
     */
    protected abstract NumberProperty<T> createQueryValue(T value);

    /**
     * With commit false the text is only written into the entry's stored value; with commit true
     * it is parsed through QueryFactory and sent, and the local entry is not changed here.
     */
    protected void saveValue(QueryResponseEntry entry, String value, boolean commit) {
        NuvoServiceClient serviceClient = NuvoApplication.getInstance().getServiceHub();
        Zone zone = ZoneUtils.getZoneFromContext(getContext());
        // Nothing is saved, not even locally, when the zone is not complete; a long toast reports
        // the zone as offline.
        if (!Zone.isComplete(zone)) {
            ToastUtils.showToast(getContext(), R.string.zone_offline_error, Toast.LENGTH_LONG);
            return;
        }
        String entryId = entry.getObjectId();
        String systemId = zone.getConfig().zoneId;
        // An ErrorEvent reply and a request failure both end in an error dialog; any other reply
        // is ignored.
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
                AlertDialogUtils.showAlertDialog(getContext(), NuvoAlertDialogBuilder.DialogKind.ERROR, R.string.error_response_modification);
            }
        };
        if (commit) {
            // Empty text and non-numeric entries send nothing, so clearing the field and
            // committing leaves the setting unchanged.
            if (!TextUtils.isEmpty(value) && QueryFactory.isNumeric(entry)) {
                Property queryValue = QueryFactory.createFromString(entry, value);
                // The request carries the new value plus a second property built from empty text
                // as its last argument; if either cannot be built, the update is skipped.
                Property emptyQueryValue = QueryFactory.createFromString(entry, "");
                if (queryValue != null && emptyQueryValue != null) {
                    Request request = serviceClient.getRequestFactory().updateObjectRequest(systemId, entryId, queryValue, emptyQueryValue);
                    serviceClient.addCallback(request, callback);
                    serviceClient.sendRequest(request);
                }
            }
        } else {
            entry.setValue(SettingsItemGenericEdit.withJsonValue(entry.getValue(), value));
        }
    }

    @Override
    public void bind(BrowseContext source, QueryResponseEntry entry, int position) {
        super.bind(source, entry, position);
        editText.setEnabled(!entry.isDisabled() && !DIDLUtils.isRestricted(entry));
        Number value = getValueFromEntry(entry);
        editText = (ClearableEditText) findViewById(R.id.settings_item_value);
        // A focused field is left untouched, so rebinding while the user types does not overwrite
        // their text.
        if (!editText.hasFocus()) {
            editText.setText(value.toString());
            try {
                Property<Number> queryValue = createFromEntry(entry);
                if (queryValue != null) {
                    // A password property gets masked plain text without suggestions; otherwise
                    // the field takes digits only and masking is removed, so a row bound again for
                    // another entry loses an earlier mask.
                    if (queryValue.isPassword()) {
                        editText.setTransformationMethod(new PasswordTransformationMethod());
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    } else {
                        editText.setTransformationMethod(null);
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                    String placeholder = queryValue.getPlaceholder();
                    // An empty placeholder leaves any existing hint in place.
                    if (!TextUtils.isEmpty(placeholder)) {
                        editText.setHint(placeholder);
                    }
                }
            } catch (Property.ValueException e) {
                // A property that cannot be parsed is only logged; the field keeps the text
                // already set above.
                String errMessage = "Can't create QueryValue from " + entry.getDidlXml();
                Log.e(TAG, errMessage, e);
            }
        }
    }

    protected Property<Number> toQueryValue(Number value) {
        // Unchecked cast: value must already be a T, or the subclass's createQueryValue throws
        // ClassCastException.
        return createQueryValue((T) value);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.settings_item_edit_value;
    }
}
