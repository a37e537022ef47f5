/*
 * A zone tile whose icon depends on a display Mode: Grid, Node and Drag each read a different icon
 * resource from the Zone, and Node also stops the tile from copying its parent's drawable state.
 * createOrReuseView picks SoundbarView for zones where isP500 or isP400 is true and ZoneView
 * otherwise. It reuses the convert view only when its class is exactly that class, and otherwise
 * builds one reflectively through a (Context, Mode) constructor. setZone stores the zone both in a
 * field and as the tag, and updateView then redraws the enabled state, alpha, label, icon and info
 * badge from the tag.
 */
package com.zenlabex.android.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.utils.AutoFitTextView;
import com.zenlabex.android.utils.ImageUtils;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.Zone;

import java.lang.reflect.InvocationTargetException;

import us.bridanix.android.R;

public class ZoneView extends LinearLayout {
  public static final String TAG = LogUtils.tagFor(ZoneView.class);

  public static enum Mode {
    Grid {
      @Override
      public int getValue(final Zone zone) {
        return zone.resolveIconRes(true);
      }
    },
    Node {
      @Override
      public int getValue(final Zone zone) {
        return zone.getLargeIconRes();
      }

      @Override
      public void configure(final ZoneView zoneView) {
        zoneView.setDuplicateParentStateEnabled(false);
      }
    },
    Drag {
      @Override
      public int getValue(final Zone zone) {
        return zone.getIconRes();
      }
    };

    public abstract int getValue(final Zone tag);

    /**
     * The default does nothing, and only Node overrides it; initViews calls it once, after
     * inflation.
     */
    public void configure(final ZoneView zoneView) {
    }
  }

  private final Mode mode;
  private View frameLayout;
  private ImageView infoIcon;
  private Zone zone;

  protected ZoneView(Context context, final Mode mode) {
    super(context);
    this.mode = mode;
    initViews();
  }

  private static ZoneView reuseOrCreate(final String scope, final Context context, final View view, final Class<? extends ZoneView> clazz, final Mode mode) {
    // The match is on the exact class, not instanceof, so a view of one tile class is never reused
    // for a different class.
    if (view != null && view.getClass() == clazz) {
      return (ZoneView) view;
    }

    ZoneView zoneView = null;

    try {
      // Any class passed here must declare a (Context, Mode) constructor; any reflective failure
      // leaves the result null.
      Class<?>[] params = {Context.class, Mode.class};
      zoneView = clazz.getDeclaredConstructor(params).newInstance(context, mode);
    } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
      // the view could not be created; null is returned
    }

    return zoneView;
  }

  public static ZoneView createOrReuseView(final String scope, final Context context, final Zone zone, final View convertView, final Mode mode) {
    // A null zone gets a plain ZoneView that is disabled, with an empty label and icon value 0.
    final Class<? extends ZoneView> layoutClass = zone != null && (zone.isP500() || zone.isP400()) ? SoundbarView.class : ZoneView.class;
    final ZoneView zoneView = reuseOrCreate(scope, context, convertView, layoutClass, mode);

    zoneView.setZone(zone);

    return zoneView;
  }

  public GridView getGridView() {
    return firstParentOfClass(GridView.class);
  }

  /**
   * Walks up the parent chain and returns the first ancestor that is an instance of the class, or
   * null when there is none.
   */
  protected <ViewType> ViewType firstParentOfClass(final Class<ViewType> clazz) {
    ViewParent parent = getParent();

    while (parent != null && !clazz.isInstance(parent)) {
      parent = parent.getParent();
    }

    return (ViewType) parent;
  }

  public void setZone(final Zone zone) {
    setTag(zone);
    this.zone = zone;
    updateView();
  }

  protected int getModeValue(final Zone zone) {
    // A null zone maps to 0, which is passed to ImageUtils.setImageOrClear in place of a resource
    // id.
    return zone != null ? getMode().getValue(zone) : 0;
  }

  public NodeView getNodeView() {
    return firstParentOfClass(NodeView.class);
  }

  protected String getZoneLabel(final Zone zone) {
    return zone != null ? zone.getTitle() : "";
  }

  public void updateView() {
    final Zone zone = (Zone) getTag();
    final NuvoServiceClient serviceHub = NuvoApplication.getInstance().getServiceHub();
    // Missing or unusable zones are disabled, along with the frame, and their bubble is faded to
    // 20 percent opacity.
    final Boolean viewable = zone != null && zone.isUsable();

    setEnabled(viewable);
    getFrameLayout().setEnabled(viewable);

    ((LinearLayout) findViewById(R.id.zone_layout_bubble)).setAlpha(viewable ? 1.0f : 0.2f);

    final TextView textView = (TextView) findViewById(R.id.zone_label);

    if (textView instanceof AutoFitTextView) {
      ((AutoFitTextView) textView).setMinTextSize(9);
      ((AutoFitTextView) textView).setMaxTextSize(12);
    }

    textView.setText(getZoneLabel(zone));

    final ImageView icon = (ImageView) findViewById(R.id.zone_icon);
    ImageUtils.setImageOrClear(icon, getModeValue(zone));

    // The download badge shows only for an inactive zone that has a pending update; otherwise it
    // is GONE and takes no space.
    Boolean showInfo = zone != null && !zone.isActive() && zone.hasPendingUpdate();
    infoIcon.setVisibility(showInfo ? VISIBLE : GONE);

    if (NuvoApplication.getInstance().isDebugEnabled() && zone != null) {
      int armyColor = serviceHub.getZoneManager().isKnownZone(zone) ? Color.GREEN : 0;

      if (!zone.isSelectable() && serviceHub.getGroupManager().findNodeForZone(zone) == null) {
        armyColor = Color.rgb(Color.red(armyColor) | 255, Color.green(armyColor), Color.blue(armyColor));
      }

      final Zone.GroupInfo masterGroup = zone.getMasterGroup();

      if (masterGroup != null && masterGroup.hasId()) {
        armyColor |= 0xffcccccc;
      }

      if (!zone.isActive() && armyColor != 0) {
        armyColor = Color.rgb(Color.red(armyColor) / 2, Color.green(armyColor) / 2, Color.blue(armyColor) / 2);
      }
    }
  }

  protected void initViews() {
    final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflates getLayoutResource() into this view, so a subclass can supply its own layout. That
    // layout must hold zone_info_icon, and its first child becomes the frame whose enabled state
    // follows the zone.
    inflater.inflate(getLayoutResource(), this, true);

    infoIcon = (ImageView) findViewById(R.id.zone_info_icon);
    infoIcon.setImageResource(R.drawable.zone_download);

    frameLayout = getChildAt(0);
    getMode().configure(this);
  }

  protected View getFrameLayout() {
    return frameLayout;
  }

  protected int getLayoutResource() {
    return R.layout.zone;
  }

  public Mode getMode() {
    return mode;
  }

  public Zone getZone() {
    return zone;
  }

  @Override
  public String toString() {
    return String.format("%s: zone=%s", getClass().getSimpleName(), getZone());
  }
}
