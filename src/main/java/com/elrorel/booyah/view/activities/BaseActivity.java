/*
 * Base activity that records itself as the application's current activity on resume. It drops that
 * record on pause and destroy, but only while the record still points at it. Each resume also
 * clears push notifications and sends a screen-view hit whose screen name is the concrete class
 * name. Touch handling counts quick two-finger taps and opens a secret menu dialog on the fifth
 * one.
 */
package com.elrorel.booyah.view.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MotionEvent;

import com.google.android.gms.analytics.Fields;
import com.google.android.gms.analytics.HitBuilders;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.network.NetworkManager;
import com.elrorel.booyah.parse.BooyahPushBroadcastReceiver;
import com.elrorel.booyah.view.fragments.SecretMenuFragment;

public class BaseActivity extends Activity {

    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Counts consecutive two-finger taps; reset when a gap exceeds 300 ms or when the menu opens.
     */
    private int showSecretMenuTapsCount;
    /**
     * Time of the last counted tap in epoch milliseconds; zero means no tap yet, so the first tap
     * always restarts the count.
     */
    private long showSecretMenuLastTap;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSecretMenuTapsCount = 0;
        showSecretMenuLastTap = 0;
        NetworkManager.checkNetworkConnectivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BooyahApplication.setCurrentActivity(this);
        BooyahPushBroadcastReceiver.clearNotifications();
        BooyahApplication.tracker().set(Fields.SCREEN_NAME, this.getClass().getName());
        BooyahApplication.tracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final long currentTap = System.currentTimeMillis();
        boolean handled = false;

        // Only the moment a second finger lands counts as a tap; any other event goes to the
        // default handler.
        if (event.getPointerCount() == 2 && event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            // A gap over 300 ms starts a new sequence. Example: taps at 0, 200, 450, 700 and 900
            // ms reach a count of 5 and open the menu. A tap at 1300 ms instead would reset the
            // count to 1.
            if (currentTap - showSecretMenuLastTap > 300) {
                showSecretMenuTapsCount = 0;
            }

            showSecretMenuTapsCount++;
            if (showSecretMenuTapsCount == 5) {
                showSecretMenuTapsCount = 0;
                // Zeroing the time means the next tap begins a fresh sequence.
                showSecretMenuLastTap = 0;
                showSecretMenu();
            } else {
                showSecretMenuLastTap = currentTap;
            }

            handled = true;
        } else {
            handled = super.onTouchEvent(event);
        }

        return handled;
    }

    private void showSecretMenu() {
        final FragmentManager fm = getFragmentManager();
        final SecretMenuFragment secretMenuFragment = new SecretMenuFragment();
        secretMenuFragment.show(fm, "dialog");
    }

    // this is how we ignore possible leaks regarding references to activities
    private void clearReferences() {
        // Clears the record only when it is this activity, so another activity already recorded as
        // current is left in place.
        final Activity currActivity = BooyahApplication.getCurrentActivity();
        if (this.equals(currActivity)) {
            BooyahApplication.setCurrentActivity(null);
        }
    }

}
