/*
 * Launch screen that shows a loading layout, starts the app's service through Core, asks for fine
 * location permission and registers itself with Core on every start. After it has been paused
 * once, each later resume opens the parking list while the service exists and the app is not
 * closing. New intents pass their data and extras on to Core, and destroying this activity ends
 * the process.
 */
package ru.zenrenix.www.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;

import com.flurry.android.FlurryAgent;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Logger;

public class MainAct extends Activity {

    private static final int REQUEST_LOCATION = 608;
    /**
     * Static, so it outlives activity recreation; it is set on the first pause and never reset in
     * this class.
     */
    private static boolean secondStart = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);
        // The service start is posted to the main thread's message queue, so it runs after
        // onCreate has returned.
        startService(getIntent().getExtras());
        requestPermission();
    }

    private void requestPermission() {
        // The request is made only when the permission is not yet granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            String[] perm = {Manifest.permission.ACCESS_FINE_LOCATION};
            ActivityCompat.requestPermissions(this, perm, REQUEST_LOCATION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The parking list is skipped on the first resume, before any pause has happened.
        if ((Core.getTMService() != null) && secondStart && (!Core.isClosedApp())) {
            ParkListAct.show(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // Failures while handling the intent's data are logged, so the extras below are still
            // stored.
            Core.responseLifePay(intent.getData());
        } catch (Exception e) {
            Logger.error(e);
        }
        if ((intent != null) && (intent.getExtras() != null)) {
            Core.setMainActBundle(intent.getExtras());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        secondStart = true;
    }

    @Override
    protected void onStart() {
        // Core gets this activity before the superclass start runs.
        Core.setMainActivity(this);
        super.onStart();

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ending the process here takes down everything else running in it along with this
        // activity.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back closes this activity, which through onDestroy also ends the process.
                finish();
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    private void startService(final Bundle bundle) {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Core.startService(MainAct.this, bundle);
            }
        }.sendEmptyMessage(0);
    }
}
