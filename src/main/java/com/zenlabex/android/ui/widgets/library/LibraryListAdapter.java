/*
 * Adapts browse results into list rows, choosing a row view class for each entry from the
 * ItemViewType enum. getItemViewType and getView both call resolveViewType. It turns an entry's
 * UPnP class, render flags, title, icon and setting-property kind into a type, and caches the
 * answer in a static map shared by all adapters. getView then reuses or reflectively builds a view
 * of that class, and bindView fills it. onResponse sets the index offset passed to top-10 rows
 * from the first browse response. onRefresh recycles every view handed out since the last refresh.
 */
package com.zenlabex.android.ui.widgets.library;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.SkinIconMap;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.service.property.QueryFactory;
import com.zenlabex.android.ui.widgets.NowPlayingHeader;
import com.zenlabex.android.ui.widgets.ProgressiveBrowseAdapter;
import com.zenlabex.android.ui.widgets.UpNextHeader;
import com.zenlabex.android.ui.widgets.settings.ItemEditKeyboardListener;
import com.zenlabex.android.ui.widgets.settings.ItemEditKeyboardListenerHolder;
import com.zenlabex.android.ui.widgets.settings.SettingsEnumTitleIconGrid;
import com.zenlabex.android.ui.widgets.settings.SettingsItemBoolean;
import com.zenlabex.android.ui.widgets.settings.SettingsItemByte;
import com.zenlabex.android.ui.widgets.settings.SettingsItemByteEdit;
import com.zenlabex.android.ui.widgets.settings.SettingsItemByteEnum;
import com.zenlabex.android.ui.widgets.settings.SettingsItemDouble;
import com.zenlabex.android.ui.widgets.settings.SettingsItemDoubleEdit;
import com.zenlabex.android.ui.widgets.settings.SettingsItemDoubleEnum;
import com.zenlabex.android.ui.widgets.settings.SettingsItemInteger;
import com.zenlabex.android.ui.widgets.settings.SettingsItemIntegerEdit;
import com.zenlabex.android.ui.widgets.settings.SettingsItemIntegerEnum;
import com.zenlabex.android.ui.widgets.settings.SettingsItemLong;
import com.zenlabex.android.ui.widgets.settings.SettingsItemLongEdit;
import com.zenlabex.android.ui.widgets.settings.SettingsItemLongEnum;
import com.zenlabex.android.ui.widgets.settings.SettingsItemShort;
import com.zenlabex.android.ui.widgets.settings.SettingsItemShortEdit;
import com.zenlabex.android.ui.widgets.settings.SettingsItemShortEnum;
import com.zenlabex.android.ui.widgets.settings.SettingsItemSliderByte;
import com.zenlabex.android.ui.widgets.settings.SettingsItemSliderDouble;
import com.zenlabex.android.ui.widgets.settings.SettingsItemSliderInteger;
import com.zenlabex.android.ui.widgets.settings.SettingsItemSliderLong;
import com.zenlabex.android.ui.widgets.settings.SettingsItemSliderShort;
import com.zenlabex.android.ui.widgets.settings.SettingsItemString;
import com.zenlabex.android.ui.widgets.settings.SettingsItemStringEdit;
import com.zenlabex.android.ui.widgets.settings.SettingsItemStringEnum;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.DidlTypes;
import com.zenlabex.android.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;

public abstract class LibraryListAdapter extends ProgressiveBrowseAdapter {
    public static final String TAG = LogUtils.tagFor(LibraryListAdapter.class);

    /**
     * Each constant's ordinal is the Android view type returned by getItemViewType, so
     * getViewTypeCount and the cached types depend on the constant order and count. The class
     * given to each constant is the view built for its rows.
     */
    public enum ItemViewType {

