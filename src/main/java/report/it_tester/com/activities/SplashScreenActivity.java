/*
 * Shows a full-screen splash while Picasso loads a background bitmap into the root layout and one
 * of two images into the content view, then opens MainActivity after a fixed delay. The image is
 * chosen by the string getInstrumentModelFromShared returns. onCreate starts the image loads, and
 * onPostCreate arms a timer on a handler. The timer's runnable starts MainActivity and finishes
 * this screen, and onDestroy drops any pending timer so a destroyed splash never launches the main
 * screen itself.
 */
package report.it_tester.com.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import report.it_tester.com.R;

public class SplashScreenActivity extends GeneralActivity {

    private static final boolean AUTO_HIDE = true;
    /**
     * Milliseconds the splash stays up before MainActivity opens; onPostCreate passes it to
     * delaygoToMain.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private static final int UI_ANIMATION_DELAY = 300;
    private final Handler mHideHandler = new Handler();
    /**
     * Posts mGoMainRunnable on the main looper, kept apart from the hide handler so
     * removeCallbacks in onDestroy and delaygoToMain only touch the navigation timer.
     */
    private final Handler mGoMainHandler = new Handler();
    private ImageView mContentView;
    // Picasso holds a Target only weakly, so the background's is kept here until it is delivered.
    private Target mBackgroundTarget;
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlineApi")
        @Override
        public void run() {
            mContentView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };

    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };

    private final Runnable mGoMainRunnable = new Runnable() {
        @Override
        public void run() {
            openMainActivity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);


        mContentView = findViewById(R.id.fullscreen_content_image);

        final RelativeLayout backLayout = findViewById(R.id.backLayout);
        // A Target is used instead of a view because the bitmap becomes the layout's background
        // drawable; Picasso runs these callbacks on the main thread, so setBackground is allowed
        // here.
        Picasso.with(this).load(R.drawable.splash_background).into(mBackgroundTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                backLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                Log.e("TAG", "FAILED");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log.e("TAG", "Prepare Load");
            }
        });

        // Only that exact model string, ignoring case, selects the first image; any other value,
        // including an empty one, falls through to the second image.
        if (getInstrumentModelFromShared().equalsIgnoreCase("6133")) {
            Picasso.with(this).load(R.drawable.ca6133).into(mContentView);

        } else {
            Picasso.with(this).load(R.drawable.mx535).into(mContentView);
        }

    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Arming the timer here, after onCreate has built the views, starts one countdown per
        // activity instance.
        delaygoToMain(AUTO_HIDE_DELAY_MILLIS);
    }

    /**
     * Left empty so Back does not close the splash; only the timer leaves it.
     */
    @Override
    public void onBackPressed() {

    }


    /**
     * go to Main screen
     */

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // finish() removes the splash from the back stack, so Back in MainActivity does not return
        // here.
        finish();
    }

    /**
     * A splash that is recreated (e.g. on rotation) posts its own timer, so this one's is dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mGoMainHandler.removeCallbacks(mGoMainRunnable);
    }

    private void delaygoToMain(int delayMillis) {
        // Removing first keeps at most one pending navigation, so a repeated call restarts the
        // delay instead of opening MainActivity twice.
        mGoMainHandler.removeCallbacks(mGoMainRunnable);
        mGoMainHandler.postDelayed(mGoMainRunnable, delayMillis);
    }
}
