/*
 * Takes a snapshot of the Zello SDK app state at construction and reduces it to an availability
 * flag, a busy flag and a localized status message. The message stays empty while the app is
 * signed in.
 */
package ru.zenrenix.www.misc;

import android.app.Activity;

import com.zello.sdk.AppState;

import ru.zenrenix.www.R;

public class AppZelloState {
    public String state = "";
    public boolean available = false;

    public AppZelloState(Activity activity, AppState appState) {
        parse(activity, appState);
    }

    public boolean isBusy = false;

    /**
     * The checks run in priority order, and the first true one sets the message. available becomes
     * true only when the app is installed and signed in. isBusy is copied before any check, so it
     * is set even when the app is missing.
     */
    private void parse(Activity activity, AppState zelloState) {
        available = false;
        isBusy = zelloState.isBusy();
        if (!zelloState.isAvailable()) {
            state = activity.getString(R.string.ptt_app_not_installed);
        } else {
            if (zelloState.isSignedIn()) {
                available = true;
            } else if (zelloState.isSigningIn()) {
                state = activity.getString(R.string.ptt_app_is_signing_in);
            } else if (zelloState.isSigningOut()) {
                state = activity.getString(R.string.ptt_app_is_signing_out);
            } else if (zelloState.isWaitingForNetwork()) {
                state = activity.getString(R.string.ptt_app_is_waiting_to_reconnect);
            } else if (zelloState.isReconnecting()) {
                // The localized template has a %seconds% placeholder, which is replaced with the
                // reconnect timer; for example a timer of 15 gives "15".
                state = activity.getString(R.string.ptt_app_is_reconnecting).replace("%seconds%", Integer.toString(zelloState.getReconnectTimer()));
            } else {
                state = activity.getString(R.string.ptt_app_is_signed_out);
            }
        }
    }
}
