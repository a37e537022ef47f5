/*
 * Fragment that shows a top bar with a title or logo, an optional progress spinner with text, and
 * seven button slots described by the ButtonSlot enum, where BACK and LEFT share one view. Callers
 * set slots through setButtonDrawable, setButtonImage or setButtonLabel, which all go through
 * configureButton. configureButton records visible slot view ids in visibleIds and listeners in
 * clickListeners, then lays out the hidden slots through updateButtonVisibility. Title, logo and
 * spinner visibility depend on each other through logoShown and isProgressShowing. Most public
 * methods read the inflated view, so they must be called after onCreateView.
 */
package com.zenlabex.android.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.ui.widgets.dragndrop.DragAndDropReceiver;
import com.zenlabex.android.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import us.bridanix.android.R;

public class ControlBar extends Fragment {

    /**
     * Listener for each slot view id, kept by setButtonListener so getButtonListener can return
     * it. It is keyed by view id, so BACK and LEFT share one entry.
     */
    private final HashMap<Integer, View.OnClickListener> clickListeners = new HashMap<>();
    /**
     * View ids of slots last configured as VISIBLE. It drives the left/right slot tests and
     * updateButtonVisibility, and can differ from the real view visibility that isButtonVisible
     * reads.
     */
    private final HashSet<Integer> visibleIds = new HashSet<>();

    /**
     * True while the logo rather than the title is the bar's label; setProgressShown uses it to
     * decide which of the two to hide or restore.
     */
    private boolean logoShown;
    /**
     * Text shown beside the spinner on the next setProgressShown(true); null or empty leaves the
     * label invisible.
     */
    private String progressText;

    /**
     * True when exactly one kind of left slot is visible: the text button (LEFT or BACK, which
     * share a view id) or LEFT_IMAGE. If both kinds are visible the XOR gives false, so the bar is
     * not counted as having a left slot.
     */
    private boolean hasLeftSlot() {
        return (visibleIds.contains(ButtonSlot.LEFT.getId()) ||
                visibleIds.contains(ButtonSlot.BACK.getId())) ^
                visibleIds.contains(ButtonSlot.LEFT_IMAGE.getId());
    }

    /**
     * Unlike hasLeftSlot, this is true when any left slot is visible, including both kinds at
     * once; configureButton uses it to pick the title gravity.
     */
    private boolean hasAnyLeftSlot() {
        return visibleIds.contains(ButtonSlot.LEFT.getId()) ||
                visibleIds.contains(ButtonSlot.BACK.getId()) ||
                visibleIds.contains(ButtonSlot.LEFT_IMAGE.getId());
    }

    /**
     * True when exactly one of RIGHT and RIGHT_IMAGE is visible; RIGHT_IMAGE2 and RIGHT_IMAGE3 are
     * not counted.
     */
    private boolean hasRightSlot() {
        return visibleIds.contains(ButtonSlot.RIGHT.getId()) ^
                visibleIds.contains(ButtonSlot.RIGHT_IMAGE.getId());
    }

    private boolean onlyLeftSlot() {
        return hasLeftSlot() && !hasRightSlot();
    }

    private boolean onlyRightSlot() {
        return hasRightSlot() && !hasLeftSlot();
    }

    /**
     * Hides each left slot by passing GONE and a null listener through setButtonDrawable, which
     * also drops its visibleIds and listener entries.
     */
    private void clearLeftSlots() {
        setButtonDrawable(ButtonSlot.BACK, View.GONE, 0, 0, null);
        setButtonDrawable(ButtonSlot.LEFT, View.GONE, 0, 0, null);
        setButtonDrawable(ButtonSlot.LEFT_IMAGE, View.GONE, 0, 0, null);

        clickListeners.remove(ButtonSlot.BACK);
        clickListeners.remove(ButtonSlot.LEFT);
        clickListeners.remove(ButtonSlot.LEFT_IMAGE);
    }

    /**
     * Does the same as clearLeftSlots for the four right slots.
     */
    private void clearRightSlots() {
        setButtonDrawable(ButtonSlot.RIGHT, View.GONE, 0, 0, null);
        setButtonDrawable(ButtonSlot.RIGHT_IMAGE, View.GONE, 0, 0, null);
        setButtonDrawable(ButtonSlot.RIGHT_IMAGE2, View.GONE, 0, 0, null);
        setButtonDrawable(ButtonSlot.RIGHT_IMAGE3, View.GONE, 0, 0, null);

        clickListeners.remove(ButtonSlot.RIGHT);
        clickListeners.remove(ButtonSlot.RIGHT_IMAGE);
        clickListeners.remove(ButtonSlot.RIGHT_IMAGE2);
        clickListeners.remove(ButtonSlot.RIGHT_IMAGE3);
    }

