/*
 * Settings row that edits a number with a seek bar between a minimum and a maximum in fixed steps.
 * setupSeekBar reads range, step and unit from the subclass's property for the entry and sizes the
 * bar; progress maps to a step index, which valueAt turns into the value shown in the label. User
 * changes go through a debounced dispatcher that sends the value with updateItem and resets
 * afterwards, while userDragging stops rebinding from moving the thumb mid-drag.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.NumberProperty;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.ui.widgets.NuvoAlertDialogBuilder;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.AlertDialogUtils;
import com.zenlabex.android.utils.DebouncedDispatcher;
import com.zenlabex.android.utils.LogUtils;

import us.bridanix.android.R;

public abstract class SettingsItemSlider<T extends Number> extends SettingsItemGeneric<Number> {

    private SeekBar seekBar;

    private static final String TAG = LogUtils.tagFor(SettingsItemSlider.class);

    /**
     * Step between adjacent values; a step of 0 skips range setup and makes toProgress return 0.
     */
    protected T stepValue;

    protected T minValue;

    protected T maxValue;

    /**
     * Label suffix taken from the property's key; empty means the number alone.
     */
    protected String unit;

    /**
     * When scaled, each step spans scale bar units so short ranges still get a smooth bar;
     * progress divided by scale gives the step index.
     */
    protected int scale = 1;

    protected boolean scaled = false;

    protected TextView valueLabel;

    /**
     * Set while the user drags or a submitted value is pending; cleared on idle or when the row is
     * bound to another position. While set, bind does not overwrite progress.
     */
    private boolean userDragging = false;

    /**
     * Shared by all instances and computed once from 5 dp, e.g. 10 px at density 2.
     */
    private static int dragThresholdPx = -1;

    /**
     * apply sends the submitted step index, converted to T, for the entry held in the view tag;
     * reset runs after any reply or failure. onIdle ends the drag state so later binds can move
     * the bar again.
     */
    private DebouncedDispatcher sliderListener = new DebouncedDispatcher() {
        @Override
        public void apply(Value value) {
            ServiceClient.ResponseCallback callback = new ServiceClient.ResponseCallback() {

                public void onError() {
                    AlertDialogUtils.showAlertDialog(getContext(), NuvoAlertDialogBuilder.DialogKind.ERROR, "Error while modifying item");
                    reset();
                }

                public void onResponse(Response response) {
                    if (response instanceof ErrorEvent) {
                        ErrorEvent errorEvent = (ErrorEvent) response;
                        AlertDialogUtils.showAlertDialog(getContext(),
                                NuvoAlertDialogBuilder.DialogKind.ERROR, errorEvent.getErrorMessage());
                    }
                    reset();
                }
            };
            updateItem((QueryResponseEntry) getTag(), valueAt(value.getValue()), callback);
        }

        @Override
        public void onIdle() {
            userDragging = false;
        }
    };

    public SettingsItemSlider(Context context) {
        super(context);
        valueLabel = (TextView) findViewById(R.id.value);
        valueLabel.setText("");
        if (dragThresholdPx == -1) {
            dragThresholdPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        }
    }

    /**
     * Value at a step index: minimum plus index times step.
     */
    protected abstract T valueAt(int index);

    protected abstract NumberProperty<T> createQueryValue(T value);

    /**
     * Takes bar units, shows them, then converts them to a step index before submitting; e.g.
     * scale 5 and progress 15 submit index 3, and integer division drops a partial step.
     */
    private void setProgressAndNotify(int progress, boolean idle) {
        userDragging = true;
        updateProgress(progress);
        progress = scaled ? progress / scale : progress;
        sliderListener.submit(new DebouncedDispatcher.Value(progress));
        if (idle) {
            sliderListener.scheduleIdle();
        }
    }

    @Override
    public void bind(BrowseContext source, QueryResponseEntry entry, int position) {
        // The drag flag survives only a rebind to the same position.
        if (position != this.position) {
            userDragging = false;
        }
        super.bind(source, entry, position);
        setupSeekBar(entry);
        if (!userDragging) {
            updateProgress(toProgress(getValueFromEntry(entry)));
        }
    }

    protected Property<Number> toQueryValue(Number value) {
        return createQueryValue((T) value);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.settings_item_slider;
    }

    /**
     * Moves one step down, 1 unit unscaled or scale units scaled, clamped at 0.
     */
    private void decrease() {
        int progress = seekBar.getProgress() - 1;
        if (scaled) {
            progress = seekBar.getProgress() - scale;
        }
        if (progress < 0) {
            progress = 0;
        }
        updateProgress(progress);
        setProgressAndNotify(progress, true);
    }

    /**
     * Mirror of decrease, clamped at the bar's maximum.
     */
    private void increase() {
        int progress = seekBar.getProgress() + 1;
        if (scaled) {
            progress = seekBar.getProgress() + scale;
        }
        if (progress > seekBar.getMax()) {
            progress = seekBar.getMax();
        }
        updateProgress(progress);
        setProgressAndNotify(progress, true);
    }

    /**
     * Splits the range into whole steps. Fewer than 50 steps are scaled to about 100 units: min 0,
     * max 10 and step 1 give count 10, scale 10 and max 100, while 200 steps give max 200
     * unscaled. A zero step leaves the bar as it was.
     */
    protected final void configureRange() {
        if (stepValue.doubleValue() != 0.0) {
            int count = (int) ((maxValue.doubleValue() - minValue.doubleValue()) / stepValue.doubleValue());
            if (count < 50) {
                scaled = true;
                scale = Math.round(100F / count);
                seekBar.setMax(count * scale);
            } else {
                scaled = false;
                seekBar.setMax(count);
            }
        }
    }

    protected void updateProgress(int progress) {
        seekBar.setProgress(progress);
        T fullValue = valueAt(scaled ? progress / scale : progress);
        // A null or empty unit shows just the value, e.g. "3.5"; otherwise the unit follows after
        // a space, e.g. "3.5 %".
        String prettyValue = TextUtils.isEmpty(unit) ? String.format("%s", fullValue) : String.format("%s %s", fullValue, unit);
        valueLabel.setText(prettyValue);
    }

    /**
     * Inverse of valueAt: (value minus min) / step, truncated, then times scale; min 0, step 0.5,
     * value 2 and scale 10 give 40.
     */
    protected final int toProgress(Number value) {
        int progress = 0;
        if (stepValue.doubleValue() != 0) {
            double range = value.doubleValue() - minValue.doubleValue();
            progress = (int) (range / stepValue.doubleValue());
            progress = scaled ? progress * scale : progress;
        }
        return progress;
    }

    protected abstract T getDefaultStepValue();

    /**
     * Must run before configureRange and any mapping, since those read the minValue, maxValue and
     * stepValue set here; if the property cannot be built, values from an earlier bind stay.
     */
    protected void setupSeekBar(QueryResponseEntry entry) {
        seekBar = (SeekBar) findViewById(R.id.settings_item_slider_seekbar);
        Rect bounds = seekBar.getProgressDrawable().getBounds();
        seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.nuvo_seekbar));
        seekBar.getProgressDrawable().setBounds(bounds);
        try {
            NumberProperty<T> queryValue = (NumberProperty<T>) createFromEntry(entry);
            if (queryValue != null) {
                minValue = queryValue.getMinValue();
                maxValue = queryValue.getMaxValue();
                stepValue = queryValue.getStepValue() == null ? getDefaultStepValue() : queryValue.getStepValue();
                unit = queryValue.getKey();
            }
        } catch (Property.ValueException e) {
            String errMessage = "Can't create QueryValue from " + entry.getDidlXml();
        }

        if (entry.isDisabled() || DIDLUtils.isRestricted(entry)) {
            seekBar.setEnabled(false);
        } else {
            seekBar.setEnabled(true);
        }
        configureRange();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // A new listener is attached on each bind, starting from the progress at that moment.
            private int lastProgress = seekBar.getProgress();
            private boolean smallMove;
            private boolean largeMove;
            private boolean movingDown;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The pixel threshold is compared directly with progress units; e.g. 10 px and
                // step 2 treat jumps under 20 as drags, and a step under 1 counts as 1.
                int smallMoveTreshold = dragThresholdPx * Math.max(1, stepValue.intValue());
                // Each touch is classified once, from its first user change: a jump of at least
                // the threshold, as from a tap far from the thumb, is a large move; anything
                // smaller is a drag.
                if (!largeMove && !smallMove && fromUser) {
                    int diff = Math.abs(progress - lastProgress);
                    if (diff < smallMoveTreshold) {
                        smallMove = true;
                        largeMove = false;

                    } else {
                        largeMove = true;
                        movingDown = progress < lastProgress;
                    }
                }

                // Drags follow the finger and submit each position; for a large move the bar is
                // held where the touch began.
                if (smallMove && fromUser) {
                    if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                        String message = "Changing slider value to " + progress;
                    }
                    setProgressAndNotify(progress, false);
                } else {

                    seekBar.setProgress(largeMove && fromUser ? lastProgress : progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastProgress = seekBar.getProgress();
                smallMove = false;
                largeMove = false;
                userDragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing after a large move steps once toward the tap instead of jumping there.
                // After a drag, a scaled bar snaps to the nearest whole step and submits it, while
                // an unscaled one only schedules idle.
                if (largeMove) {
                    if (movingDown) {
                        decrease();
                    } else {
                        increase();
                    }
                } else {
                    sliderListener.scheduleIdle();
                    if (scaled) {
                        // E.g. scale 10 and progress 47 round to 5, so the bar goes to 50.
                        int progress = Math.round(seekBar.getProgress() / (float) scale);
                        setProgressAndNotify(progress * scale, true);
                    }
                }
            }

        });
    }
}
