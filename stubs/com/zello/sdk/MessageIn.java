// Stand-in for the Zello push-to-talk SDK (com.zello.sdk), which is not served: the incoming message state.
package com.zello.sdk;

public class MessageIn {
    boolean active;
    Contact from;

    public boolean isActive() { return active; }
    public Contact getFrom() { return from; }
}
