/*
 * Base activity for the app's screens. Before the layout is built it applies the saved theme and
 * remembers the theme and language, and on every resume it checks them again and restarts itself
 * if either changed. It stops early when Core no longer holds a main activity, and it tells Core
 * which activity is in the foreground. It also starts and ends an analytics session around onStart
 * and onStop, checks installed packages against a banned list, and maps the camera key and a
 * configurable alarm button to Core.alarm().
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.ui.preferences.PreferencesFunctionalAct;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.view.AnimLongClickView;
import ru.zenrenix.www.view.ImgButton;

public class CommonAct extends Activity {

    /**
     * Theme and language captured in onCreate; onResume compares them against Preferences to
     * decide whether the screen must be rebuilt.
     */
    private int theme;
    private String lang;

    /**
     * setTheme comes before super.onCreate so the saved theme is in place before any subclass
     * inflates its layout. When appUnloadedFromMemory() has already finished the activity, the
     * volume and screen-timeout setup is skipped.
     */
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Preferences.getTheme());
        getCurrentPreferences();

        super.onCreate(savedInstanceState);

        if (!appUnloadedFromMemory()) {
            // Volume keys adjust the media stream while this activity is shown.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            if (Preferences.getNoScreenTimeout()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Null views are ignored; false means GONE, so the hidden view also gives up its layout space.
     */
    protected void setViewVisibility(View view, boolean visibility) {
        if (view != null) {
            view.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing if the id is missing or the view is not a TextView.
     */
    protected void setTextInTextView(int id, String text) {
        View view = findViewById(id);
        if ((view != null) && (view instanceof TextView)) {
            ((TextView) view).setText(text);
        }
    }

    protected void onStart() {
        super.onStart();
        // The analytics session spans onStart to onStop of each activity built on this class.
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The camera hardware key raises the alarm; the result of Core.alarm() tells Android
        // whether the key was consumed.
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            return Core.alarm();
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    protected void onPause() {
        super.onPause();
        // Cleared here and set again in onResume, so Core's foreground reference follows whichever
        // activity is currently resumed.
        Core.setActivityOnFirstPlane(null);
    }

    protected void onResume() {
        super.onResume();
        // The banned-package check runs first, then the screen restarts if theme or language
        // changed while it was in the background, and only then does it register as foreground.
        checkBannedAppList();
        checkNeedReCreateAct();
        Core.setActivityOnFirstPlane(this);
        if (Core.needUpdateGoogleService && Preferences.isUseGoogleService()) {
            // The flag is reset before the dialog so the warning appears once each time Core
            // raises it, and only when use of Google services is enabled.
            Core.needUpdateGoogleService = false;
            showWarningNeedUpdateGoogleService();
        }
    }

    public void finish() {
        super.finish();
    }

    private void showWarningNeedUpdateGoogleService() {
        DialogMsg dlg = new DialogMsg(this);
        // The OK button opens the Google Play services page in the store app; the other button
        // opens the functional preferences screen.
        dlg.showMessageWithOkAndCancel(R.string.warning, R.string.warn_need_install_or_update_gms,
                R.string.warn_can_off_use_gs, R.string.s_update, R.string.btn_setting, new DialogMsg.IDialogQuestionListener() {
                    public void onResult(boolean result) {
                        if (result) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.google.android.gms"));
                            startActivity(intent);
                        } else {
                            PreferencesFunctionalAct.show(CommonAct.this);
                        }
                    }
                });
    }

    /**
     * Returns true when Core has no main activity, meaning the process was started straight into
     * this screen. It then finishes this activity, and either starts Core's service if there is
     * one or ends the process with System.exit(0).
     */
    private boolean appUnloadedFromMemory() {
        if (Core.getMainActivity() == null) {
            try {
                // A NullPointerException from finish() is only logged, so the restart or exit
                // below still runs.
                finish();
            } catch (NullPointerException e) {
                Logger.error(e);
            }
            if (Core.getTMService() != null) {
                Core.getTMService().start();
            } else {
                System.exit(0);
            }
            return true;
        }
        return false;
    }

    /**
     * Merges the server-supplied list with the one in resources and scans installed applications.
     * A match counts only when the package has a launch intent and is not this app itself. The
     * first match shows a dialog, and any answer to it closes the application; the scan stops
     * there so only one dialog appears. An empty merged list skips the package query entirely.
     */
    private void checkBannedAppList() {
        List<ApplicationInfo> packages;
        PackageManager pm;
        ArrayList<String> bannedApp = new ArrayList<String>(ServerSettings.getBannedAppList());
        bannedApp.addAll(Arrays.asList(getResources().getStringArray(R.array.bannedAppList)));
        if (!bannedApp.isEmpty()) {
            pm = getApplication().getPackageManager();
            packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages) {
                if ((pm.getLaunchIntentForPackage(packageInfo.packageName) != null)
                        && bannedApp.contains(packageInfo.packageName)) {
                    if (!packageInfo.packageName.equals(getApplication().getPackageName())) {
                        DialogMsg dlg = new DialogMsg(this);
                        String msg = getString(R.string.err_banned_app_found_msg,
                                packageInfo.loadLabel(pm).toString());
                        dlg.showMessageWithOk(R.string.err_banned_app_found_title, msg, new DialogMsg.IDialogQuestionListener() {
                            public void onResult(boolean result) {
                                Core.closeApplication();
                            }
                        });
                        return;
                    }
                }
            }
        }
    }

    /**
     * Only enabled, visible ImgButton views blink; anything else, including null, is ignored.
     */
    protected void setBlinkedInImgButton(View view) {
        if ((view != null) && (view instanceof ImgButton) && (view.isEnabled() && (view.getVisibility() == View.VISIBLE))) {
            ((ImgButton) view).startBlink(10);
        }
    }

    public void configureAlarmButton(int id) {
        // The view with this id must be an ImgButton, otherwise the cast throws
        // ClassCastException; a missing id gives null, which the overload accepts.
        Button button = (Button) findViewById(id);
        configureAlarmButton((ImgButton) button);
    }

    /**
     * Visibility follows the server's alarm-access flag; when the button is hidden, its existing
     * listeners are left as they were. Long-press mode needs both the server flag and a
     * topmostView in the layout, and that view must be an AnimLongClickView.
     */
    public void configureAlarmButton(ImgButton button) {
        View anim = findViewById(R.id.topmostView);
        if (button != null) {
            button.setVisibility(ServerSettings.isAccessAlarmButton() ? View.VISIBLE : View.GONE);
            if (ServerSettings.isAccessAlarmButton()) {
                button.setLongClickable(ServerSettings.isUseLongPressAlarm() && (anim != null));
                if (ServerSettings.isUseLongPressAlarm() && (anim != null)) {
                    button.setAnimView((AnimLongClickView) anim);
                    button.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View view) {
                            return Core.alarm();
                        }
                    });
                    // Clearing the other listener in each branch leaves exactly one gesture that
                    // raises the alarm, even if the button was set up earlier in the other mode.
                    button.setOnClickListener(null);
                } else {
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Core.alarm();
                        }
                    });
                    button.setOnLongClickListener(null);
                }
            }
        }
    }

    private void getCurrentPreferences() {
        theme = Preferences.getTheme();
        // Uses the same key and default as checkNeedReCreateAct, so the two values compare like
        // with like.
        lang = Preferences.getString("lang", "default");
    }

    private void checkNeedReCreateAct() {
        if ((Preferences.getTheme() != theme)
                || (!Preferences.getString("lang", "default").equals(lang))) {
            reCreateActivity();
        }
    }

    /**
     * Starts a fresh instance of the same concrete class with the original extras, then finishes
     * this one, so onCreate applies the new theme and language.
     */
    protected void reCreateActivity() {
        Intent intent = new Intent(getBaseContext(), getClass());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
        finish();
    }
}
