/*
 * Acts as a trampoline that launches another app for a result. show packs the target intent and
 * request code as extras and starts this activity, which launches the target with
 * startActivityForResult in onResume. onActivityResult hands results for two known request codes
 * to Core.response2Can and finishes in every case. If the extras are missing or a result was
 * already handled, onResume finishes at once.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Logger;

public class ApiAct extends Activity {

    /**
     * This is set once a known result arrives, so a resume after that result does not launch the
     * target again.
     */
    private boolean isResult = false;

    // region - Sys

    // --------------- Sys ----------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);
    }

    @Override
    protected void onResume() {
        Logger.info("ApiAct isIntentExist " + isIntentExist() + " isResult " + isResult);
        super.onResume();
        if (isIntentExist() && !isResult) {
            Intent intent = (Intent) getIntent().getExtras().get("intent");
            int requestCode = getIntent().getExtras().getInt("requestCode");
            try {
                Logger.info("ApiAct startActivityForResult " + intent + " requestCode " + requestCode);
                startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                // A missing target app is reported with a long toast, and the next resume finishes
                // the activity.
                Core.showToastLong(String.format(Core.getString(R.string.err_app_not_found), "2Can"), 0);
            }
            getIntent().getExtras().remove("intent");
            // Clearing the intent makes isIntentExist false on the next resume, so the target is
            // launched only once and the activity then finishes.
            setIntent(null);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info("ApiAct requestCode " + requestCode + " resultCode " + resultCode);
        // Results with other request codes are not forwarded, but they still finish the activity.
        switch (requestCode) {
            // request codes of the 2Can calls
            case 1052688:
            case 1052689:
                Core.response2Can(requestCode, resultCode, data);
                isResult = true;
                break;
        }
        finish();
    }
    // endregion

    // region - Private Methods
    private boolean isIntentExist() {
        // Both keys must be present, because a missing request code would otherwise read as 0 from
        // getInt.
        return getIntent() != null
                && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("intent")
                && getIntent().getExtras().containsKey("requestCode")
                ;
    }
    // endregion

    // region - Public Methods
    // --------------- Public Methods  ----------------
    public static boolean show(final Context context, final Intent intentValue, final int returnCode) {
        boolean result = false;
        try {
            Intent intent = new Intent(context, ApiAct.class);
            intent.putExtra("intent", intentValue);
            intent.putExtra("requestCode", returnCode);
            context.startActivity(intent);
            result = true;
        } catch (final ActivityNotFoundException e) {
        }
        return result;
    }
    // endregion

}
