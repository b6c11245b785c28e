/*
 * Runs a timed, touch-driven "lie detector" screen whose verdict comes from hardware key state
 * rather than any measurement. Pressing the fingerprint button starts two timers: a 6-second one
 * that drives the blinking lights and the scrolling digits, and a 5-second one that ends the scan.
 * At the end of the scan the second timer cancels the first and shows TRUE or FALSE. The key
 * handlers and the timer callbacks share isVolumeKeyPressed and isVolumeUpPressed, so the volume
 * key pressed last before the 5-second mark decides the verdict. Ads are shown when the user
 * leaves, shares, or finishes a scan.
 */
package com.alsadex.liedetector;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.util.Random;

public class DetectorActivity extends AppCompatActivity {

    //initializing StartApp
    private StartAppAd startAppAd = new StartAppAd(this);

    LinearLayout ll;
    TextView tvmsg, tvResult;
    TextView tvCount;
    Vibrator vibrator;
    ImageButton btnBack, btnShare, fingerScan;
    Animation scan;
    CountDownTimer timer;
    View view;
    TextView scanneranimation;
    Animation scanner;
    EqualizerView equalizer,equalizerView;
    /**
     * Position in the three-step light cycle used by blink(); it only ever holds 0, 1 or 2.
     */
    int blinkBackground = 0;
    /**
     * Starts true and is only ever set to true, so the verdict in the 5-second timer is taken from
     * isVolumeUpPressed.
     */
    boolean isVolumeKeyPressed = true;
    /**
     * Stays false until a volume-up key event arrives, so a scan with no volume key press ends in
     * FALSE.
     */
    boolean isVolumeUpPressed = false;
    SharedPreferences sharedPreferences;
    public static final String MyPREFERENCES = "MyPrefs";
    /**
     * Vibration pattern of no delay, 30 ms on and 100 ms off; it repeats from index 0 until
     * vibrator.cancel() is called.
     */
    long[] pattern = {0, 30, 100};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The font is loaded from the APK assets on each create and applied below to the count,
        // message and result views.
        final Typeface digitalFont = Typeface.createFromAsset(getAssets(), "font/digital-7.ttf");
        setContentView(R.layout.activity_detector);
        sharedPreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        // commit() writes synchronously; the flag is set to YES on every creation of this screen.
        editor.putString("USED", "YES");
        editor.commit();

        scan = AnimationUtils.loadAnimation(this, R.anim.move);
        ll = findViewById(R.id.llblink);
        view = findViewById(R.id.scannerbar);
        tvCount = findViewById(R.id.count);
        tvResult = findViewById(R.id.tvresult);
        equalizer = findViewById(R.id.equalizer_view1);
        equalizerView = findViewById(R.id.equalizer_view2);
        fingerScan = findViewById(R.id.fingerprint);
        btnBack = findViewById(R.id.btnBack);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        btnShare = findViewById(R.id.btnShare);
        tvmsg = findViewById(R.id.msg);

        tvCount.setTypeface(digitalFont);
        tvmsg.setTypeface(digitalFont);
        tvResult.setTypeface(digitalFont);

        tvResult.setVisibility(View.GONE);
        scanneranimation = findViewById(R.id.progressbar);
        scanneranimation.setVisibility(View.GONE);
        scanner = AnimationUtils.loadAnimation(this, R.anim.scan);


