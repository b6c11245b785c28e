/*
 * Robolectric tests that launch DetectorActivity from the manifest and drive it as a user would.
 * Touches go to the fingerprint view, volume and back keys go through the activity, and the main
 * looper is advanced by hand. The tests then read lights, text, vibration, animations and started
 * intents through Robolectric shadows. Each test gets a newly launched activity from launch(), so
 * no scan state carries over between tests.
 */
package com.alsadex.liedetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetectorActivityTest {

    /**
     * Replaced before every test by launch(), so tests never share one activity instance.
     */
    private DetectorActivity activity;

    /** Launches the activity the way a phone does: from the manifest's launcher intent. */
    @Before
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The component comes from the manifest's launcher entry. If that entry names any class
        // other than DetectorActivity, the cast below fails before any test runs.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so views and
        // preferences exist before the first assertion.
        activity = (DetectorActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void startOpensDetectorScreen() {
        assertNotNull(activity.findViewById(R.id.fingerprint));
        // Opening the screen must store "YES" under USED in the MyPrefs preferences.
        assertEquals("YES", activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                .getString("USED", null));
        assertEquals(View.GONE, text(R.id.tvresult).getVisibility());
    }

    @Test
    public void holdingScansWithLightsDigitsVibrationAndAnimations() {
        // The list is seeded with the starting light so that only changes are recorded. The loop
        // below appends a light only when it differs from the last entry.
        List<Integer> lights = new ArrayList<>(Arrays.asList(light()));
        touch(MotionEvent.ACTION_DOWN);
        runTasksFor(250, () -> {
            if (light() != lights.get(lights.size() - 1)) {
                lights.add(light());
            }
        });

        // Within the first 250 ms of a held touch the blink background must go off, green, off,
        // red, in exactly that order.
        assertEquals(Arrays.asList(R.drawable.light_off, R.drawable.light_green, R.drawable.light_off,
                R.drawable.light_red), lights);
        assertEquals("NOW SAY SOMETHING", text(R.id.msg).getText().toString());
        String count = text(R.id.count).getText().toString();
        // The count must be eight digits whose two four-digit halves each lie in 8888..9998. For
        // example, "90129500" passes, but "88870000" fails on both halves.
        assertTrue(count, count.matches("\\d{8}"));
        for (String half : new String[] {count.substring(0, 4), count.substring(4)}) {
            assertTrue(count, Integer.parseInt(half) >= 8888 && Integer.parseInt(half) <= 9998);
        }
        assertTrue(vibrator().isVibrating());
        // The pattern means start at once, vibrate 30 ms, pause 100 ms. A repeat index of 0 loops
        // the whole pattern from its start.
        assertTrue(Arrays.equals(new long[] {0, 30, 100}, vibrator().getPattern()));
        assertEquals(0, vibrator().getRepeat());
        assertTrue(equalizer(R.id.equalizer_view1).isAnimating());
        assertTrue(equalizer(R.id.equalizer_view2).isAnimating());
        assertTrue(activity.findViewById(R.id.scannerbar).getAnimation().hasStarted());
        assertTrue(activity.findViewById(R.id.progressbar).getAnimation().hasStarted());
        // The back icon switches to the black drawable while scanning. assertScanEndedWith expects
        // it to be white again afterwards.
        assertEquals(R.drawable.back_black, imageId(R.id.btnBack));
    }

    @Test
    public void verdictFollowsTheLastVolumeKey() {
        // Volume up pressed before a full 5000 ms scan must end on "TRUE" with the green light.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        touch(MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertScanEndedWith("TRUE", R.drawable.light_green);

        // A long press of volume down, called directly rather than dispatched, flips the next
        // verdict. The second scan must end on "FALSE" with red.
        activity.onKeyLongPress(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        touch(MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertScanEndedWith("FALSE", R.drawable.light_red);
    }

    @Test
    public void earlyReleaseStopsTheScanWithoutVerdict() {
        touch(MotionEvent.ACTION_DOWN);
        // Advancing 250 ms gets the scan past its start before the finger lifts.
        runTasksFor(250, () -> { });
        touch(MotionEvent.ACTION_UP);
        // The light at release must still show after 6000 ms more. The scan ends with a visible
        // but empty result.
        int light = light();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));

        assertScanEndedWith("", light);
    }

    @Test
    public void shareOpensChooserForTheStoreLink() {
        activity.findViewById(R.id.btnShare).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share using", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser wraps the actual SEND intent in EXTRA_INTENT. The text, type and subject are
        // checked on that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.alsadex.liedetector",
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Lie Detector App", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void backButtonClosesTheActivity() {
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyClosesTheActivityAndVolumeKeyDoesNot() {
        // A volume key must not close the screen; only the back key that follows does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    /** Checks a stopped scan: the result shown with this text on this light, all else still. */
    private void assertScanEndedWith(String result, int light) {
        assertEquals(View.VISIBLE, text(R.id.tvresult).getVisibility());
        assertEquals(result, text(R.id.tvresult).getText().toString());
        assertEquals(light, light());
        assertEquals("...RESULT...", text(R.id.msg).getText().toString());
        assertFalse(vibrator().isVibrating());
        for (int id : new int[] {R.id.equalizer_view1, R.id.equalizer_view2}) {
            assertFalse(equalizer(id).isAnimating());
            assertEquals(View.GONE, equalizer(id).getVisibility());
        }
        for (int id : new int[] {R.id.scannerbar, R.id.progressbar, R.id.count}) {
            assertNull(activity.findViewById(id).getAnimation());
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        assertEquals(R.drawable.back_white, imageId(R.id.btnBack));
        assertEquals(R.drawable.share_white, imageId(R.id.btnShare));
    }

    private void touch(int action) {
        // The event has zero times and coordinates. It goes straight to the fingerprint view's
        // touch handling, bypassing the window.
        activity.findViewById(R.id.fingerprint).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Runs the main looper one task at a time: idleFor overshoots while the scan animates. */
    private void runTasksFor(long millis, Runnable afterEachTask) {
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            afterEachTask.run();
        }
    }

    private int light() {
        // Returns the drawable resource id the llblink background was created from, so it can be
        // compared with R.drawable ids.
        return shadowOf(activity.findViewById(R.id.llblink).getBackground()).getCreatedFromResId();
    }

    private int imageId(int id) {
        // Same lookup as light(), but for an ImageView's image drawable.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private ShadowVibrator vibrator() {
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
    }

    private EqualizerView equalizer(int id) {
        return (EqualizerView) activity.findViewById(id);
    }

    private TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }
}
