// Stand-in for Google Play services' GoogleCloudMessaging (push, not served): only the scope name
// that InstanceID.getToken takes for push tokens.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
