/*
 * Shows the agreement text in a WebView, fetching it from BankCardStorage the first time it is
 * needed. onResume sets the caption from the agreement name and, while the text is empty, requests
 * it with handler and shows a cancellable spinner; cancelling closes the screen. The handler's
 * message stores the "val1" string and calls update, which dismisses the spinner and renders the
 * text as HTML. The loaded text stays in the field, so later resumes render it without another
 * request.
 */
package ru.zenrenix.www.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class AgreementTextAct extends CommonAct {

    // region - Fields
    // --------------- Fields ----------------
    private ProgressDialog indicator = null;

    /**
     * handleMessage runs on the thread that created the activity, so it may touch views. Every
     * message calls update, which closes the spinner even when the text is still empty.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.getData() != null) {
                agreement = msg.getData().getString("val1");
            }
            update();
        }
    };
    private String agreement;
    // endregion

    // region - Sys
    // --------------- Sys ----------------
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.text_info);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setCaption();
        if (Utils.isEmpty(agreement)) {
            // indicator stays non-null while a request is pending, so a resume during loading
            // starts neither a second request nor a second spinner.
            if (indicator == null) {
                showLoadingDialog();
            }
        } else {
            update();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    // endregion

    // region - Event handlers
    // --------------- Handlers ----------------
    public void update() {
        closeLoadingDialog();
        if (!Utils.isEmpty(agreement)) {
            WebView webView = (WebView) findViewById(R.id.webView);
            webView.loadDataWithBaseURL(null, agreement, "text/html", "UTF-8", null);
        }
    }
    // endregion

    // region - Private methods
    // --------------- Private methods ----------------
    private void setCaption() {
        TextView caption = (TextView) findViewById(R.id.tv_caption);
        caption.setText(BankCardStorage.getInstance().getAgreementName());
    }

    /**
     * The request is made before the dialog is built, and its reply arrives through handler.
     */
    private void showLoadingDialog() {
        BankCardStorage.getInstance().getAgreementText(handler);
        indicator = new ProgressDialog(this);
        indicator.setMessage(getResources().getString(R.string.s_load_settings));
        indicator.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        indicator.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        indicator.show();
    }

    /**
     * indicator is reset to null after dismissing so a later onResume can start a new load. An
     * IllegalArgumentException from dismiss is logged and ignored.
     */
    private void closeLoadingDialog() {
        if (indicator != null) {
            try {
                indicator.dismiss();
            } catch (IllegalArgumentException e) {
                Logger.error(e);
            }
            indicator = null;
        }
    }
    // endregion

    // region - Public Methods
    // --------------- Public Methods  ----------------
    public static boolean show(Context context) {
        boolean result = false;
        try {
            Intent intent = new Intent(context, AgreementTextAct.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
            result = true;
        } catch (ActivityNotFoundException e) {
        }
        return result;
    }
    // endregion
}
