/*
 * A zone grid with a fixed four columns and no vertical scrollbar. It measures itself to the full
 * height of all its rows, so the layout around it decides how much is shown.
 */
package us.bridanix.android.adm1.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.zenlabex.android.utils.LogUtils;

public class AdmZoneGridView extends GridView {

    static {
        LogUtils.tagFor(AdmZoneGridView.class);
    }

    public static final Integer numColumns = 4;

    @SuppressWarnings("unused")
    public AdmZoneGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configure();
    }

    @SuppressWarnings("unused")
    public AdmZoneGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    @SuppressWarnings("unused")
    public AdmZoneGridView(Context context) {
        super(context);
        configure();
    }

    @SuppressWarnings( { "deprecation", "NullableProblems" })
    private void configure() {
        setVerticalScrollBarEnabled(false);
        setNumColumns(numColumns);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int unused) {
        // Let the grid take as much height as it needs so that all rows are shown
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
