/*
 * Empty marker interface with no methods; SettingsEditFragment implements it.
 */
package com.zenlabex.android.ui.widgets.settings;

public interface EditableSettings {

}
