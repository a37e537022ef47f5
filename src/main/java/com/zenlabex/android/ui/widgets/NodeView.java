/*
 * A dashboard tile for one zone group: it shows the group's zones in a grid, its now-playing text,
 * play-state icon and album art, and it serves as both a drag source and a drop target. A touch on
 * the dragger view schedules a short long-press; when that fires, the tile is copied into a bitmap
 * in a floating window that follows the finger, and moves and releases go through
 * dashboardDragSource. On attach, the tile registers a zone listener and two drop receivers, and
 * on detach it unregisters them. bindNode has to run before the tile is attached, because
 * attaching reads the node. Every instance shares the border drawable, the measured body height
 * and the drag Y offset, which are static.
 */
package com.zenlabex.android.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.MusicSelectionList;
import com.zenlabex.android.grouping.GroupManager;
import com.zenlabex.android.grouping.ZoneGroup;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.events.upnp.DidlMetadata;
import com.zenlabex.android.ui.widgets.dragndrop.DashboardDragAndDropIntent;
import com.zenlabex.android.ui.widgets.dragndrop.DragAndDropReceiver;
import com.zenlabex.android.ui.widgets.dragndrop.DragAndDropSource;
import com.zenlabex.android.ui.widgets.dragndrop.ZoneGridView;
import com.zenlabex.android.utils.ImageLoadTarget;
import com.zenlabex.android.utils.ImageUtils;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.ViewUtils;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneKeys;
import com.zenlabex.android.zones.ZoneManager;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

import us.bridanix.android.R;

public class NodeView extends LinearLayout implements View.OnTouchListener {
	
	//For Tag Logging
	private static final String logTag = LogUtils.tagFor(NodeView.class);
	/**
	 * Distance from the finger to the floating image's top-left corner. ACTION_DOWN sets it, and
	 * the window position subtracts it from raw screen coordinates.
	 */
	private Point touchOffset = new Point();
	/**
	 * Screen point of the last ACTION_DOWN. The long-press starts the drag here, not at wherever
	 * the finger is by then.
	 */
	private Point touchDownPoint = new Point();
	/**
	 * The tile that is hidden and disabled during a drag. stopDrag shows it again and clears this
	 * field.
	 */
	private NodeView dragSourceNode;
	/**
	 * Posted 100 ms after a down event and removed on up or cancel, so a quick tap never starts a
	 * drag.
	 */
	private Runnable longPressRunnable = new Runnable() {		
		@Override
		public void run() {
			startDrag(touchDownPoint.x, touchDownPoint.y);			
		}
	};
	/**
	 * Static, so it holds the value computed on the most recent ACTION_DOWN on any tile: a third
	 * of 80% of that tile's height. For example, a height of 300 gives 240 / 3 = 80.
	 */
	private static int dragOffsetY = 0;
	/**
	 * The long-press and the delayed node deletion run on the looper of the thread that
	 * constructed this view.
	 */
	private Handler handler = new Handler();
	/**
	 * Every constructor replaces this static drawable with a new white 3-pixel stroke, so all
	 * tiles end up sharing the last one built.
	 */
	private static ShapeDrawable borderDrawable;
	private ImageView draggerView;

	/**
	 * Wraps each drop in beginTransaction and endTransaction on the group manager. It then clears
	 * the shared dragging flag so that a later ACTION_DOWN can start a new drag.
	 */
	private DragAndDropSource<DashboardDragAndDropIntent> dashboardDragSource 
		= new DragAndDropSource<DashboardDragAndDropIntent>("dashboard.Drag_and_drop")
	{
		@Override
		public boolean dropIntent(Context context, Point point, DashboardDragAndDropIntent intent) {
			GroupManager nodeRegistry = NuvoApplication.getInstance().getServiceHub().getGroupManager();
			nodeRegistry.beginTransaction();
			boolean success = super.dropIntent(context, point, intent);
			nodeRegistry.endTransaction(NodeView.this.getContext());
			
			DragAndDropSource.dragging = false;
			return success;
		}
	};
	