    /**
     * Switches to title mode before setting the text, so the title shows unless the spinner is
     * visible.
     */
    private void showTitle(View v, CharSequence title) {
        setTitleMode(v, true);
        ((TextView) v.findViewById(R.id.control_bar_title)).setText(title);
    }

    private void showTitleRes(View v, int titleRes) {
        setTitleMode(v, true);
        ((TextView) v.findViewById(R.id.control_bar_title)).setText(titleRes);
    }

    /**
     * Shows the logo only while no spinner is visible, and hides the title whenever the logo or
     * the spinner is shown; logoShown records the mode so setProgressShown can restore it.
     */
    private void setLogoMode(View v, boolean logoMode) {
        logoShown = logoMode;
        v.findViewById(R.id.control_bar_logo).setVisibility((logoMode && !isProgressShowing(v)) ? View.VISIBLE : View.GONE);
        ((TextView) getView().findViewById(R.id.control_bar_title)).setVisibility((logoMode || isProgressShowing(v)) ? View.GONE : View.VISIBLE);
    }

    /**
     * Mirror of setLogoMode: the title is visible in title mode unless the spinner shows, and the
     * logo is visible only outside title mode with no spinner.
     */
    private void setTitleMode(View view, boolean titleMode) {
        logoShown = !titleMode;
        ((TextView) view.findViewById(R.id.control_bar_title)).setVisibility((titleMode && !isProgressShowing(view)) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.control_bar_logo).setVisibility((titleMode || isProgressShowing(view)) ? View.GONE : View.VISIBLE);
    }

    /**
     * A layout without a progress view counts as not showing progress.
     */
    private boolean isProgressShowing(View view) {
        View progress = view.findViewById(R.id.control_bar_progress);
        return progress != null && progress.getVisibility() == View.VISIBLE;
    }

