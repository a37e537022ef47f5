/*
 * Classifies UPnP DIDL entries by testing their class string against fixed prefixes or exact
 * values, and by checking entry fields through DIDLUtils and SkinIconMap. Prefix tests nest, so
 * one string can pass several: "object.item.audioItem.audioBroadcast" satisfies isAudioBroadcast,
 * isAudioItem and isItem. String checks return false for null or empty input.
 */
package com.zenlabex.android.utils;

import android.text.TextUtils;

import com.zenlabex.android.SkinIconMap;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.upnp.DIDLUtils;

/**
 * Utility functions for checking the DIDL type of entries.
 */
public class DidlTypes
{

	public static boolean isActionItem(String upnpClass)
	{
		// Prefix match, so subclasses with extra suffixes also count.
		return !TextUtils.isEmpty(upnpClass) && upnpClass.startsWith("object.item.x_nuvo_actionItem");
	}

	public static boolean isAlbumOrPlaylist(String upnpClass)
	{
		// True for music albums and playlist containers, including any class that extends either
		// prefix.
		return !TextUtils.isEmpty(upnpClass)
				&& (upnpClass.startsWith("object.container.album.musicAlbum") || upnpClass
						.startsWith("object.container.playlistContainer"));
	}

	public static boolean isAlertContainer(final String upnpClass)
	{
		return !TextUtils.isEmpty(upnpClass) && upnpClass.startsWith("object.container.x_nuvo_alertContainer");
	}

	public static boolean isAudioBroadcast(String upnpClass)
	{
		return !TextUtils.isEmpty(upnpClass)
				&& upnpClass.startsWith("object.item.audioItem.audioBroadcast");
	}

	public static boolean isAudioItem(String upnpClass)
	{
		return !TextUtils.isEmpty(upnpClass) && upnpClass.startsWith("object.item.audioItem");
	}

	public static boolean isBrowsableContainer(final QueryResponseEntry entry)
	{
		// Requires an item class with a non-empty value that DIDLUtils does not report as
		// restricted and that is not disabled; the entry must not be null because isItemWithTitle
		// dereferences it.
		return isItemWithTitle(entry) && !DIDLUtils.isRestricted(entry) && !entry.isDisabled();
	}

	public static boolean isContainer(String upnpClass)
	{
		return !TextUtils.isEmpty(upnpClass) && upnpClass.startsWith("object.container");
	}

	public static boolean isContextContainer(final String upnpClass)
	{
		return !TextUtils.isEmpty(upnpClass) && upnpClass.startsWith("object.container.x_nuvo_contextContainer");
	}

	public static boolean isFooterItem(String upnpClass)
	{
		// Exact match against two class strings; calling equals on the literal makes null input
		// return false.
		return ("object.item.x_nuvo_footerItem".equals(upnpClass) || "object.item.x_nuvo_groupItem.footer".equals(upnpClass));
	}

	public static boolean isFormContainer(final String upnpClass)
	{
		return ("object.container.x_nuvo_formContainer".equals(upnpClass));
	}

	public static boolean isHeaderItem(String upnpClass)
	{
		return ("object.item.x_nuvo_headerItem".equals(upnpClass) || "object.item.x_nuvo_groupItem.header".equals(upnpClass));
	}

	public static boolean isItem(String upnpClass)
	{
		// Plain prefix test, so any string starting with "object.item" counts, including every
		// x_nuvo item class.
		return !TextUtils.isEmpty(upnpClass) && upnpClass.startsWith("object.item");
	}

	public static boolean isItemWithTitle(final QueryResponseEntry entry)
	{
		return isItem(entry.getUpnpClass()) && !TextUtils.isEmpty(entry.getValue());
	}

	public static boolean isResolvable(final QueryResponseEntry entry)
	{
		final QueryResponseEntry contextElement = DIDLUtils.getContextElement(entry);
		// Resolvable means DIDLUtils finds a context element for the entry.
		return contextElement != null;
	}

	public static boolean isSpacerItem(String upnpClass)
	{
		return !TextUtils.isEmpty(upnpClass) && upnpClass.startsWith("object.item.x_nuvo_spacerItem");
	}

	public static boolean isSupportedEntry(final QueryResponseEntry entry)
	{
		// A null entry returns false before the icon URI is read.
		return (entry != null && SkinIconMap.isLogo(entry.getIconUri()));
	}

	public static boolean isTop10Container(final QueryResponseEntry entry)
	{
		// A null entry or an empty class both fall through to false.
		if (entry != null)
		{
			final String upnpClass = entry.getUpnpClass();
			if (!TextUtils.isEmpty(upnpClass))
			{
				return upnpClass.startsWith("object.container.x_nuvo_top10Container");
			}
		}
		return false;
	}

	public static boolean isWwwItem(String upnpClass)
	{
		return !TextUtils.isEmpty(upnpClass) && upnpClass.startsWith("object.item.x_nuvo_wwwItem");
	}

	public static boolean hasDidlId(final QueryResponseEntry entry)
	{
		return !TextUtils.isEmpty(DIDLUtils.getLongDescription(entry));
	}
	
	public static boolean isSpecialEntry(final QueryResponseEntry entry)
	{
		return DIDLUtils.isActive(entry);
	}

	public static boolean hasResourceUrl(final QueryResponseEntry entry)
	{
		// True when either description field is non-empty; a null entry returns false.
		return entry != null && (!TextUtils.isEmpty(entry.getDescription()) || !TextUtils.isEmpty(entry.getLongDescription()));
	}

	public static boolean isRisky( String riskyValue )
	{
		// Case-sensitive exact match; null gives false.
		return TextUtils.equals( "risky", riskyValue );
	}
	
	public static boolean isPreferred( String preferredValue )
	{
		return TextUtils.equals( "preferred", preferredValue );
	}
}
