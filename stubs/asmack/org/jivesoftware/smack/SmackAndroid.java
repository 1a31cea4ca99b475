// Stands in for aSmack's org.jivesoftware.smack.SmackAndroid (not served by any registry): sets
// Smack 3.2.1 up for an Android process, on top of the served smack and smackx jars.
package org.jivesoftware.smack;

import android.content.Context;

import org.jivesoftware.smack.provider.ProviderManager;

/**
 * init loads Smack's configuration and the packet extension providers of every jar on the class
 * path (smackx's delay stamps among them) before the first connection; onDestroy lets go of the
 * instance, so the next init starts afresh.
 */
public class SmackAndroid {
    private static SmackAndroid sInstance;

    private SmackAndroid() {
        SmackConfiguration.getVersion();
        ProviderManager.getInstance();
    }

    public static synchronized SmackAndroid init(Context context) {
        if (sInstance == null) {
            sInstance = new SmackAndroid();
        }
        return sInstance;
    }

    public void onDestroy() {
        synchronized (SmackAndroid.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}
