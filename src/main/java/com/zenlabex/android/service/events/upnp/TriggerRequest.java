/*
 * Abstract marker over BundleEvent; adds no fields.
 */
package com.zenlabex.android.service.events.upnp;

public abstract class TriggerRequest extends BundleEvent
{
}