        UNKNOWN(LibraryItemCommon.class, true, false),
        CONTAINER(LibraryItemCommon.class),
        CONTAINER_ALBUM(LibraryItemCommon.class),
        ITEM(LibraryItemCommon.class),
        ITEM_SONG(LibraryItemCommon.class),
        ITEM_FOOTER(LibraryItemFooter.class, true, false),
        ITEM_HEADER(LibraryItemHeader.class, true, false),
        ITEM_SPACER(LibraryItemSpacer.class, true, false),
        ITEM_IMAGE(LibraryItemImage.class),
        ITEM_ACTION(LibraryItemAction.class),
        ITEM_INFO(LibraryItemInfoView.class, true, false),
        ITEM_CENTERED(LibraryItemCentered.class),
        ITEM_STRING(SettingsItemString.class),
        ITEM_BOOL(SettingsItemBoolean.class, true, false),
        ITEM_BYTE(SettingsItemByte.class),
        ITEM_SHORT(SettingsItemShort.class),
        ITEM_INTEGER(SettingsItemInteger.class),
        ITEM_LONG(SettingsItemLong.class),
        ITEM_DOUBLE(SettingsItemDouble.class),
        ITEM_TIMEOUT(LibraryItemTimeout.class),
        ITEM_ENUM_STRING(SettingsItemStringEnum.class),
        ITEM_ENUM_BYTE(SettingsItemByteEnum.class),
        ITEM_ENUM_SHORT(SettingsItemShortEnum.class),
        ITEM_ENUM_INT(SettingsItemIntegerEnum.class),
        ITEM_ENUM_LONG(SettingsItemLongEnum.class),
        ITEM_ENUM_DOUBLE(SettingsItemDoubleEnum.class),
        ITEM_ENUM_TITLE_ICON_GRID(SettingsEnumTitleIconGrid.class, true, false),
        ITEM_SLIDER_BYTE(SettingsItemSliderByte.class, true, false),
        ITEM_SLIDER_SHORT(SettingsItemSliderShort.class, true, false),
        ITEM_SLIDER_INTEGER(SettingsItemSliderInteger.class, true, false),
        ITEM_SLIDER_LONG(SettingsItemSliderLong.class, true, false),
        ITEM_SLIDER_DOUBLE(SettingsItemSliderDouble.class, true, false),
        ITEM_STRING_EDIT(SettingsItemStringEdit.class, false, true),
        ITEM_BYTE_EDIT(SettingsItemByteEdit.class, false, true),
        ITEM_SHORT_EDIT(SettingsItemShortEdit.class, false, true),
        ITEM_INTEGER_EDIT(SettingsItemIntegerEdit.class, false, true),
        ITEM_LONG_EDIT(SettingsItemLongEdit.class, false, true),
        ITEM_DOUBLE_EDIT(SettingsItemDoubleEdit.class, false, true),
        ITEM_TOP10(Top10ItemView.class),
        ITEM_ACTION_TOP10(Top10ActionView.class),

        HEADER_NOW_PLAYING(NowPlayingHeader.class),
        HEADER_UP_NEXT(UpNextHeader.class);

        private final Class<?> viewClass;
        private final boolean readOnly;
        private final boolean editable;

        /**
         * Rows declared with only a view class are neither read-only nor editable.
         */
        private ItemViewType(final Class<?> viewClass) {
            this(viewClass, false, false);
        }

        private ItemViewType(final Class<?> viewClass, final boolean readOnly, final boolean editable) {
            this.viewClass = viewClass;
            this.readOnly = readOnly;
            this.editable = editable;
        }

        /**
         * Returns null for an ordinal at or past the number of constants; getView then falls back
         * to LibraryItemCommon.
         */
        public static ItemViewType fromOrdinal(final int ordinal) {
            return ordinal >= values().length ? null : values()[ordinal];
        }

        public final Class<?> getViewClass() {
            return viewClass;
        }

        public final boolean isReadOnly() {
            return readOnly;
        }

        public final boolean isEditable() {
            return editable;
        }
    }

    /**
     * Placeholder shared by all adapters; getView binds it as an UNKNOWN row whenever getItem
     * returns null.
     */
    private static QueryResponseEntry emptyEntry;

    /**
     * Static, so a type resolved by one adapter is reused by every other. Keys come from
     * computeTypeKey. Setting-property types are never stored, because they also depend on
     * property metadata and edit mode, which the key leaves out.
     */
    private static HashMap<Integer, ItemViewType> viewTypeCache = new HashMap<>();