    /**
     * Sets the visibility of each slot that is not in visibleIds, choosing INVISIBLE, which keeps
     * the slot's space, or GONE, which removes it.
     */
    private void updateButtonVisibility(View v) {
        // Lyriq builds skip this step and keep the visibility that configureButton gave each slot.
        if(NuvoApplication.getInstance().isLyriqBuild()){
            return;
        }
        // Example: only RIGHT_IMAGE is visible. The last visible slot is RIGHT_IMAGE, an image
        // slot, so hidden LEFT_IMAGE, RIGHT_IMAGE2 and RIGHT_IMAGE3 become INVISIBLE and the text
        // slots BACK, LEFT and RIGHT become GONE. prev cannot stay null here, because one side has
        // a visible slot.
        if (onlyLeftSlot() || onlyRightSlot()) {
            // Find the last visible slot.
            ButtonSlot prev = null;
            for (ButtonSlot slot : ButtonSlot.values()) {
                if (visibleIds.contains(slot.getId())) {
                    prev = slot;
                }
            }

            // Hidden slots of the same kind as that slot keep their space, the others are removed.
            for (ButtonSlot slot : ButtonSlot.values()) {
                if (!visibleIds.contains(slot.getId())) {
                    int vis = View.GONE;
                    if ((prev.isImageSlot() && slot.isImageSlot()) || (!prev.isImageSlot() && !slot.isImageSlot()))
                        vis = View.INVISIBLE;

                    v.findViewById(slot.getId()).setVisibility(vis);
                }
            }
        } else {
            // Reached with slots on both sides, or with neither side counted by the XOR tests.
            // With both sides, hidden slots become GONE; otherwise they become INVISIBLE.
            int vis = (hasLeftSlot() && hasRightSlot())
                    ? View.GONE : View.INVISIBLE;
            // Hide the invisible buttons.
            if (!visibleIds.isEmpty()) {
                for (ButtonSlot slot : ButtonSlot.values()) {
                    if (!visibleIds.contains(slot.getId())) {
                        v.findViewById(slot.getId()).setVisibility(vis);
                    }
                }
            } else {
                // With nothing visible, every slot is removed.
                for (ButtonSlot slot : ButtonSlot.values()) {
                    v.findViewById(slot.getId()).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shared by the three public setters. It stores the listener, applies visibility, updates
     * visibleIds, sets icon and text, then reflows the title.
     */
    private void configureButton(View v, ButtonSlot id, int visibility, int iconRes, String iconText, View.OnClickListener clickListener) {
        View button = v.findViewById(id.getId());
        setButtonListener(id, clickListener);

        // A slot not available in this bar, such as BACK outside its allowed case, is forced to
        // GONE whatever the caller asked for.
        visibility = id.isAvailableIn(this) ? visibility : View.GONE;
        button.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            visibleIds.add(id.getId());
        } else {
            visibleIds.remove(id.getId());
        }
        // Re-enables the button on every configure, undoing an earlier setButtonEnabled(false).
        button.setEnabled(true);

        if (button instanceof Button){
            Button b = ((Button) button);
            // iconRes 0 clears the compound drawables and null text clears the label, so content
            // from an earlier configure does not remain.
            if (iconRes != 0) {
                b.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(iconRes), null, null, null);
            } else {
                b.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            if (iconText != null)
                b.setText(iconText);
            else
                b.setText("");
        }
        // For image buttons, iconRes 0 leaves the previous image in place, and the text argument
        // is not applied to them.
        if (button instanceof android.widget.ImageButton && iconRes != 0) {
            ((android.widget.ImageButton)button).setImageResource(iconRes);
        }

        TextView title = (TextView) v.findViewById(R.id.control_bar_title);

        // With no left slot the title is left-aligned and updateButtonVisibility is skipped;
        // otherwise the hidden slots are laid out and the title is centered.
        if (!hasAnyLeftSlot())
            title.setGravity(Gravity.LEFT);
        else {
            updateButtonVisibility(v);
            title.setGravity(Gravity.CENTER);
        }
    }

    /**
     * A zone dropped on the bar starts a new group, as the new-group area of NodeList does. The bar
     * is highlighted while a zone is dragged over it.
     */
    private final DragAndDropReceiver<?> dropReceiver = new NodeList.NewGroupDropTarget() {
        @Override
        protected View getDropArea() {
            // The whole bar is the drop area.
            return getView();
        }

        @Override
        protected void setDragHighlight(boolean highlight) {
            // A colour of 0 is fully transparent, which clears the highlight.
            getView().setBackgroundColor(highlight ? getResources().getColor(R.color.nuvo_action_highlight) : 0);
        }
    };

    /**
     * Makes the bar a drop target of the dashboard's drag and drop. It is unregistered first, so
     * repeated calls leave one registration.
     */
    public void enableDropAction() {
        dropReceiver.unregister(getActivity());
        dropReceiver.register(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with enableDropAction so the receiver does not stay registered after the fragment
        // is destroyed.
        dropReceiver.unregister(getActivity());
    }

    /**
     * Layout inflated by onCreateView. DarkControlBar overrides it, and ButtonSlot.getIconRes
     * checks for that subclass to pick dark drawables.
     */
    protected int getLayoutId() {
        return R.layout.control_bar_fragment;
    }

    /**
     * Needs the view: it hides each slot through setButtonDrawable, which throws
     * IllegalStateException before onCreateView.
     */
    public void clearButtons() {
        clearLeftSlots();
        clearRightSlots();
        clickListeners.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutId(), container, false);

        View logo = v.findViewById(R.id.control_bar_logo);
        View title = v.findViewById(R.id.control_bar_title);

        if (logo != null)
            this.logoShown = logo.getVisibility() == View.VISIBLE;
        if (title != null)
            this.logoShown = !(title.getVisibility() == View.VISIBLE);

        // Starts in title mode with an empty title, which also sets logoShown to false.
        showTitle(v, "");

        // Every slot starts GONE, and visibleIds and clickListeners are cleared to match.
        visibleIds.clear();
        clickListeners.clear();
        // Slot views that are missing from the layout are skipped.
        for (int i = 0; i < ButtonSlot.values().length; i++) {
            final View btn = v.findViewById(ButtonSlot.values()[i].getId());
            if (btn != null)
                btn.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Returns the slot's view; BACK and LEFT return the same view.
     */
    public View getButton(ButtonSlot id) {
        if (getView() == null)
            throw new IllegalStateException("Fragment must be created before calling!");

        return getView().findViewById(id.getId());
    }

    /**
     * Only RIGHT_IMAGE gets the long-click listener, and nothing happens if the layout lacks that
     * view.
     */
    public void setRightLongClickListener(View.OnLongClickListener onLongClickListener) {
        final View button = getView().findViewById(ButtonSlot.RIGHT_IMAGE.getId());
        if (button != null) {
            button.setOnLongClickListener(onLongClickListener);
        }
    }

    /**
     * iconText is a string resource id; 0 means no text, which configureButton turns into an empty
     * label.
     */
    public void setButtonDrawable(ButtonSlot id, int visibility, int iconRes, int iconText, View.OnClickListener clickListener) {
        if (getView() == null)
            throw new IllegalStateException("Fragment must be created before calling!");

        configureButton(getView(), id, visibility, iconRes, iconText != 0 ? getString(iconText) : null, clickListener);

        if (id.getIconRes(this) > 0 && visibility != View.GONE) {
            Button b = (Button) getView().findViewById(id.getId());
        }
    }

    /**
     * description is handed to configureButton as the text, and configureButton sets it only when
     * the slot's view is a Button.
     */
    public void setButtonImage(ButtonSlot id, int visibility, int iconRes, int enabledRes, String description, View.OnClickListener clickListener) {
        if (getView() == null)
            throw new IllegalStateException("Fragment must be created before calling!");

        configureButton(getView(), id, visibility, iconRes, description, clickListener);

        if (visibility != View.GONE) {
            View b = getView().findViewById(id.getId());
        }
    }

    /**
     * Like setButtonDrawable, but takes the text directly; null clears it.
     */
    public void setButtonLabel(ButtonSlot id, int visibility, int iconRes, String iconText, View.OnClickListener clickListener) {
        if (getView() == null)
            throw new IllegalStateException("Fragment must be created before calling!");

        configureButton(getView(), id, visibility, iconRes, iconText, clickListener);

        if (id.getIconRes(this) > 0 && visibility != View.GONE) {
            Button b = (Button) getView().findViewById(id.getId());
        }
    }

    /**
     * Called by configureButton before visibility is applied. A null listener removes both the
     * view's listener and the stored entry.
     */
    public void setButtonListener(ButtonSlot id, View.OnClickListener clickListener) {
        getView().findViewById(id.getId()).setOnClickListener(clickListener);
        if (clickListener != null)
            clickListeners.put(id.getId(), clickListener);
        else
            clickListeners.remove(id.getId());
    }

    /**
     * Ignored when the slot has no view; the next configure of that slot enables it again.
     */
    public void setButtonEnabled(ButtonSlot id, boolean enabled) {
        View v = getView().findViewById(id.getId());
        if (v != null) {
            v.setEnabled(enabled);
        }
    }

    /**
     * Switches the bar to title mode, and throws IllegalStateException before the view exists.
     */
    public void setTitle(CharSequence title) {
        if (getView() == null) {
            throw new IllegalStateException("Fragment must be created before calling!");
        }

        showTitle(getView(), title);
    }

    /**
     * Collects the views of the given slots, skipping any absent from the layout, and passes them
     * to ViewUtils.matchWidths. Passing both BACK and LEFT adds the same view twice.
     */
    public void resetButtons(ButtonSlot... buttons) {
        List<View> viewList = new ArrayList<View>();

        for (int i = 0; i < buttons.length; i++) {
            ButtonSlot id = buttons[i];
            View v = getView().findViewById(id.getId());
            if (v != null)
                viewList.add(v);
        }

        ViewUtils.matchWidths(viewList);
    }

    /**
     * Returns null when the slot has no listener.
     */
    public View.OnClickListener getButtonListener(ButtonSlot id) {
        return clickListeners.get(id.getId());
    }

    public void setButtonSelected(ControlBar.ButtonSlot id, boolean selected) {
        View v = getView().findViewById(id.getId());
        if (v != null) {
            v.setSelected(selected);
        }
    }

    /**
     * Only stores the text; it appears on the next setProgressShown(true).
     */
    public void setProgressText(String text){
        progressText = text;
    }

    /**
     * Each slot maps to a view id in the bar layout and to light and dark background drawables;
     * image slots have 0 for both. BACK and LEFT use the same view and differ only in their
     * drawables and in BACK's availability rule.
     */
    public enum ButtonSlot {
        BACK(R.id.control_bar_left_button, R.drawable.control_bar_back_button_background, R.drawable.control_bar_back_button_dark_background) {
            @Override
            boolean isAvailableIn(ControlBar controlBar) {
                // On tablets, BACK exists only in the bar placed in the library control bar
                // container, since Fragment.getId returns the container id. On phones it exists
                // only when running on a controller.
                if (NuvoApplication.getInstance().isTablet()) {
                    return controlBar.getId() == R.id.library_control_bar_container;
                } else {
                    return NuvoApplication.getInstance().isRunningOnController();
                }
            }
        },
        LEFT(R.id.control_bar_left_button, R.drawable.control_bar_button_background, R.drawable.control_bar_button_dark_background),
        LEFT_IMAGE(R.id.control_bar_left_image_button, 0, 0) {
            @Override
            boolean isImageSlot() {
                return true;
            }
        },

        RIGHT(R.id.control_bar_right_button, R.drawable.control_bar_button_background, R.drawable.control_bar_button_dark_background),
        RIGHT_IMAGE(R.id.control_bar_right_image_button, 0, 0) {
            @Override
            boolean isImageSlot() {
                return true;
            }
        },
        RIGHT_IMAGE2(R.id.control_bar_right_image_button2, 0, 0) {
            @Override
            boolean isImageSlot() {
                return true;
            }
        },
        RIGHT_IMAGE3(R.id.control_bar_right_image_button3, 0, 0) {
            @Override
            boolean isImageSlot() {
                return true;
            }
        };

        private final int id;
        private final int lightIcon;
        private final int darkIcon;

        ButtonSlot(int resId, int lightIcon, int darkIcon) {
            this.id = resId;
            this.lightIcon = lightIcon;
            this.darkIcon = darkIcon;
        }

        public int getId() {
            return id;
        }

        public int getIconRes(ControlBar controlBar) {
            // DarkControlBar and its subclasses get the dark drawable.
            return controlBar instanceof DarkControlBar ? darkIcon : lightIcon;
        }

        /**
         * Default for text slots; updateButtonVisibility groups hidden slots by this flag.
         */
        boolean isImageSlot() {
            return false;
        }

        boolean isAvailableIn(ControlBar controlBar) {
            return true;
        }
    }

    public boolean isButtonVisible(ButtonSlot slot) {
        // Reads the view's real visibility rather than visibleIds, so it also reflects visibility
        // changes made directly on the view.
        View v = getView().findViewById(slot.getId());
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    public void setTitle(int title) {
        if (getView() == null) {
            throw new IllegalStateException("Fragment must be created before calling!");
        }

        showTitleRes(getView(), title);
    }

    /**
     * Throws IllegalStateException before the view exists.
     */
    public void setLogoMode(boolean logoMode) {
        if (getView() == null) {
            throw new IllegalStateException("Fragment must be created before calling!");
        }

        setLogoMode(getView(), logoMode);
    }

    /**
     * Turn on/off a progress spinner and text label in the control bar
     *
     * @param showing
     *            whether is spinner is visible
     */
    public void setProgressShown(boolean showing) {
        View v = getView().findViewById(R.id.control_bar_progress);
        TextView tv = (TextView)getView().findViewById(R.id.control_bar_progress_text);
        // A layout without a progress view ignores the call.
        if (v == null) {
            return;
        }
        // The text label shows only while showing and when progressText is non-empty. Otherwise
        // it stays INVISIBLE and keeps its space.
        if(tv != null){
            tv.setVisibility(View.VISIBLE);
            if(showing && !TextUtils.isEmpty(progressText))
                tv.setText(progressText);
            else
                tv.setVisibility(View.INVISIBLE);
        }
        // The spinner takes the place of whichever label logoShown selects: that label hides while
        // the spinner shows and comes back when the spinner is hidden.
        v.setVisibility(showing ? View.VISIBLE : View.GONE);
        if (logoShown) {
            getView().findViewById(R.id.control_bar_logo).setVisibility(showing ? View.GONE : View.VISIBLE);
        } else {
            getView().findViewById(R.id.control_bar_title).setVisibility(showing ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Centers the title both ways and drops bold or italic style while keeping the font family.
     */
    public void centerTitle() {
        TextView titleTV = (TextView)getView().findViewById(R.id.control_bar_title);
        titleTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        titleTV.setTypeface(titleTV.getTypeface(), Typeface.NORMAL);
    }
}
