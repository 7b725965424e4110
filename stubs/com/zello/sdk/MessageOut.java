// Stand-in for the Zello push-to-talk SDK (com.zello.sdk), which is not served: the outgoing message state.
package com.zello.sdk;

public class MessageOut {
    boolean active;
    boolean connecting;
    Contact to;

    public boolean isActive() { return active; }
    public boolean isConnecting() { return connecting; }
    public Contact getTo() { return to; }
}