    /**
     * Handed to every row implementing ItemEditKeyboardListenerHolder during bindView; null until
     * setItemEditKeyboardListener is called.
     */
    private ItemEditKeyboardListener keyboardListener;

    /**
     * Copied into each LibraryItemCommon row when it is bound, so a change reaches rows only as
     * they are next bound.
     */
    private boolean permitDownload = true;
    /**
     * Position of the first entry carrying a resource in the first browse response; passed to
     * top-10 rows.
     */
    private int indexOffset = 0;
    /**
     * Cleared by the first BrowseResponse and never set back in this class, so only that response
     * computes indexOffset.
     */
    private boolean firstBind = true;

    /**
     * Views returned by getView since the last onRefresh; as a set, a reused view is held only
     * once.
     */
    private final HashSet<View> activeViews = new HashSet<>();

    /**
     * Chooses between the edit and display variants of plain setting rows in resolveViewType;
     * those results are not cached, so a mode switch takes effect at the next resolution.
     */
    protected abstract boolean isEditMode();

    // Hash of all inputs that decide the view type of an entry
    private int computeTypeKey(String upnpClass, boolean renderAsButton, boolean renderAsContainer, boolean hasTitle, boolean icon, boolean supportedEntry, boolean hasDidlId, boolean centered, boolean contextContainer) {
        // Each input is folded in order as 31 times the running value plus the input, with
        // booleans as 1 or 0, so the same flags in different positions give different keys.
        // upnpClass must be non-null, since its hashCode is called.
        int result = 17;
        
        result = 31 * result + upnpClass.hashCode();
        result = 31 * result + (renderAsButton ? 1 : 0);
        result = 31 * result + (renderAsContainer ? 1 : 0);
        result = 31 * result + (hasTitle ? 1 : 0);
        result = 31 * result + (icon ? 1 : 0);
        result = 31 * result + (supportedEntry ? 1 : 0);
        result = 31 * result + (hasDidlId ? 1 : 0);
        result = 31 * result + (centered ? 1 : 0);
        result = 31 * result + (contextContainer ? 1 : 0);
        return result;
    }

    /**
     * Reuses convertView when it is already an instance of the wanted class; otherwise it
     * constructs one through the class's constructor taking a Context. Every view class listed in
     * ItemViewType therefore needs such a constructor.
     */
    private View obtainView(int position, View convertView, Class<?> viewClass) {

        View v = null;

        // A null convertView never passes isInstance, so it always leads to construction.
        if (!viewClass.isInstance(convertView)) {

            if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                String message = "Creating new view for " + viewClass + ", convertView=" + convertView;
            }

            try {
                v = (View) viewClass.getDeclaredConstructor(Context.class).newInstance(getContext());

            } catch (IllegalArgumentException | SecurityException | InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            }

        } else {
            v = (View) viewClass.cast(convertView);
        }

