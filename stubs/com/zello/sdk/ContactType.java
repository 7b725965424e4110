// Stand-in for the Zello push-to-talk SDK (com.zello.sdk), which is not served.
package com.zello.sdk;

public enum ContactType { USER, GATEWAY, CHANNEL, GROUP }
