/*
 * Lists the crews at a parking by reading Core's parking crew list, and keeps the list current by
 * polling the server with park info requests while the screen is resumed. Replies arrive through a
 * Handler registered with Network, which calls update(). Tapping a crew opens personal messages to
 * that crew's name.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DrvMessages;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.TMDriverClasses;

public class CrewsListAct extends CommonListAct {
    /**
     * Each tick requests park info for Core's current crews-list park, but only while connected to
     * the server; the timer is started in onResume and stopped in onPause.
     */
    private EverySecTimer timer = new EverySecTimer(5000) {
        public void onTick() {
            if (Network.getInstance().isConnectionServer()) {
                Network.getInstance().sendParkInfoReq(Core.getCrewsListParkId());
            }
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Network.getInstance().setParkingCrewsHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Sets itself as the park crews handler again before refreshing the list.
                Network.getInstance().setParkingCrewsHandler(this);
                update();
            }
        });
    }

    @Override
    protected Object getListItem(int position) {
        Object obj = null;
        // Returns null when no list is loaded and for any position outside the current crew list,
        // including -1 from an untagged row.
        if ((Core.getParkingCrews() != null) && ((position >= 0) && (position < Core.getParkingCrews().size()))) {
            obj = Core.getParkingCrews().get(position);
        }
        return obj;
    }

    @Override
    protected void configureView(int position, View view) {
        TMDriverClasses.CarListItem carList = (TMDriverClasses.CarListItem) getListItem(position);
        if (carList != null) {
            ((TextView) view.findViewById(R.id.text)).setText(carList.toString());
        }
    }

    @Override
    protected int getListCount() {
        return (Core.getParkingCrews() != null) ? Core.getParkingCrews().size() : 0;
    }

    @Override
    protected int getCaptionResource() {
        return R.string.s_crews_from_park;
    }

    @Override
    protected void onClickItem(int position) {
        TMDriverClasses.CarListItem carList = (TMDriverClasses.CarListItem) getListItem(position);
        if (carList != null) {
            DrvMessages.showPersonalMessages(carList.name);
        }
    }

    @Override
    protected int getTextNotDataResource() {
        return R.string.s_no_crews;
    }

    protected int getRowLayoutResource() {
        return R.layout.simple_list_1row;
    }

    @Override
    protected void onResume() {
        super.onResume();
        timer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        timer.stop();
        // The handler is removed only when the activity is finishing, so a screen that is merely
        // paused keeps receiving refreshes.
        if (isFinishing()) {
            Network.getInstance().setParkingCrewsHandler(null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        update();
    }

    /**
     * Returns false instead of throwing when the activity cannot be started.
     */
    public static boolean show(Context context) {
        boolean isOk = true;
        try {
            Intent intent = new Intent(context, CrewsListAct.class);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            isOk = false;
        }
        return isOk;
    }

}
