// Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceIdService), which is not served:
// the service the token refresh comes to; nothing refreshes the stand-in's token.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
