// Stand-in for the Zello push-to-talk SDK (com.zello.sdk), which is not served: the Zello app's state, filled by Sdk.
package com.zello.sdk;

public class AppState {
    boolean available;
    boolean signedIn;
    boolean busy;

    public boolean isAvailable() { return available; }
    public boolean isSignedIn() { return signedIn; }
    public boolean isBusy() { return busy; }
    // The stand-in signs in at once and has no network of its own, so these never hold.
    public boolean isSigningIn() { return false; }
    public boolean isSigningOut() { return false; }
    public boolean isWaitingForNetwork() { return false; }
    public boolean isReconnecting() { return false; }
    public int getReconnectTimer() { return 0; }
}
