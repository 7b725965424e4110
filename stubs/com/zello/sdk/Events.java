// Stand-in for the Zello push-to-talk SDK (com.zello.sdk), which is not served: the SDK's callbacks.
package com.zello.sdk;

public interface Events {
    void onAppStateChanged();
    void onLastContactsTabChanged(Tab tab);
    void onMessageStateChanged();
    void onSelectedContactChanged();
}
