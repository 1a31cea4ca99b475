// Stand-in for Mixpanel's MixpanelAPI (analytics service, not rebuilt): keeps the super properties
// and people properties it is given in memory and logs each tracked event; nothing is sent anywhere.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Holds properties in memory, one instance per token, and only logs events.
 */
public class MixpanelAPI {

    private static final String TAG = "MixpanelAPI";
    private static final Map<String, MixpanelAPI> INSTANCES = new HashMap<>();

    private final String mDistinctId = UUID.randomUUID().toString();
    private final Map<String, Object> mSuperProperties = new HashMap<>();
    private final People mPeople = new People();

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = INSTANCES.get(token);
        if (instance == null) {
            instance = new MixpanelAPI();
            INSTANCES.put(token, instance);
        }
        return instance;
    }

    public People getPeople() {
        return mPeople;
    }

    public String getDistinctId() {
        return mDistinctId;
    }

    public synchronized void registerSuperProperties(JSONObject superProperties) {
        Iterator<String> keys = superProperties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            mSuperProperties.put(key, superProperties.opt(key));
        }
    }

    /**
     * Only logs, unlike the real library, which queues events for upload to Mixpanel.
     */
    public void track(String eventName, JSONObject properties) {
        Log.d(TAG, "track " + eventName + (properties == null ? "" : " " + properties));
    }

    public class People {

        private final Map<String, Object> mProperties = new HashMap<>();
        private String mId;

        public void identify(String distinctId) {
            mId = distinctId;
        }

        public synchronized void set(String property, Object value) {
            mProperties.put(property, value);
        }

        public void set(String property, Object value, JSONObject parameters) {
            set(property, value);
        }

        public synchronized void increment(String property, double value) {
            Object old = mProperties.get(property);
            mProperties.put(property, (old instanceof Number ? ((Number) old).doubleValue() : 0) + value);
        }

        /**
         * Only logs, unlike the real call, which records the charge on the profile.
         */
        public void trackCharge(double amount, JSONObject properties) {
            Log.d(TAG, "charge " + amount + " for " + mId);
        }
    }
}