	private ZoneGridView zoneGridView;
	/**
	 * Last URL passed to loadAlbumArt. It starts as a non-null value so that the first call, even
	 * with a null URL, still sets the default art.
	 */
	private String albumArtKey = "inital_value";
	private ImageView albumArtView;
	private View nodeBorderView;
	private View nodeBodyView;
	private View nodeMaskView;
	private ZoneGroup node;
	/**
	 * The image load in progress, if any. onLoadFinished clears it only while it is still the
	 * current load.
	 */
	private ImageLoadTarget albumArtTask = null;

	/**
	 * Refreshes the zone views and this node's info when the zone manager reports a change.
	 */
	private ZoneManager.ZoneChangeListener zoneListener = new ZoneManager.ZoneChangeListener() {
		private boolean isNodeZone(Zone zone)
		{
			// Only a complete zone with a non-empty id whose member id equals the bound node's
			// master member id counts. With no node bound, nothing matches.
			if(!Zone.isComplete(zone))
				return false;
			if(TextUtils.isEmpty(zone.getId()))
				return false;
			if(node == null)
				return false;
			if(TextUtils.isEmpty(node.getGroupMaster()))
				return false;
			return node.getGroupMaster().equals(
					zone.getMemberId());
		}
		
		@Override
		public void onZoneChanged(Zone zone, Bundle bundle) {
			// Only these four keys refresh zone views. Matching is by object identity, so the Zone
			// instance has to be the same one the grid's adapter holds.
			if (bundle != null && (bundle.containsKey(ZoneKeys.IS_MUTED) ||
					bundle.containsKey(ZoneKeys.VOLUME_LEVEL) ||
					bundle.containsKey(ZoneKeys.DIDL_METADATA) ||
					bundle.containsKey(ZoneKeys.CURRENT_TRACK_NUMBER))) {
				for (int i = 0; i < zoneGridView.getChildCount(); i++) {
					ZoneView zoneView = (ZoneView)zoneGridView.getChildAt(i);
					if (zoneView.getZone() == zone) {
						zoneView.updateView();
					}
				}
			}
			
			
			// A null bundle reaches updateFromBundle, which treats it as a full refresh.
			if (isNodeZone(zone)) {
				updateFromBundle(bundle);
			}
		}
	};

