// Stand-in for the Zello push-to-talk SDK (com.zello.sdk), which is not served: contact list tabs.
package com.zello.sdk;

public enum Tab { RECENTS, USERS, CHANNELS }
