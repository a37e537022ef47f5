/*
 * Abstract marker over BundleEvent for position queries; adds no fields.
 */
package com.zenlabex.android.service.events.upnp;

public abstract class GetPositionRequest extends BundleEvent
{
}