	/**
	 * The lookups below have to follow the inflate, and measureMinimumHeight needs zoneGridView
	 * and nodeBodyView already found.
	 */
	public NodeView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.node, this, true);
		setFocusable(true);
		setClickable(true);
		
		nodeBorderView = findViewById(R.id.node_border);
		nodeMaskView = findViewById(R.id.node_mask);
		nodeBodyView = findViewById(R.id.node_body);
		zoneGridView = (ZoneGridView)findViewById(R.id.node_zones_container);
		albumArtView = (ImageView)findViewById(R.id.node_album_art);
		draggerView = (ImageView)findViewById(R.id.node_dragger);		
		
		borderDrawable = new ShapeDrawable();
		Paint paint = borderDrawable.getPaint();
		paint.setColor(0xffffffff);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);

		measureMinimumHeight();
	}
	
	
	/**
	 * Gives "title - artist" when both are present, otherwise whichever one is non-empty. For
	 * example, "Song" and "Band" give "Song - Band"; null metadata, or both empty, gives "".
	 */
	public static String formatTrackInfo(DidlMetadata didlMetadata) {
		if (didlMetadata != null) {
			String title = didlMetadata.getTitle();
			String artist = didlMetadata.getCreator();
			if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(artist)) {
				return String.format("%s - %s",title, artist);
			}
			
			if (!TextUtils.isEmpty(title)) {
				return title;
			}
			if (!TextUtils.isEmpty(artist)) {
				return artist;
			}
		}
		return "";		
	}

	/**
	 * Non-null exactly while a floating drag window exists. startDrag adds it and stopDrag removes
	 * it and clears it.
	 */
	private ImageView dragImage;
	/**
	 * Static, so the body is measured once for the class and every tile reuses the result.
	 */
	private static boolean bodyHeightMeasured = false;
	private static int measuredBodyHeight;

	/**
	 * The constructor copies the given collection into a Vector, so later changes to the source
	 * list appear only after a new adapter is set.
	 */
	private class ZoneListAdapter extends BaseAdapter {

		Vector<Zone> zones;
		public ZoneListAdapter(Collection<Zone> inital) {
			zones = new Vector<Zone>(inital);
		}
		@Override
		public int getCount() {
			return zones != null ? zones.size() : 0;
		}

		@Override
		public Zone getItem(int position) {
			return zones.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is a ZoneView, created or recycled in Node mode.
			return ZoneView.createOrReuseView(logTag, getContext(), getItem(position), convertView, ZoneView.Mode.Node);
		}
	}
	
	/**
	 * Places the window so that its top-left is the finger minus touchOffset. It then passes the
	 * new point to dashboardDragSource.startDrag so the receivers can test it again.
	 */
	private void moveDragView(int screenx, int screeny) {
		String.format("%s.drag(%d, %d)", NodeView.class.getSimpleName(), screenx, screeny);
		final WindowManager.LayoutParams params = (WindowManager.LayoutParams) dragImage.getLayoutParams();
		params.x = screenx - touchOffset.x;
		params.y = screeny - touchOffset.y;
		final WindowManager manager 
			= (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		manager.updateViewLayout(dragImage, params);

		// depending on where the drag point is, we do different hit tests
		final DashboardDragAndDropIntent intent = new DashboardDragAndDropIntent(dragImage, this);
		dashboardDragSource.startDrag(getContext(), new Point(screenx, screeny), intent);
	}

	/**
	 * Only the width and height of the bounds are used: when there is no bitmap, the default art
	 * is decoded to a square whose side is the view's longer side.
	 */
	private void setAlbumArtOrDefault(Bitmap albumArt, int width, int height) {
		Rect bounds = 
				new Rect(albumArtView.getLeft(), 
						albumArtView.getTop(), 
						albumArtView.getRight(), 
						albumArtView.getBottom());
		if (albumArt == null) {
			int max = Math.max(bounds.width(), bounds.height());
			albumArt = ImageUtils.decodeSampledResource(getResources(), R.drawable.default_album_art, max, max);
		}
		setAlbumArtBitmap(albumArt);
	}
	
	/**
	 * Recycles whatever bitmap is shown before showing the new one, so nothing else may still be
	 * using the old bitmap. detachAlbumArtBitmap avoids this by clearing the view first.
	 */
	public void setAlbumArtBitmap(Bitmap albumArt) {
		recycleAlbumArtBitmap();
		albumArtView.setImageBitmap(albumArt);
	}
	
	public void cancelAlbumArtLoad() {
		if (albumArtTask != null) {
			albumArtTask.detachFromDownload(true);
			albumArtTask = null;
		}
	}
	
	
	/**
	 * An empty rectangle, such as a zero width before the first layout, skips loading. Otherwise
	 * the master zone's metadata icon is used, and node must be bound.
	 */
	private void updateAlbumArt(Rect rect)
	{
		if (rect == null || rect.isEmpty())
		{
			LogUtils.isLoggable(logTag, Log.DEBUG);
			
			return;
		}

		Zone zone = node.getMasterZone();
		if (zone != null)
		{
			DidlMetadata m = zone.getInfo();
			String albumUri = m != null ? m.getIcon() : null;
			loadAlbumArt(albumUri, rect.width(), rect.height());
		}
	}

	/**
	 * A null bundle refreshes both the art and the text. A playstate change refreshes only the
	 * text, and an info change refreshes both. The art size comes from the album art view's
	 * current size.
	 */
	private void updateFromBundle(Bundle bundle) {
		final String playstateKey = Zone.composeKey("urn:upnp-org:serviceId:AVTransport", "TransportState");
		final String infoKey = Zone.composeKey("urn:upnp-org:serviceId:AVTransport", "X_NUVO_Info");
		
		boolean albumArtChangeNeeded = bundle == null || bundle.containsKey(infoKey);
		// a changed info entry also refreshes the now playing text
		boolean infoChangeNeeded = bundle == null || bundle.containsKey(playstateKey) || albumArtChangeNeeded;
		
		if (albumArtChangeNeeded) {
			Rect rect = new Rect(0, 0, albumArtView.getWidth(), albumArtView.getHeight());
			updateAlbumArt(rect);
		}
		
		if (infoChangeNeeded) {
			setNodeNowPlayingInfo(node);
		}
	}

	/**
	 * A URL equal to the current key is ignored. Otherwise the previous load is cancelled and the
	 * key updated. A non-empty URL loads at the longer side, so 200x150 gives maxSize 200. An
	 * empty URL, or an executor that rejects the load, falls through to the default art.
	 */
	private void loadAlbumArt(String albumArtUrl, final int width, final int height) {
		if (TextUtils.equals(albumArtUrl, albumArtKey))
			return;
		
		cancelAlbumArtLoad();
		albumArtKey = albumArtUrl;
		if (!TextUtils.isEmpty(albumArtUrl)) {
			int maxSize = Math.max(width, height);
			albumArtTask = new ImageLoadTarget(albumArtView, albumArtUrl, maxSize, maxSize) {			
				@Override
				public void onBitmapLoaded(Bitmap bitmap) {
					setAlbumArtOrDefault(bitmap, width, height);			
				}
				@Override
				protected void onLoadFinished() {
					// A newer load may already have replaced this task, and clearing it here would
					// lose track of that newer load.
					if (albumArtTask == this)
					{
						albumArtTask = null;
					}
				}
			};
			try {
				albumArtTask.load();
				return;
			}
			catch(RejectedExecutionException e) {}
		}

		setAlbumArtOrDefault((Bitmap)null, width, height);
	}


	/**
	 * Any drag still in progress is ended first. The window is 80% of the tile's size and is
	 * neither focusable nor touchable, so touches keep reaching the dragger view and onTouch. The
	 * source tile is hidden and disabled, and the image's tag is replaced with the group id.
	 */
	private void startDrag(int screenx, int screeny) {
		String.format("%s.startDrag(%d, %d)", NodeView.class.getSimpleName(), screenx, screeny);
		if (dragImage != null)
			stopDrag(screenx, screeny);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = screenx - touchOffset.x;
		params.y = screeny - touchOffset.y;
		params.height = (int)(0.8 * getHeight());
		params.width = (int)(0.8 * getWidth());
		params.flags = 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				;
		params.format = PixelFormat.TRANSLUCENT;
		params.alpha = 1.0f;
		params.windowAnimations = 0;

		dragImage = new ImageView(getContext());
		copyViewToImage(dragImage, this);
		
		dragSourceNode = this;
		dragSourceNode.setEnabled(false);
		dragSourceNode.setVisibility(View.INVISIBLE);

		String nodeId = dragSourceNode.getNode().getGroupId();
		dragImage.setTag(nodeId);

		WindowManager manager = 
				(WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		manager.addView(dragImage, params);
		// The flag stays set until dashboardDragSource.dropIntent clears it, and while it is set
		// any ACTION_DOWN is ignored.
		DragAndDropSource.dragging = true;
		
		final DashboardDragAndDropIntent intent = new DashboardDragAndDropIntent(dragImage, this);
		dashboardDragSource.startDrag(getContext(), new Point(screenx, screeny), intent);
	}

	/**
	 * The view is measured at its current size, drawn into an ARGB_8888 bitmap of the same size,
	 * and its tag is copied to the image. Bitmap.createBitmap rejects a zero width or height, so
	 * the view must already be laid out, and its tag must be a ZoneGroup for the cast.
	 */
	public void copyViewToImage(ImageView image, View view) {
		ZoneGroup tag = (ZoneGroup) view.getTag();
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(),View.MeasureSpec.EXACTLY), 
				View.MeasureSpec.makeMeasureSpec(view.getHeight(),View.MeasureSpec.EXACTLY));
		image.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(),view.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		view.draw(c);
		image.setImageBitmap(bmp);	
		image.setTag(tag);
	}

	/**
	 * Sends the drop at the release point, then restores the hidden source tile and removes the
	 * floating window. dragImage must be non-null here.
	 */
	private void stopDrag(int screenx, int screeny) {
		String.format("%s.stopDrag(%d, %d)", NodeView.class.getSimpleName(), screenx, screeny);

		// hit tests

		final DashboardDragAndDropIntent intent = new DashboardDragAndDropIntent(dragImage, this);
		dashboardDragSource.dropIntent(getContext(), new Point(screenx, screeny), intent);
		
		if (dragSourceNode != null) {
			dragSourceNode.setEnabled(true);
			dragSourceNode.setVisibility(View.VISIBLE);
			dragSourceNode = null;
		}
		
		WindowManager manager = 
				(WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		manager.removeView(dragImage);
		dragImage = null;
	}

	/**
	 * Set on the dragger view only. Every action except the multitouch ones also reaches this
	 * tile's own onTouchEvent.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int action = event.getAction();
		event.getX();
		event.getY();
		final int rawx = (int) event.getRawX();
		final int rawy = (int) event.getRawY();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
    			if (DragAndDropSource.dragging)
    				return true;
    			ViewParent dashboard = getParent();
    			// make sure that we're never intercepting touches until
    			// we know the drag has started
    			dashboard.requestDisallowInterceptTouchEvent(true);
    			// For example, a tile that is 200x100 at screen (0,0), touched at (100,40), has
    			// center (100,40). That gives touchOffset (100,50), then x becomes 100 - 40 = 60,
    			// so the image's top-left is at (40,-10). dragOffsetY becomes 80 / 3 = 26.
    			int[] xy = new int[2];
    			getLocationOnScreen(xy);
    			Point center = new Point(xy[0] + getWidth() / 2, (int) (xy[1] + 0.4 * getHeight()));

    			touchOffset.y = getHeight() / 2;
    			touchOffset.x = getWidth() / 2;
    			dragOffsetY = (int)(0.8 * getHeight()) / 3;
    			touchOffset.x -= (int)(0.8 * touchOffset.x) / 2;
    			touchOffset.x = touchOffset.x - (center.x - rawx);
    			touchOffset.y = touchOffset.y - (center.y - rawy);
    			touchDownPoint.x = rawx;
    			touchDownPoint.y = rawy;
    			handler.postDelayed(longPressRunnable, 100);
		}
		break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		// Any action not listed elsewhere, along with up and cancel, ends a drag that is in
		// progress and cancels a long-press that hasn't fired yet.
		default:
			if (dragImage != null)
				stopDrag(rawx, rawy);			
			handler.removeCallbacks(longPressRunnable);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// multitouch - we won't allow dragging in this case
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragImage != null)
				moveDragView(rawx, rawy);
			break;
		}

		// The event goes to this tile's own onTouchEvent even though it arrived from the dragger
		// view.
		return super.onTouchEvent(event);
	}

	/**
	 * Highlights the tile while a music selection is over it. On the drop check it sends the
	 * selection to this node if the point is inside, and it reports whether it was.
	 */
	private DragAndDropReceiver<?> musicSelectionDropTarget =
			new DragAndDropReceiver<MusicSelectionList.MusicSelectionDragAndDropIntent>("MusicSelection_DragAndDrop") {
		@Override
		protected void onDragStarted(MusicSelectionList.MusicSelectionDragAndDropIntent intent) {
			Point dragPoint = intent.getDragPoint();
			boolean highlight = ViewUtils.containsPoint(NodeView.this, dragPoint);
			setHoverBackground(highlight);
		}

		@Override
		protected boolean shouldCancel(MusicSelectionList.MusicSelectionDragAndDropIntent intent) {
			Point dragPoint = intent.getDragPoint();
			boolean isGraphOverLap = ViewUtils.containsPoint(NodeView.this, dragPoint);
			if (isGraphOverLap)
			{
				intent.sendToZone(getNode());
			}
			setHoverBackground(false);
			return isGraphOverLap;
		}
	};


	/**
	 * Handles zone and node drags from the dashboard. Drags of any other view type neither
	 * highlight the tile nor claim the drop.
	 */
	private final DragAndDropReceiver<?> dashboardDropTarget =
			new DragAndDropReceiver<DashboardDragAndDropIntent>("dashboard.Drag_and_drop") {
		
		@Override
		protected void onDragStarted(DashboardDragAndDropIntent intent) {
		
			Point dragPoint = intent.getDragPoint();

			View targetView = intent.getTargetView();
			boolean highlight = false;
			if (targetView instanceof ZoneView) {
				// A zone highlights the tile only when the point is over it and the zone isn't
				// already in this node.
				Zone tag = intent.getSourceZone();
				highlight = ViewUtils.containsPoint(NodeView.this, dragPoint.x, dragPoint.y) &&
					!node.containsZone(tag);
				
			} else if (targetView instanceof NodeView) {
				ZoneGroup zoneGroup = intent.getSourceNode();
				// take offset into consideration when we compute the node drag point
				highlight = ViewUtils.containsPoint(NodeView.this, dragPoint.x, dragPoint.y - dragOffsetY)
							&& node != zoneGroup;
			} else {
				return;
			}
			
			setHoverBackground(highlight);
		}

		@Override
		protected boolean shouldCancel(DashboardDragAndDropIntent intent) {
			// A zone drop adds the zone to this node and removes its old node if the zone was that
			// node's only member. A node drop moves each of its zones into this node, and the
			// emptied node is deleted one second later.
			Point dragPoint = intent.getDragPoint();
			boolean isGraphOverLap = false;
			View targetView = intent.getTargetView();
			
			if (targetView instanceof ZoneView) {
				Zone tag = intent.getSourceZone();
				NuvoApplication app = NuvoApplication.getInstance();
				NuvoServiceClient serviceHub = app.getServiceHub();
				GroupManager nodeRegistry = serviceHub.getGroupManager();
				ZoneManager znManager = serviceHub.getZoneManager();
				
				// The zone must be known to the zone manager, not only inside the tile, or nothing
				// is enqueued.
				isGraphOverLap = tag != null && 
					ViewUtils.containsPoint(NodeView.this, dragPoint.x, dragPoint.y) &&
					!node.containsZone(tag)
					&& znManager.isKnownZone(tag);	
				
				if (isGraphOverLap)
				{
					// The node the zone leaves is deleted after it when the zone was its last, as a
					// node dropped here is.
					ZoneGroup source = nodeRegistry.findNodeForZone(tag);
					nodeRegistry.enqueueOperation(GroupManager.GroupOperationType.ADD_ZONE_TO_NODE, node, tag);
					if (source != null && source.getZones().size() == 1) {
						nodeRegistry.enqueueOperation(GroupManager.GroupOperationType.DELETE_NODE, source, null);
					}
				}
			} else if (targetView instanceof NodeView) {
				ZoneGroup zoneGroup = intent.getSourceNode();
				NuvoApplication app = NuvoApplication.getInstance();
				NuvoServiceClient serviceHub = app.getServiceHub();
				GroupManager nodeRegistry = serviceHub.getGroupManager();
				
				// A node dropped on itself is never merged.
				isGraphOverLap = zoneGroup != null && 
					zoneGroup != node &&
					ViewUtils.containsPoint(NodeView.this, dragPoint.x, dragPoint.y);
				if (isGraphOverLap)
				{
					for (Zone z : zoneGroup.getZones()) {
						nodeRegistry.enqueueOperation(GroupManager.GroupOperationType.ADD_ZONE_TO_NODE, node, z);
					}
					final ZoneGroup group = zoneGroup;
					final Runnable deleteRunnable = new Runnable() {
						@Override
						public void run() {
							deleteNode(group);							
						}
					};
					// The deletion runs one second later in its own transaction through
					// deleteNode, outside the transaction of the drop.
					handler.postDelayed(deleteRunnable, 1000);
				}
			} else {
				// An unknown target returns without clearing a highlight that was set earlier.
				return false;
			}
			setHoverBackground(false);
			return isGraphOverLap;
		}
	};

	/**
	 * Commits a single node deletion as its own transaction.
	 */
	private void deleteNode(ZoneGroup node) {
		GroupManager nodeRegistry = NuvoApplication.getInstance().getServiceHub().getGroupManager();
		nodeRegistry.beginTransaction();
		nodeRegistry.enqueueOperation(GroupManager.GroupOperationType.DELETE_NODE, node, null);
		nodeRegistry.endTransaction(getContext());
	}

	/**
	 * node must be bound, since each resource lookup calls isActive on it.
	 */
	private void setHoverBackground(boolean highlight) {
		if (highlight) {
			nodeMaskView.setBackgroundResource(getHoverBackgroundRes(node));
			nodeBorderView.setBackgroundDrawable(getHoverBorderDrawable(node));
		} else {
			nodeMaskView.setBackgroundResource(getNormalBackgroundRes(node));
			nodeBorderView.setBackgroundDrawable(getNormalBorderDrawable(node));
		}
	}

	/**
	 * Only active nodes get the white border; inactive ones have no border drawable.
	 */
	private static Drawable getNormalBorderDrawable(ZoneGroup node) {
		if (node.isActive())
			return borderDrawable;
		return null;
	}

	private static Drawable getHoverBorderDrawable(ZoneGroup node) {
		if (node.isActive())
			return borderDrawable;
		return null;
	}

	/**
	 * States other than playing, paused or stopped give 0.
	 */
	private static int getPlayStateIconRes(ZoneGroup node) {
		int playStateIconRes = 0;
		switch (node.getTransportState()) {
		case PLAYING:
			playStateIconRes = node.isActive() ? R.drawable.icon_group_play_active : R.drawable.icon_group_play_inactive;
			break;
		case PAUSED_PLAYBACK:
			playStateIconRes = node.isActive() ? R.drawable.icon_group_pause_active : R.drawable.icon_group_pause_inactive;
			break;
		case STOPPED:
			playStateIconRes = node.isActive() ? R.drawable.icon_group_stop_active : R.drawable.icon_group_stop_inactive;
			break;
		default:
			break;
		}
		return playStateIconRes;
	}

	private static int getNormalBackgroundRes(ZoneGroup node) {
		return node.isActive() ? R.drawable.node_body : R.drawable.node_body;
	}

	private static int getHoverBackgroundRes(ZoneGroup node) {
		return node.isActive() ? R.drawable.node_body_focused : R.drawable.node_body_focused;

	}

	private static int getTextColorRes(ZoneGroup node) {
		return node.isActive() ? R.color.nuvo_text_black : R.color.nuvo_text_light_primary;
	}

	private static int getTextShadowColorRes(ZoneGroup node) {
		return node.isActive() ? R.color.nuvo_dark_text_shadow : R.color.nuvo_text_light_primary_shadow;
	}

	/**
	 * The default case deliberately falls through into TRANSITIONING to set the text.
	 * TRANSITIONING alone leaves the icon as it was. NO_MEDIA_PRESENT hides the icon and shows the
	 * default text.
	 */
	private void setNodeNowPlayingInfo(ZoneGroup group) {
		TextView textView = (TextView)findViewById(R.id.node_song_info_text);
		textView.setTextColor(getResources().getColor(getTextColorRes(group)));
		textView.setShadowLayer(1, 0, 1, getResources().getColor(getTextShadowColorRes(group)));
		
		ImageView playStateImageView = (ImageView)findViewById(R.id.node_image);
		DidlMetadata didlMetadata = group.getInfo();

		switch(group.getTransportState()) {
		case NO_MEDIA_PRESENT:
			playStateImageView.setVisibility(View.INVISIBLE);
			textView.setText(R.string.node_default_song_info);
			break;

		default:
			playStateImageView.setVisibility(View.VISIBLE);
			playStateImageView.setImageResource(getPlayStateIconRes(group));
		case TRANSITIONING:
			String songInfo = formatTrackInfo(didlMetadata);
			textView.setText(songInfo);
			break;
		}

	}

	/**
	 * On the first construction, the body is laid out with one temporary active zone, with width
	 * UNSPECIFIED and a very large AT_MOST height. The height is stored, the adapter is cleared,
	 * and that height becomes every tile's body minimum.
	 */
	private void measureMinimumHeight() {
		if (!bodyHeightMeasured) {
			bodyHeightMeasured = true;
			List<Zone> zones = new Vector<Zone>();
			zones.add(new Zone("Temp") {
				@Override
				public boolean isActive() {
					return true;
				}
			});
			zoneGridView.setAdapter(new ZoneListAdapter(zones));
			measure(0, MeasureSpec.makeMeasureSpec((1<<29) - 1, MeasureSpec.AT_MOST));
			measuredBodyHeight = nodeBodyView.getMeasuredHeight();
			zoneGridView.setAdapter(null);
		}

		nodeBodyView.setMinimumHeight(measuredBodyHeight);
	}

	/**
	 * Sorts the list that getZones returns, in place, before the adapter copies it. This must run
	 * before attach, layout or zone events read node.
	 */
	public void bindNode(ZoneGroup node) {
		this.node = node;
		setTag(node);
		List<Zone> zones = node.getZones();
		Collections.sort(zones, new Zone.ZoneComparator(false));
		
		zoneGridView.setAdapter(new ZoneListAdapter(zones));
		refreshNode();
	}

	/**
	 * Clears the view first, so later recycle calls on this view skip the returned bitmap, and the
	 * caller then owns it. Returns null when the view isn't showing a BitmapDrawable.
	 */
	public Bitmap detachAlbumArtBitmap() {
		Bitmap albumArtBitmap = null;
		Drawable drawable = albumArtView.getDrawable();
		if (drawable instanceof BitmapDrawable) {
			albumArtView.setImageBitmap(null);
			albumArtBitmap = ((BitmapDrawable)drawable).getBitmap();
		}
		
		return albumArtBitmap;
	}

	public void refreshNode() {
		ZoneGroup node = getNode();
		setHoverBackground(false);
		setNodeNowPlayingInfo(node);
	}
	
	/**
	 * Setting the key to null means a later loadAlbumArt with a null URL is skipped, while any
	 * non-null URL loads again.
	 */
	public void clearNode() {
		cancelAlbumArtLoad();
		recycleAlbumArtBitmap();
		albumArtView.setImageBitmap(null);
		albumArtKey = null;
	}

	/**
	 * The recycled bitmap stays in the view, so callers replace the image straight away.
	 */
	public void recycleAlbumArtBitmap() {
		Drawable drawable = albumArtView.getDrawable();
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * The zone count is turned into rows of four, rounded up, with a minimum of 1. For example, 5
	 * zones give 1 + 1 = 2 rows. With no tag, the result is "--1".
	 */
	public String getAlbumArtKey() {
		ZoneGroup node = (ZoneGroup)getTag();
		int zoneCount = 1;
		String nodeId = "";
		String albumUri = "";
		if (node != null) {
			zoneCount = node.getZones().size();
			int divided = zoneCount / 4;
			int mod = zoneCount % 4;
			int childCount = divided + (mod != 0 ? 1 : 0);
			zoneCount = childCount == 0 ? 1 : childCount;
			nodeId = node.getGroupId();
			DidlMetadata metaData = node.getInfo();
			albumUri = metaData != null ? metaData.getIcon() : "";
		}
		
		return String.format("%s-%s-%d", nodeId, albumUri, zoneCount);		
	}

	public ZoneGroup getNode() {
		return node;
	}

	/**
	 * Reads the node for the now-playing info, so bindNode must already have run. The touch
	 * listener is set on the dragger view only.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		NuvoApplication app = NuvoApplication.getInstance();
		NuvoServiceClient serviceHub = app.getServiceHub();
		ZoneManager knownZoneRegistry = serviceHub.getZoneManager();
		knownZoneRegistry.addZoneListener(zoneListener);
		setNodeNowPlayingInfo(getNode());
		musicSelectionDropTarget.register(getContext());
		dashboardDropTarget.register(getContext());
		draggerView.setOnTouchListener(this);
	}

	/**
	 * Skips the zone manager when no service hub exists, but always unregisters both drop
	 * receivers.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		NuvoApplication app = NuvoApplication.getInstance();
		if (app.hasServiceHub()) {
			NuvoServiceClient serviceHub = app.getServiceHub();
			ZoneManager knownZoneRegistry = serviceHub.getZoneManager();
			knownZoneRegistry.removeZoneListener(zoneListener);
		}
		musicSelectionDropTarget.unregister(getContext());
		dashboardDropTarget.unregister(getContext());
		draggerView.setOnTouchListener(null);
	}
	
	/**
	 * Passes the whole tile's bounds, whose width and height size the album art. Without a bound
	 * node it does nothing.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		if (changed && node != null) {
			setNodeNowPlayingInfo(getNode());
			updateAlbumArt(new Rect(l, t, r, b));
		}		
	}
	
	/**
	 * Taps are handled by the zone grid, not by this tile.
	 */
	public void setOnTapListener(ZoneGridView.ZoneTapListener listener) {
		zoneGridView.setOnTapListener(listener);
	}
}
