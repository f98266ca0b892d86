// Stand-in for Google Play services' push messaging (not served by any registry): register hands
// out a new registration id on every call, as a device does after its registration is dropped.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final GoogleCloudMessaging INSTANCIA = new GoogleCloudMessaging();

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCIA;
    }

    public String register(String... senderIds) throws IOException {
        return "regid-" + UUID.randomUUID();
    }
}
