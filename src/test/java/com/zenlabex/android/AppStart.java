package com.zenlabex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlabex.android.ui.EntryActivity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import us.bridanix.android.R;

/**
 * The start: `mvn -B -ntp test -Dtest=AppStart` (not named like a test, so `mvn test` leaves it out).
 * Launches EntryActivity with the launcher intent, as the phone's launcher does, follows the
 * activities that are started, grants what a user grants at the permission prompts (and types the
 * system password at the LYRIQ flavour's prompt), lets the main looper run while the stand-in devices
 * answer, then prints the screen (the activity and its visible texts) and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(EntryActivity.class, launch).setup().get();
        // the phone's own music, once the first screen is up (its start ran the looper, so the
        // app's service client is registered before the devices report)
        PhoneMusic.add();
        Fragment typedInto = null;
        for (int step = 0; step < 80; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(100);
            ShadowActivity shadow = shadowOf(activity);
            Host.grantPermissions(activity);
            // The LYRIQ flavour asks for the system's password: the user types the stand-in matrix's.
            Fragment prompt = activity instanceof FragmentActivity
                    ? ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("passwordDialog") : null;
            if (prompt != null && prompt != typedInto && prompt.getView() != null) {
                typedInto = prompt;
                ((EditText) prompt.getView().findViewById(R.id.password)).setText(matrixPassword());
                prompt.getView().findViewById(R.id.save_button).performClick();
            }
            Intent next = shadow.getNextStartedActivity();
            // The permission prompt is answered above; every other intent opens the app's screen.
            if (next != null && next.getComponent() != null) {
                activity = Robolectric.buildActivity(classOf(next), next).setup().get();
            }
        }
        System.out.println("Screen: " + activity.getClass().getName());
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }

    private static String matrixPassword() throws Exception {
        try (InputStream in = AppStart.class.getResourceAsStream("/standin/tesla/matrix.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("password");
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
