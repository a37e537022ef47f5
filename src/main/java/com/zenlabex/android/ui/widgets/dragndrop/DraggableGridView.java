/*
 * Grid view whose children can be lifted and dragged after a short hold. ACTION_DOWN records the
 * touch and schedules longPressRunnable; when it fires, startDrag puts an enlarged, translucent
 * ImageView into a window of its own, and later moves and the final up reposition that window and
 * broadcast drag and drop events through dragSource. A non-null dragImageView marks a drag in
 * progress, and the static DragAndDropSource.dragging flag blocks new drags until a drop clears
 * it. The grid also measures itself at full content height.
 */
package com.zenlabex.android.ui.widgets.dragndrop;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.grouping.GroupManager;
import com.zenlabex.android.ui.widgets.ZoneView;
import com.zenlabex.android.utils.LogUtils;

public abstract class DraggableGridView extends GridView {

    private static final String TAG = LogUtils.tagFor(DraggableGridView.class);
    private ImageView dragImageView;
    private ZoneView dragSourceZone;
    /**
     * View-local point of the ACTION_DOWN, used to find the dragged child.
     */
    private Point downPoint = new Point();
    /**
     * Offset from the raw touch point to the top-left corner of the drag window, set on
     * ACTION_DOWN.
     */
    private Point touchOffset = new Point();
    /**
     * Raw screen point of the ACTION_DOWN; moves do not update it, so the drag always starts
     * there.
     */
    private Point lastTouchPoint = new Point();
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            startDrag(lastTouchPoint.x, lastTouchPoint.y);
        }
    };
    private Handler handler = new Handler();

    public DraggableGridView(Context context) {
        super(context);
    }

    public DraggableGridView(Context context,
                             AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each drop is wrapped in a GroupManager transaction and clears the global dragging flag once
     * receivers have run.
     */
    private DragAndDropSource<DashboardDragAndDropIntent> dragSource = new DragAndDropSource<DashboardDragAndDropIntent>("dashboard.Drag_and_drop") {

        @Override
        public boolean dropIntent(Context context,
                                  Point dropPoint,
                                  DashboardDragAndDropIntent dragAndDropIntent) {
            GroupManager groupManager = NuvoApplication.getInstance().getServiceHub().getGroupManager();
            groupManager.beginTransaction();
            boolean result = super.dropIntent(context, dropPoint, dragAndDropIntent);
            groupManager.endTransaction(getContext());
            DragAndDropSource.dragging = false;
            return result;
        }

    };

    /**
     * A cancel drops at -1, -1.
     */
    protected void cancelDragIfNeeded() {

        if (dragImageView != null) {
            stopDrag(-1, -1);
        }
    }

    private void moveDrag(int x, int y) {

        // Window position is the raw screen point minus the offset, so the image keeps its place
        // under the finger.
        WindowManager.LayoutParams mWindowParams = (WindowManager.LayoutParams) dragImageView.getLayoutParams();
        mWindowParams.x = x - touchOffset.x;
        mWindowParams.y = y - touchOffset.y;
        WindowManager mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.updateViewLayout(dragImageView, mWindowParams);
        DashboardDragAndDropIntent dragAndDropIntent = new DashboardDragAndDropIntent(dragImageView, dragSourceZone);
        // Every move re-broadcasts a drag event with the new raw point.
        dragSource.startDrag(getContext(), new Point(x, y), dragAndDropIntent);
    }

    public abstract boolean isDragEnabled(View sourceView);

    private void startDrag(int x, int y) {

        // A drag still in progress is dropped first.
        if (dragImageView != null) {
            stopDrag(x, y);
        }

        int viewPosition = pointToPosition(downPoint.x, downPoint.y);
        View sourceView = this.getChildAt(viewPosition);

        if (sourceView == null) {
            return;
        }

        if (!isDragEnabled(sourceView)) {
            return;
        }

        WindowManager.LayoutParams wParams = new WindowManager.LayoutParams();
        wParams.gravity = Gravity.TOP | Gravity.LEFT;
        wParams.x = x - touchOffset.x;
        wParams.y = y - touchOffset.y;
        // The window is 60 percent larger than the child: a 100 by 80 child gives 160 by 128.
        wParams.height = sourceView.getHeight();
        wParams.height += (int) (wParams.height * 0.6);
        wParams.width = sourceView.getWidth();
        wParams.width += (int) (wParams.width * 0.6);
        // Not touchable, so the grid keeps receiving the finger's events while the image floats
        // above it.
        wParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        wParams.format = PixelFormat.TRANSLUCENT;
        wParams.alpha = 0.8f;
        wParams.windowAnimations = 0;

        this.dragImageView = new ImageView(getContext());
        prepareDragView(dragImageView, sourceView);

        String zoneId = null;

        // Only a ZoneView source is hidden and disabled during the drag and tags the image with
        // its zone id; other sources leave the tag null.
        if (sourceView instanceof ZoneView) {
            this.dragSourceZone = (ZoneView) sourceView;
            this.dragSourceZone.setEnabled(false);
            this.dragSourceZone.setVisibility(View.INVISIBLE);
            zoneId = this.dragSourceZone.getZone().getId();
        }

        dragImageView.setTag(zoneId);

        WindowManager mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.addView(dragImageView, wParams);

        // Set before the first broadcast, so ACTION_DOWN on any grid is swallowed until a drop
        // clears it.
        DragAndDropSource.dragging = true;

        DashboardDragAndDropIntent dragAndDropIntent = new DashboardDragAndDropIntent(dragImageView, dragSourceZone);
        dragSource.startDrag(getContext(), new Point(x, y), dragAndDropIntent);
    }

    private void stopDrag(int x, int y) {

        // The drop is broadcast while the source zone is still hidden; only then is the zone shown
        // again and the window removed.
        DashboardDragAndDropIntent dragAndDropIntent = new DashboardDragAndDropIntent(dragImageView, dragSourceZone);
        dragSource.dropIntent(getContext(), new Point(x, y), dragAndDropIntent);

        if (dragSourceZone != null) {
            dragSourceZone.setEnabled(true);
            dragSourceZone.setVisibility(View.VISIBLE);
            dragSourceZone = null;
        }

        WindowManager mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        mWindowManager.removeView(dragImageView);
        dragImageView = null;
    }

    public void prepareDragView(ImageView image, View view) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure at full content height so the grid never scrolls itself
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        // The layout params height is then pinned to the measured height; the cast needs
        // MarginLayoutParams from the parent.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
        params.height = getMeasuredHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        final int action = ev.getAction();
        // Masking drops the pointer index so secondary-pointer events match their base actions.
        int actionEvent = action & MotionEvent.ACTION_MASK;

        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int rawX = (int) ev.getRawX();
        int rawY = (int) ev.getRawY();

        switch (actionEvent) {

            case MotionEvent.ACTION_MOVE:
                if (dragImageView != null) {
                    moveDrag(rawX, rawY);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (dragImageView != null) {
                    stopDrag(rawX, rawY);
                }
                // Releasing before the hold elapses cancels the pending drag start.
                handler.removeCallbacks(longPressRunnable);
                break;

            // Second fingers are consumed without reaching the grid.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                return true;

            case MotionEvent.ACTION_DOWN:

                if (DragAndDropSource.dragging) {
                    return true;
                }

                int downPos = pointToPosition(x, y);

                if (downPos == INVALID_POSITION) {
                    return false;
                }

                if (dragImageView != null) {
                    return false;
                }

                // Keeps ancestors from intercepting the gesture, so moves keep arriving here.
                this.getParent().requestDisallowInterceptTouchEvent(true);
                View downView = this.getChildAt(downPos);

                int[] location = new int[2];
                downView.getLocationOnScreen(location);

                // Anchor at the child's horizontal centre and 40 percent of its height, in screen
                // coordinates.
                Point viewPoint = new Point(location[0] + downView.getWidth() / 2, (int) (location[1] + (downView.getHeight() * 0.4)));

                // Starts from the centre of the enlarged image and shifts by how far the touch
                // lies from the anchor, e.g. a 100 by 100 child at screen 0, 0 touched at 30, 20:
                // anchor 50, 40, offset 80 - 20 = 60 on each axis, so the window starts at -30,
                // -40.
                touchOffset.y = downView.getHeight() / 2;
                touchOffset.y += (int) (touchOffset.y * 0.6);

                touchOffset.x = downView.getWidth() / 2;
                touchOffset.x += (int) (touchOffset.x * 0.6);

                touchOffset.x -= (viewPoint.x - rawX);
                touchOffset.y -= (viewPoint.y - rawY);

                downPoint.x = x;
                downPoint.y = y;
                lastTouchPoint.x = rawX;
                lastTouchPoint.y = rawY;

                // Start dragging after a short hold
                handler.postDelayed(longPressRunnable, 100);
                break;
            // Any other action, such as a cancel, drops at the raw point and cancels a pending
            // hold.
            default:
                if (dragImageView != null) {
                    stopDrag(rawX, rawY);
                }
                handler.removeCallbacks(longPressRunnable);
        }

        // Events handled above still reach GridView's own handling.
        return super.onTouchEvent(ev);
    }

}
