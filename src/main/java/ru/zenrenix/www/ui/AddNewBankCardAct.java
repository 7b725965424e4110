/*
 * Collects a phone number and e-mail for a new bank card and returns them to the calling activity
 * as a result. setControl wires the widgets once in onCreate. update runs on every resume and
 * after each agreement tap: it shows or hides the agreement views according to BankCardStorage,
 * and it enables the add button only when no agreement is required or the box is checked.
 * Submitting, by the button or by the e-mail field's editor action, puts a BankCard under the
 * "BANK_CARD" extra, sets RESULT_OK and finishes, so the caller's onActivityResult receives the
 * card.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.BankCard.BankCard;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;

public class AddNewBankCardAct extends CommonAct {

    /**
     * These fields are assigned in setControl right after the layout is set, before any listener
     * can fire, because setResult reads their text when it builds the card.
     */
    private EditText phone;
    private EditText email;

    // region - Sys
    // --------------- Sys ----------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_new_bank_card);
        setControl();
    }

    @Override
    protected void onResume() {
        super.onResume();
        update();
    }
    // endregion

    // region - Private Methods
    // --------------- Private Methods  ----------------
    private void setControl() {
        phone = (EditText)findViewById(R.id.et_phone);
        email = (EditText)findViewById(R.id.et_e_mail);

        // Any editor action in the e-mail field submits the form when the add button is enabled,
        // and returning true consumes the event.
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (findViewById(R.id.btn_add_new_card).isEnabled()) {
                    setResult();
                }
                return true;
            }
        });

        findViewById(R.id.btn_add_new_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult();
            }
        });

        // A tap on the box has already toggled it, so only the button state and visibility need
        // refreshing.
        findViewById(R.id.cb_assent_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update();
            }
        });

        // The label works as part of the checkbox: it flips the box by hand and then refreshes, so
        // the add button follows the new state.
        findViewById(R.id.tv_assent_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCheckBoxAssentOffer();
                update();
            }
        });

        findViewById(R.id.tv_goto_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgreementTextAct.show(AddNewBankCardAct.this);
            }
        });
    }

    /**
     * This flips the box without going through its click listener, so the caller must run update
     * itself.
     */
    private void changeCheckBoxAssentOffer() {
        CheckBox cb_assent_offer = (CheckBox)findViewById(R.id.cb_assent_agreement);
        cb_assent_offer.setChecked(!cb_assent_offer.isChecked());
    }

    /**
     * isUseAgreement is read once per call and drives every view below. For example, with the
     * agreement in use and the box unchecked, the button is disabled and all three agreement views
     * are visible. When the agreement is not in use, the button is enabled whatever the box holds
     * and the views are gone.
     */
    private void update() {
        boolean isUseAgreement = BankCardStorage.getInstance().isUseAgreement();
        CheckBox cbAssentOffer = (CheckBox)findViewById(R.id.cb_assent_agreement);
        findViewById(R.id.btn_add_new_card).setEnabled(!isUseAgreement || cbAssentOffer.isChecked());

        findViewById(R.id.cb_assent_agreement).setVisibility((isUseAgreement) ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_assent_agreement).setVisibility((isUseAgreement) ? View.VISIBLE : View.GONE);
        TextView tvGotoAgreement = ((TextView)findViewById(R.id.tv_goto_agreement));
        tvGotoAgreement.setVisibility((isUseAgreement) ? View.VISIBLE : View.GONE);
        // The name is underlined from index 0 to its full length so it reads as a link; the text
        // is set only when the link is shown.
        if (isUseAgreement) {
            String agreementName = BankCardStorage.getInstance().getAgreementName();
            SpannableString content = new SpannableString(agreementName);
            content.setSpan(new UnderlineSpan(), 0, agreementName.length(), 0);
            tvGotoAgreement.setText(content);
        }
    }

    /**
     * This overloads Activity.setResult; the two-argument call inside is the framework method. The
     * fields' editable text goes straight into the BankCard constructor.
     */
    private void setResult() {
        Intent intent = new Intent()
                .putExtra("BANK_CARD", new BankCard(phone.getText(), email.getText()));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    // endregion

    // region - Public Methods
    // --------------- Public Methods  ----------------
    public static boolean show(Activity activity, int returnCode) {
        boolean result = false;
        try {
            Intent intent = new Intent(activity, AddNewBankCardAct.class);
            activity.startActivityForResult(intent, returnCode);
            result = true;
        } catch (ActivityNotFoundException e) {
        }
        return result;
    }
    // endregion

}
