/*
 * Sets the contract for a dashboard row that is also a drop zone: it binds to a holder and id,
 * reports its id publicly and can draw itself highlighted.
 */
package us.bridanix.android.adm1.ui;

import android.content.Context;
import android.util.AttributeSet;

public abstract class AdmDashboardListItem extends AdmDropZone
{
    public AdmDashboardListItem(Context context) {
        super(context);
    }

    public AdmDashboardListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdmDashboardListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Subclasses read the given id as they need; the container subclass looks it up as a zone id.
     */
    public abstract void bind(AdmSourceHolder holder, String sourceId);

    @Override
    public abstract String getSourceId();

    public abstract void setHighlighted(boolean selected);
}
