/*
 * Shows a driver alarm built from intent extras through DriverAlarmInfo: a message, a call button
 * and a map button. onCreate and onNewIntent run the same three setup steps, so a later alarm
 * routed to the existing screen replaces what it shows. The call button is hidden without a phone
 * number. The map button appears only with non-zero coordinates and the navigator preference on,
 * and it starts navigation to a one-point route.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.ImgButton;

public class DriverAlarmAct extends CommonAct {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_alarm);

        TMDriverClasses.DriverAlarmInfo driverAlarmInfo = new TMDriverClasses.DriverAlarmInfo(getIntent().getExtras());

        // Closes when both the driver name and crew code are empty. The setup below still runs on
        // this pass, because finish does not return from onCreate.
        if (Utils.isEmpty(driverAlarmInfo.driverName)&& Utils.isEmpty(driverAlarmInfo.crewCode)) {
            finish();
        }

        setMessageText(driverAlarmInfo.getText(this));
        setCallDriverButton(driverAlarmInfo.driverPhone);
        setMapButton(driverAlarmInfo.lat, driverAlarmInfo.lon, driverAlarmInfo.crewCode);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest alarm rather than the one that first opened the
        // screen.
        setIntent(intent);
        TMDriverClasses.DriverAlarmInfo driverAlarmInfo = new TMDriverClasses.DriverAlarmInfo(intent.getExtras());
        setMessageText(driverAlarmInfo.getText(this));
        setCallDriverButton(driverAlarmInfo.driverPhone);
        setMapButton(driverAlarmInfo.lat, driverAlarmInfo.lon, driverAlarmInfo.crewCode);
    }

    private void setMessageText(String text) {
        TextView messageText = (TextView) findViewById(R.id.tv_message_text);
        messageText.setText(text);
    }

    private void setCallDriverButton(final String phone) {
        ImgButton btnCallDriver = (ImgButton) findViewById(R.id.btn_call_driver);
        btnCallDriver.setVisibility(Utils.isEmpty(phone) ? View.GONE : View.VISIBLE);
        // The listener is set even when the button is hidden, and each setup replaces it, so a tap
        // dials the latest phone number.
        btnCallDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Core.makeCall(phone);
            }
        });
    }

    private void setMapButton(final double lat, final double lon, final String crewCode) {
        ImgButton btnMap = (ImgButton) findViewById(R.id.btn_map);
        // A coordinate of exactly 0 counts as missing, so lat 0 with lon 37 hides the button.
        btnMap.setVisibility((lat != 0 && lon != 0 && Preferences.isUseNavigator()) ? View.VISIBLE : View.GONE);
        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<RoutePoint> route = new ArrayList<>();
                // The route has a single point labelled with the crew code.
                route.add(new RoutePoint(lat, lon, crewCode));
                Core.startNavigator(DriverAlarmAct.this, new RoutePoints(route), true, Enums.OrderState.None);
            }
        });
    }

    // ====================================
    // =============== Static =============
    // ====================================

    public static boolean show(Context context, Bundle bundle) {
        // Returns false only when no activity resolves the intent.
        boolean result = false;
        try {
            Intent intent = new Intent(context, DriverAlarmAct.class);
            intent.putExtras(bundle);
            // REORDER_TO_FRONT brings an existing instance of this activity forward instead of
            // stacking another one; onNewIntent shows the new alarm in it.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
            result = true;
        } catch (ActivityNotFoundException ignored) {}
        return result;
    }
}
