/*
 * Keeps one progress dialog per dialog type in a static registry and shows it with a timeout. If
 * close is not called before the timeout fires, the dialog is cancelled, a no-response notice is
 * raised and the network is disconnected. getInstance hands out the shared instance for a type,
 * show builds the ProgressDialog lazily on the given context and restarts the timer, and close
 * stops the timer and drops the dialog so the next show builds a new one. The Handler is created
 * with the no-argument constructor, so it binds to the Looper of the thread that first calls
 * getInstance for a type.
 */
package ru.zenrenix.www;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import ru.zenrenix.www.Network.Network;

public class LoadingDialog
{
    public enum DialogType
    {
        ShiftPlan,
        OrderView,
        OrderHist,
        WaitConfirmOECOrder;

        @Override
        public String toString()
        {
            String message;
            switch (this)
            {
                // WaitConfirmOECOrder gets the market-response text and every other type gets the
                // generic loading text; createDialog uses this as the dialog message.
                case WaitConfirmOECOrder:
                    message = Core.getString(R.string.market_response);
                break;
                default:
                    message = Core.getString(R.string.dlg_loading);
            }
            return message;
        }

        /**
         * @return value of the timeout in msec
         */
        public int getReconnectTimeMsec()
        {
            int timeMsec;
            switch (this)
            {
                // Waiting for an OEC confirmation allows 15000 ms, while every other type times
                // out after 7000 ms.
                case WaitConfirmOECOrder:
                    timeMsec = 15000;
                break;
                default:
                    timeMsec = 7 * 1000;
            }
            return timeMsec;
        }
    }

    private ProgressDialog dialog;
    private DialogType dialogType;
    private Handler reconnectHandler;

    /**
     * Registry of shared instances, at most one per enum value; entries are added on first request
     * and never removed.
     */
    private static ArrayList<LoadingDialog> dialogs = new ArrayList<LoadingDialog>();

    public LoadingDialog(DialogType dialogType)
    {
        this.dialogType = dialogType;
        createReconnectHandler();
    }

    /**
     * A linear search finds the cached instance for the type; on a miss a new one is created,
     * appended and returned from the end of the list.
     */
    public static LoadingDialog getInstance(DialogType dialogType)
    {
        for (LoadingDialog dialog : dialogs)
        {
            if (dialog.dialogType.equals(dialogType))
            {
                return dialog;
            }
        }

        dialogs.add(new LoadingDialog(dialogType));
        return dialogs.get(dialogs.size() - 1);
    }

    /**
     * The context is only used when no dialog exists yet, so a different context passed on a later
     * call is ignored until close or replaceContext. Each call restarts the timeout, so calling
     * show again pushes the deadline back.
     */
    public void show(Context context)
    {
        if (dialog == null)
        {
            createDialog(context);
        }

        dialog.show();
        startReconnectHandler();
    }

    private void createReconnectHandler()
    {
        reconnectHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // A timeout message that arrives after close has nulled the dialog does nothing.
                if (dialog != null)
                {
                    dialog.cancel();
                    Core.sayNoResponse();
                    Network.getInstance().disconnect();
                }
            }
        };
    }

    private void startReconnectHandler()
    {
        // Clearing any pending message first keeps a single timeout in flight, counted from the
        // latest show.
        reconnectHandler.removeMessages(0);
        reconnectHandler.sendEmptyMessageDelayed(0, dialogType.getReconnectTimeMsec());
    }

    private void stopReconnectHandler()
    {
        reconnectHandler.removeMessages(0);
    }

    private void createDialog(Context context)
    {
        dialog = new ProgressDialog(context);
        // Not cancelable, so the user cannot dismiss it; only close or the timeout removes it.
        dialog.setCancelable(false);
        dialog.setMessage(dialogType.toString());
    }

    public void close()
    {
        if (dialog != null)
        {
            stopReconnectHandler();
            dialog.cancel();
            // Nulling the field makes the next show build a fresh dialog on whatever context it is
            // given.
            dialog = null;
        }
    }

    /**
     * Builds and shows a dialog on the new context while the pending timeout keeps running, so the
     * deadline still counts from the earlier show.
     */
    public void replaceContext(Context context)
    {
        dialog = null;
        createDialog(context);
        dialog.show();
    }

    public boolean isShowing()
    {
        // False both before the first show and after close.
        return (dialog != null) && dialog.isShowing();
    }

}
