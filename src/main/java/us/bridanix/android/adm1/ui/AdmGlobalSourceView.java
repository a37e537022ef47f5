/*
 * Shows a source tile whose art is always the bundled default album image, never the zone's own
 * art. The image is decoded on a background task and sampled to the larger screen dimension of the
 * content layout. It then appears on the background view. Only the newest task may update the
 * view, and any pending task is cancelled on detach. The title always shows the source's own name.
 */
package us.bridanix.android.adm1.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;

import com.zenlabex.android.utils.ImageUtils;
import com.zenlabex.android.utils.ViewUtils;

import us.bridanix.android.R;

public class AdmGlobalSourceView extends AdmSourceView {

    /**
     * Holds the one decode in flight; starting a new one cancels the old one first.
     */
    private AsyncTask artTask;

    public AdmGlobalSourceView(Context context) {
        super(context);
    }

    @Override
    public void loadArtFromZone() {
        // Goes straight to the fallback path, so zone art is never loaded here.
        onArtLoadFailed();
    }

    @Override
    protected void onArtLoadFailed() {
        Rect screenBounds = ViewUtils.getScreenBounds(contentLayout);
        // A square target from the longer side; for example, a 1080 by 1920 px screen asks for a
        // 1920 by 1920 sample.
        final int size = Math.max(screenBounds.width(), screenBounds.height());

        if (artTask != null) {
            artTask.cancel(true);
            artTask = null;
        }

        artTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return ImageUtils.decodeSampledResource(getResources(), R.drawable.default_album_art, size, size);
            }

            @Override
            protected void onCancelled() {
                // Cleared only if this is still the current task, so a newer task started after
                // the cancel keeps its reference.
                if (artTask == this) {
                    artTask = null;
                }
            }

            @Override
            protected void onPostExecute(Object art) {
                // A task cancelled after its decode finished may still get here, so the check
                // keeps its bitmap off the view.
                if (!isCancelled() && art instanceof Bitmap) {
                    Bitmap bmp = (Bitmap) art;
                    backgroundView.setImageBitmap(bmp);
                    backgroundView.setVisibility(View.VISIBLE);
                }
                artTask = null;
            }
        };

        artTask.execute();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (artTask != null) {
            artTask.cancel(true);
            artTask = null;
        }
    }

    @Override
    protected void setAlbumArt(Bitmap bmp) {
        backgroundView.setImageBitmap(bmp);
    }

    @Override
    protected void setTitle(String title) {
        // The given title is ignored; the bound source's name is always shown.
        super.setTitle(source.name);
    }
}
