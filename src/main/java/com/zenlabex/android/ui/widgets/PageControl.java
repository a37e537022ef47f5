/*
 * Row of page-indicator dots that is rebuilt from scratch each time. setNumberOfPages stores the
 * count and redraws with index 1 highlighted, and rebuildDots replaces every child with freshly
 * drawn dot images.
 */
package com.zenlabex.android.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import us.bridanix.android.R;

public class PageControl extends LinearLayout {

    private int pageCount = 0;

    public PageControl(Context context) {
        this(context, null);
    }

    public PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void rebuildDots(int selectedIndex) {
        removeAllViews();
        // Draws pageCount + 1 dots, and dot 0 is made fully transparent, so the visible dots are
        // indices 1 through pageCount. With 3 pages, 4 images are added and only the last three
        // show.
        for (int i = 0; i <= pageCount; i++) {
            Bitmap bitmap;

            bitmap = Bitmap.createBitmap(
                    (int) getResources().getDimension(R.dimen.nuvo_page_control_dot_horizontal_space),
                    (int) getResources().getDimension(R.dimen.nuvo_page_control_dot_vertical_space),
                    Bitmap.Config.ARGB_8888);

            Paint paint = new Paint();
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);

            int color;

            color = getResources().getColor(R.color.nuvo_page_control_primary);
            // The dot whose index equals selectedIndex takes the highlighted color; an index
            // outside the range highlights none.
            if (i == selectedIndex)
                color = getResources().getColor(R.color.nuvo_page_control_highlighted);

            paint.setColor(color);

            if (i == 0)
                paint.setAlpha(0);

            Canvas canvas = new Canvas(bitmap);
            float dotSize = getResources().getDimension(R.dimen.nuvo_page_control_dot_size);
            // The circle is centred at (dotSize, dotSize) with radius dotSize, so it spans 2 ×
            // dotSize from the bitmap's top-left corner.
            canvas.drawCircle(dotSize, dotSize, dotSize, paint); //Draw circle
            BitmapDrawable dots = new BitmapDrawable(getResources(), bitmap);

            ImageView imageView = new ImageView(getContext());
            imageView.setImageDrawable(dots);
            addView(imageView);
        }

    }

    public void setNumberOfPages(int numberOfPages) {
        pageCount = numberOfPages;
        rebuildDots(1);
    }
}
