/*
 * Login screen. The ID field is prefilled from Preferences. On OK the ID and password are saved to
 * Preferences, the screen closes and Core starts the app and its connection. Close and the back
 * key finish the screen and close the whole application, while the settings button and the menu
 * key open preferences.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.preferences.PreferencesAct;

public class AuthorizationAct extends CommonAct {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authorization);

        EditText idEdit = (EditText) findViewById(R.id.editId);
        idEdit.setText(Preferences.getLogin());


        findViewById(R.id.btnOk).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View arg0) {
                        okClick();
                    }
                }
        );

        findViewById(R.id.btnClose).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View arg0) {
                        closeClick();
                    }
                }
        );

        findViewById(R.id.btnSetting).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View arg0) {
                        showSetting();
                    }
                }
        );

    }

    /**
     * Back and menu are consumed by returning true; any other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK)
            closeClick();
        else if (keyCode == KeyEvent.KEYCODE_MENU)
            showSetting();
        else
            result = super.onKeyDown(keyCode, event);

        return result;
    }

    public void okClick() {
        EditText idEdit = (EditText) findViewById(R.id.editId);
        EditText passwordEdit = (EditText) findViewById(R.id.editPassword);
        // Both fields must be non-empty, and nothing is trimmed, so a single space counts as
        // input. If a field is empty, a warning toast is shown and the screen stays open.
        if (idEdit == null || passwordEdit == null || idEdit.getText().toString().equals("") || passwordEdit.getText().toString().equals("")) {
            Core.showToast(R.string.warn_not_param);
        } else {
            Preferences.setLogin(idEdit.getText().toString());
            Preferences.setPassword(passwordEdit.getText().toString());
            finish();
            Core.startAppAndConnect();
        }
    }

    public void closeClick() {
        finish();
        Core.closeApplication();
    }

    public void showSetting() {
        PreferencesAct.show(this);
    }

    /**
     * This returns false only when the activity cannot be resolved.
     */
    public static boolean show(Context context) {
        boolean result = false;
        try {
            context.startActivity(new Intent(context, AuthorizationAct.class));
            result = true;
        } catch (ActivityNotFoundException e) {
        }
        return result;
    }

}
