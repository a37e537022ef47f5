/*
 * Base for settings rows edited as text in a ClearableEditText. Every text change calls
 * commitValue with loseFocus false, and losing focus calls it with true. The keyboard's Done
 * action goes to the registered ItemEditKeyboardListener. commitValue hands the tag's entry and
 * the current text to the subclass's saveValue. bind detaches the text watcher and re-attaches it
 * on a posted runnable, so text set before that runnable runs does not reach saveValue.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.ui.widgets.ClearableEditText;
import com.zenlabex.android.upnp.requests.content.BrowseContext;

import org.json.JSONException;
import org.json.JSONObject;

import us.bridanix.android.R;

public abstract class SettingsItemGenericEdit<T> extends SettingsItemGeneric<T> implements ItemEditKeyboardListenerHolder {

    /**
     * The Handler is tied to the looper of the thread that builds the view, and bind uses it to
     * defer re-adding the text watcher.
     */
    private Handler handler = new Handler();
    protected ClearableEditText editText;
    private ItemEditKeyboardListener keyboardListener;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            commitValue(false);
        }
    };

    public SettingsItemGenericEdit(final Context context) {
        super(context);
        editText = (ClearableEditText) findViewById( R.id.settings_item_value );
        editText.addTextChangedListener(textWatcher);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean gainFocus) {
                if (gainFocus) {
                    // On gaining focus the cursor moves to the end of the existing text.
                    editText.setSelection(editText.getText().length());
                } else {
                    commitValue(true);
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (keyboardListener != null) {
                        return keyboardListener.onEditorAction(v);
                    }
                }
                // Returning false for other actions, or when no listener is set, leaves the
                // default editor handling in place.
                return false;
            }
        });
    }

    /**
     * Takes a json object whose {@code type} field names a key and puts the passed in value under that key.
     * If the original json is not valid, returns it unchanged.
     *
     * @param json
     *            json string to put new value in
     * @param value
     *            value to insert
     * @return json with new value inserted or the original json if it could not be decoded.
     */
    public static String withJsonValue(final String json, final String value) {
        // For example, {"type":"name"} with value "abc" yields {"type":"name","name":"abc"}.
        // Unparsable input or a missing "type" key raises JSONException, and the original string
        // is returned.
        try {
            JSONObject ret = new JSONObject(json);
            ret.put(ret.getString("type"), value);
            return ret.toString();
        } catch (JSONException e) {
            return json;
        }

    }

    private void commitValue(final boolean loseFocus) {
        // Empty text is committed as an empty string.
        String value = editText != null && !TextUtils.isEmpty(editText.getText()) ? editText.getText().toString() : "";
        // The entry is read from the view's tag, so it is only meaningful once a tag holding a
        // QueryResponseEntry has been set.
        saveValue((QueryResponseEntry) getTag(), value, loseFocus);
    }

    protected abstract void saveValue(QueryResponseEntry entry, String value, boolean loseFocus);

    @Override
    public void bind(final BrowseContext browseContext, final QueryResponseEntry entry, final int pos) {
        // the text change listener will be added after setting the value
        editText.getWrappedEditText().removeTextChangedListener(textWatcher);
        
        super.bind(browseContext, entry, pos);

        handler.post(new Runnable() {
            @Override
            public void run() {
                //add back text change listener
                editText.getWrappedEditText().removeTextChangedListener(textWatcher);
                editText.addTextChangedListener(textWatcher);
            }
        });
    }

    public QueryResponseEntry getQueryResponseEntry() {
        return (QueryResponseEntry) getTag();
    }

    public String getValue() {
        return (editText != null) ? editText.getText().toString() : null;
    }

    @Override
    public void setOnItemEditKeyboardListener(ItemEditKeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;       
    }
}
