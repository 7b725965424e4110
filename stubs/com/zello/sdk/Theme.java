// Stand-in for the Zello push-to-talk SDK (com.zello.sdk), which is not served: picker theme.
package com.zello.sdk;

public enum Theme { LIGHT, DARK }