        // Closes the screen first and then asks the ad library to show an interstitial.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                 /*InterstialAd*/
                startAppAd.showAd(); // show the ad
            }
        });

        // Shares a fixed plain-text store link through the system chooser, then shows an ad and
        // preloads the next one.
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.alsadex.liedetector");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Lie Detector App");

                startActivity(Intent.createChooser(intent, "Share using"));


                /*InterstialAd*/
                startAppAd.showAd(); // show the ad
                startAppAd.loadAd(); // load the next ad

            }
        });

        // Ticks every 100 ms for up to 6 s, but the 5-second scan timer cancels it first. That
        // gives about 50 ticks per scan, and the light cycle repeats every 300 ms.
        final CountDownTimer ct = new CountDownTimer(6000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // While no result is shown, each tick advances the light and draws a new
                // pseudo-random reading.
                if (tvResult.getVisibility() == View.GONE) {
                    blink();
                    Random random = new Random();
                    // nextInt(1111) yields 0 to 1110, so each half ranges from 8888 to 9998. For
                    // example, 9012 and 8950 are shown as "90128950".
                    int first = random.nextInt(1111) + 8888;
                    int second = random.nextInt(1111) + 8888;
                    tvCount.setText(String.valueOf(first) + String.valueOf(second));
                } else {
                    // Once the result is visible, this keeps the light colour in line with the
                    // result text instead of blinking.
                    if (tvResult.getText() == "FALSE") {
                        ll.setBackgroundResource(R.drawable.light_red);
                    } else {
                        ll.setBackgroundResource(R.drawable.light_green);
                    }

                }
            }

            @Override
            public void onFinish() {

            }
        };


        // Returning true consumes ACTION_DOWN, which is what makes the later ACTION_UP for this
        // gesture arrive at this listener.
        fingerScan.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // Starts the light and digit animation, then the looping vibration, and
                    // switches the icons to their dark variants for the scan.
                    ct.start();
                    vibrator.vibrate(pattern, 0);
                    btnBack.setImageResource(R.drawable.back_black);
                    btnShare.setImageResource(R.drawable.share_black);
                    // Hides any earlier verdict so the tick handler goes back to blinking.
                    tvResult.setVisibility(View.GONE);
                    tvmsg.setText("NOW SAY SOMETHING");
                    equalizer.animateBars();
                    equalizerView.animateBars();
                    scanneranimation.setVisibility(View.VISIBLE);
                    scanneranimation.startAnimation(scanner);
                    view.setVisibility(View.VISIBLE);
                    view.startAnimation(scan);
                    equalizer.setVisibility(View.VISIBLE);
                    equalizerView.setVisibility(View.VISIBLE);
                    tvCount.setVisibility(View.VISIBLE);

                    // Only onFinish matters here: after 5 s of holding, it tears down the scan UI
                    // and writes the verdict. A new timer is created on each press and stored in
                    // the field so that ACTION_UP can cancel it.
                    timer = new CountDownTimer(5000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {

                            /*InterstialAd*/
                            startAppAd.showAd(); // show the ad
                            startAppAd.loadAd(); // load the next ad

                            // Stops the repeating vibration started on touch-down. Without this
                            // call it would keep running, because the pattern repeats from index
                            // 0.
                            vibrator.cancel();
                            equalizer.stopBars();
                            equalizerView.stopBars();
                            btnBack.setImageResource(R.drawable.back_white);
                            btnShare.setImageResource(R.drawable.share_white);
                            equalizer.setVisibility(View.GONE);
                            equalizerView.setVisibility(View.GONE);
                            tvCount.setVisibility(View.GONE);
                            tvResult.setVisibility(View.VISIBLE);
                            tvmsg.setText("...RESULT...");
                            view.clearAnimation();
                            scanneranimation.clearAnimation();
                            scanneranimation.setVisibility(View.GONE);
                            view.setVisibility(View.GONE);
                            // The verdict comes from the last volume key seen: volume up gives
                            // TRUE with a green light, otherwise FALSE with a red light. Each
                            // branch cancels the 6-second timer so the light stops blinking.
                            if (isVolumeKeyPressed) {
                                if (isVolumeUpPressed) {
                                    ct.cancel();
                                    tvResult.setText("TRUE");
                                    ll.setBackgroundResource(R.drawable.light_green);
                                } else {
                                    ct.cancel();
                                    tvResult.setText("FALSE");
                                    ll.setBackgroundResource(R.drawable.light_red);
                                }
                            } else {
                                // Coin-flip verdict, used when isVolumeKeyPressed is false.
                                Random random = new Random();
                                boolean isTrue = random.nextBoolean();
                                if (isTrue) {
                                    ct.cancel();
                                    tvResult.setText("TRUE");
                                    ll.setBackgroundResource(R.drawable.light_green);
                                } else {
                                    ct.cancel();
                                    tvResult.setText("FALSE");
                                    ll.setBackgroundResource(R.drawable.light_red);
                                }
                            }

                        }
                    };
                    // The scan timer starts only after every view has been set up for scanning.
                    timer.start();
                } else {
                    // Lifting the finger before 5 s cancels both timers, so onFinish never runs.
                    // The result view then shows whatever text it already holds, which is the
                    // previous verdict or the layout's initial text.
                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        ct.cancel();
                        vibrator.cancel();
                        scanneranimation.clearAnimation();
                        scanneranimation.setVisibility(View.GONE);
                        timer.cancel();
                        view.clearAnimation();
                        view.setVisibility(View.GONE);
                        equalizer.setVisibility(View.VISIBLE);
                        equalizerView.setVisibility(View.VISIBLE);
                        tvCount.setVisibility(View.VISIBLE);
                        equalizerView.stopBars();
                        equalizer.stopBars();
                        equalizer.stopBars();
                        equalizerView.stopBars();
                        btnBack.setImageResource(R.drawable.back_white);
                        btnShare.setImageResource(R.drawable.share_white);
                        equalizer.setVisibility(View.GONE);
                        equalizerView.setVisibility(View.GONE);
                        tvCount.setVisibility(View.GONE);
                        tvResult.setVisibility(View.VISIBLE);
                        tvmsg.setText("...RESULT...");
                    }
                }
                // Every touch action is consumed, including moves and cancels, even though only
                // down and up are handled.
                return true;
            }
        });
    }

    /**
     * Records which volume key was pressed, so a press during the scan sets the verdict. Returning
     * false leaves the key to normal handling, so the volume still changes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        isVolumeKeyPressed = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            isVolumeUpPressed = true;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            isVolumeUpPressed = false;
        }

        // The ad library handles back before the activity closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startAppAd.onBackPressed();
            finish();
        }
        return false;
    }

    /**
     * Mirrors onKeyDown for held volume keys, so holding a key has the same effect on the verdict
     * as tapping it.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        isVolumeKeyPressed = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            isVolumeUpPressed = true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            isVolumeUpPressed = false;
        }
        return false;
    }

    /**
     * Cycles green, off, red and back to green, changing the background once per call; at 100 ms
     * ticks each colour lasts 100 ms.
     */
    private void blink() {
        if (blinkBackground == 0) {
            ll.setBackgroundResource(R.drawable.light_green);
            blinkBackground = 1;
        } else if (blinkBackground == 1) {
            ll.setBackgroundResource(R.drawable.light_off);
            blinkBackground = 2;
        } else {

            ll.setBackgroundResource(R.drawable.light_red);
            blinkBackground = 0;

        }

    }

    /**
     * Only defers to the default back behaviour; the BACK key itself is handled first in
     * onKeyDown.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