        return v;
    }

    private int resolveViewType(int position, QueryResponseEntry item) {
        ItemViewType type = ItemViewType.UNKNOWN;

        // A null item yields UNKNOWN without touching the cache.
        if(null != item) {

            final String itemUpnpClass = item.getUpnpClass();

            boolean renderAsButton = item.isRenderAsButton();
            boolean renderAsContainer = item.isRenderAsContainer();

            // True when the icon URI is the top-10 add icon; it only changes the result for action
            // rows under a context container.
            boolean icon = SkinIconMap.isTop10Add(item.getIconUri());

            // The title test depends on the build: Lyriq builds only check for a non-empty value,
            // others ask DidlTypes.
            boolean hasTitle = NuvoApplication.getInstance().isLyriqBuild() ? !TextUtils.isEmpty(item.getValue()) : DidlTypes.isItemWithTitle(item);

            boolean supportEntry = DidlTypes.isSupportedEntry(item);
            boolean hasDidlId = DidlTypes.hasDidlId(item);

            // Gravity is read with default 0 and compared to 1. It only selects ITEM_CENTERED, for
            // untitled non-container items without a DIDL id.
            boolean centered = DIDLUtils.getGravity(item, 0) == 1;

            // Taken from the adapter's current entry, not the item, so the same item can resolve
            // differently in different adapters; it is part of the key for that reason.
            boolean contextContainer = DidlTypes.isContextContainer(getCurrentEntry().getUpnpClass());

            int key = computeTypeKey(itemUpnpClass, renderAsButton, renderAsContainer, hasTitle, icon, supportEntry, hasDidlId, centered, contextContainer);
            ItemViewType content = viewTypeCache.get(key);

            // Cached types already include the context-container remap below, because
            // contextContainer is part of the key.
            if (null != content) {
                return content.ordinal();
            }

            // Types resolved from setting properties are not cached
            boolean cacheable = true;

            // The first matching check wins. A music album is tested before the action check, so
            // an album flagged renderAsButton still becomes CONTAINER_ALBUM.
            if ("object.container.album.musicAlbum".equals(itemUpnpClass)) {
                type = ItemViewType.CONTAINER_ALBUM;
            } else if (DidlTypes.isActionItem(itemUpnpClass) || DidlTypes.isAlertContainer(itemUpnpClass) || DidlTypes.isWwwItem(itemUpnpClass) || renderAsButton) {
                if (renderAsContainer) {
                    type = ItemViewType.CONTAINER;
                } else {
                    type = ItemViewType.ITEM_ACTION;
                }
            } else if ((DidlTypes.isAudioItem(itemUpnpClass) || DidlTypes.isAudioBroadcast(itemUpnpClass))) {
                type = ItemViewType.ITEM_SONG;
            } else if (DidlTypes.isFooterItem(itemUpnpClass)) {
                type = ItemViewType.ITEM_FOOTER;
            } else if (DidlTypes.isHeaderItem(itemUpnpClass)) {
                type = ItemViewType.ITEM_HEADER;
            } else if (DidlTypes.isSpacerItem(itemUpnpClass)) {
                type = ItemViewType.ITEM_SPACER;
            } else {
                // Only titled entries reach the setting-property mapping, and none of its results
                // are cached.
                if (hasTitle) {
                    cacheable = false;

                    // Boolean is tested before readable, readable before editable, and editable
                    // before enum. An editable property matching none of the numeric kinds leaves
                    // the type UNKNOWN.
                    if (QueryFactory.isBool(item)) {
                        type = ItemViewType.ITEM_BOOL;
                    } else if (QueryFactory.isReadable(item)) {
                        type = ItemViewType.ITEM_TIMEOUT;
                    } else if (QueryFactory.isEditable(item)) {
                        if (QueryFactory.isInt16(item)) {
                            type = ItemViewType.ITEM_SLIDER_SHORT;
                        } else if (QueryFactory.isInt32(item)) {
                            type = ItemViewType.ITEM_SLIDER_INTEGER;
                        } else if (QueryFactory.isInt64(item)) {
                            type = ItemViewType.ITEM_SLIDER_LONG;
                        } else if (QueryFactory.isDouble(item)) {
                            type = ItemViewType.ITEM_SLIDER_DOUBLE;
                        } else if (QueryFactory.isByte(item)) {
                            type = ItemViewType.ITEM_SLIDER_BYTE;
                        }
                    } else if (QueryFactory.isEnum(item)) {
                        // The enum layout is checked before the value kind. An enum matching none
                        // of the kind tests falls back to ITEM_ENUM_STRING.
                        if (QueryFactory.create(item).getEnumType() == Property.Type.iconTitleGrid) {
                            type = ItemViewType.ITEM_ENUM_TITLE_ICON_GRID;
                        } else if (QueryFactory.isString(item)) {
                            type = ItemViewType.ITEM_ENUM_STRING;
                        } else if (QueryFactory.isInt32(item)) {
                            type = ItemViewType.ITEM_ENUM_INT;
                        } else if (QueryFactory.isDouble(item)) {
                            type = ItemViewType.ITEM_ENUM_DOUBLE;
                        } else if (QueryFactory.isInt16(item)) {
                            type = ItemViewType.ITEM_ENUM_SHORT;
                        } else if (QueryFactory.isInt64(item)) {
                            type = ItemViewType.ITEM_ENUM_LONG;
                        } else if (QueryFactory.isByte(item)) {
                            type = ItemViewType.ITEM_ENUM_BYTE;
                        } else {
                            type = ItemViewType.ITEM_ENUM_STRING;
                        }
                    } else if (isEditMode()) {
                        if (QueryFactory.isString(item)) {
                            type = ItemViewType.ITEM_STRING_EDIT;
                        } else if (QueryFactory.isDouble(item)) {
                            type = ItemViewType.ITEM_DOUBLE_EDIT;
                        } else if (QueryFactory.isInt16(item)) {
                            type = ItemViewType.ITEM_SHORT_EDIT;
                        } else if (QueryFactory.isInt32(item)) {
                            type = ItemViewType.ITEM_INTEGER_EDIT;
                        } else if (QueryFactory.isInt64(item)) {
                            type = ItemViewType.ITEM_LONG_EDIT;
                        } else if (QueryFactory.isByte(item)) {
                            type = ItemViewType.ITEM_BYTE_EDIT;
                        }
                    } else {
                        if (QueryFactory.isString(item)) {
                            type = ItemViewType.ITEM_STRING;
                        } else if (QueryFactory.isDouble(item)) {
                            type = ItemViewType.ITEM_DOUBLE;
                        } else if (QueryFactory.isInt16(item)) {
                            type = ItemViewType.ITEM_SHORT;
                        } else if (QueryFactory.isInt32(item)) {
                            type = ItemViewType.ITEM_INTEGER;
                        } else if (QueryFactory.isInt64(item)) {
                            type = ItemViewType.ITEM_LONG;
                        } else if (QueryFactory.isByte(item)) {
                            type = ItemViewType.ITEM_BYTE;
                        }
                    }
                } else if ("empty".equals(itemUpnpClass)) {
                    type = ItemViewType.UNKNOWN;
                } else if (supportEntry) {
                    type = ItemViewType.ITEM_IMAGE;
                } else if (!DidlTypes.isContainer(itemUpnpClass)) {
                    if (hasDidlId) {
                        type = ItemViewType.ITEM_INFO;
                    } else if (centered) {
                        type = ItemViewType.ITEM_CENTERED;
                    } else {
                        type = ItemViewType.ITEM;
                    }
                } else{
                    type = ItemViewType.CONTAINER;
                }
            }

            // Under a context container, songs, containers and albums become top-10 rows. Action
            // rows become ITEM_ACTION_TOP10 only with the top-10 add icon. For example, a
            // non-album entry flagged renderAsButton but not renderAsContainer, with that icon,
            // resolves to ITEM_ACTION and then here to ITEM_ACTION_TOP10.
            if (contextContainer) {
                switch(type) {
                    case ITEM_SONG:
                    case CONTAINER:
                    case CONTAINER_ALBUM:
                        type = ItemViewType.ITEM_TOP10;
                        break;
                    case ITEM_ACTION:
                        if (icon) {
                            type = ItemViewType.ITEM_ACTION_TOP10;
                        } else {
                            type = ItemViewType.ITEM_TOP10;
                        }
                        break;
                    default:{}
                }
            }

            // Only non-property results are stored, and the key covers every input they depend on.
            if (cacheable) {
                viewTypeCache.put(key, type);
            }
        }

        return type.ordinal();
    }

    public LibraryListAdapter(final Context context, final BrowseContext browseContext, final QueryResponseEntry currentEntry,
                              final ServiceClient.ResponseCallback callback) {
        super(context, browseContext, currentEntry, callback);

        // Builds the shared placeholder on first construction, before getView can need it.
        ensureEmptyEntry();
    }

    
    private void ensureEmptyEntry() {
        if (null == emptyEntry) {
            emptyEntry = new QueryResponseEntry("", "", "empty");
        }
    }

    /**
     * Binds a View with the QueryResponseEntry
     *
     * @param convertView The view to bind
     * @param item The entry associated with the view
     * @param position The position of the item in the listview
     */
    public void bindView(final View convertView, final QueryResponseEntry item, final int position) {
        // LibraryItemCommon rows get the download permission before binding. Other rows bind only
        // through LibraryItemBinder, so a view that is neither is left unbound.
        if (convertView instanceof LibraryItemCommon) {
            LibraryItemCommon commonItem = (LibraryItemCommon) convertView;
            commonItem.setPermitDownload(permitDownload);
            commonItem.bind(getBrowseContext(), item, position);
        } else {
            if (convertView instanceof LibraryItemBinder) {
                LibraryItemBinder binder = (LibraryItemBinder) convertView;
                binder.bind(getBrowseContext(), item, position);
            }
        }

        // Top-10 rows receive the offset after their bind call.
        if (convertView instanceof Top10ItemView) {
            ((Top10ItemView) convertView).setIndexOffset(indexOffset);
        }

        if (convertView instanceof Top10ActionView) {
            ((Top10ActionView) convertView).setIndexOffset(indexOffset);
        }

        // Passes the current listener, possibly null, on every bind.
        if (convertView instanceof ItemEditKeyboardListenerHolder) {
            ((ItemEditKeyboardListenerHolder) convertView).setOnItemEditKeyboardListener(keyboardListener);
        }
    }

    @Override
    public void onResponse(final Response response) {
        // Runs after the superclass handling; getItem is then read for the first getNumberReturned
        // positions.
        super.onResponse(response);

        if (response instanceof BrowseResponse) {
            if (firstBind) {
                firstBind = false;
                indexOffset = 0;

                // For example, if the first response returns 5 entries and only positions 3 and 4
                // have resources, indexOffset becomes 3; if none has one, it stays 0.
                final int count = (int) ((BrowseResponse) response).getNumberReturned();
                for (int position = 0; position < count; position++) {
                    final QueryResponseEntry item = getItem(position);
                    if (null != item && item.hasResource()) {
                        indexOffset = position;
                        break;
                    }
                }
            }
        } else {
            // Any other response type resets the offset to 0. Because firstBind stays false, later
            // browse responses do not set it again.
            indexOffset = 0;
        }

    }

    public void setItemEditKeyboardListener(ItemEditKeyboardListener listener) {
        keyboardListener = listener;
    }

    public void setPermitDownload(boolean value) {
        permitDownload  = value;
    }

    @Override
    public void onRefresh() {
        // After the superclass refresh, every tracked row implementing LibraryItemBinder is
        // recycled. The set is then emptied, so tracking restarts with the next getView calls.
        super.onRefresh();

        for (View v : activeViews) {
            if (v instanceof LibraryItemBinder) {
                ((LibraryItemBinder) v).recycle();
            }
        }
        activeViews.clear();
    }

    @Override
    public int getItemViewType(int position) {
        // The result always lies between 0 and getViewTypeCount() minus 1, because it is an
        // ItemViewType ordinal; a null item gives UNKNOWN.
        QueryResponseEntry item = getItem(position);

        return resolveViewType(position, item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;

        QueryResponseEntry item = getItem(position);

        // A view whose tag equals the item is reused as is, skipping type resolution. A null item
        // always takes the build path, using the placeholder.
        if (convertView == null || item == null || !item.equals(convertView.getTag())) {
            ItemViewType type;

            if (null != item) {
                type = ItemViewType.fromOrdinal(resolveViewType(position, item));
            } else {
                item = emptyEntry;
                type = ItemViewType.UNKNOWN;
            }

            // obtainView may still return convertView when its class matches even though the tag
            // differed; the tag is then set to the new item.
            result = obtainView(position, convertView, null != type ? type.getViewClass() : LibraryItemCommon.class);
            result.setTag(item);
        } else {
            result = convertView;
        }

        // Tracked for onRefresh before binding. Every path binds, including views reused by tag.
        activeViews.add(result);
        bindView(result, item, position);

        return result;
    }

    @Override
    public int getViewTypeCount() {
        // One Android view type per enum constant, matching the ordinals returned by
        // getItemViewType.
        return ItemViewType.values().length;
    }
}
