// Stand-in for Google Play services' AdvertisingIdClient, which Adjust finds by name: the device's
// advertising id is one random UUID, the same on every call, and ad tracking is not limited. The
// served client only asks the Play services app of a real device, and brings its own
// com.google.android.gms.common classes, which are stood in here.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final Info DEVICE_INFO = new Info(UUID.randomUUID().toString());

    public static Info getAdvertisingIdInfo(Context context) {
        return DEVICE_INFO;
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return false;
        }
    }
}
