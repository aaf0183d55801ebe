// Stand-in for Google Cloud Messaging: register hands out a new registration id for the
// sender on every call, and rejects an empty or missing sender.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        for (String s : senderIds) {
            if (s == null || s.isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
        }
        return "APA91" + String.join(",", senderIds) + ":" + UUID.randomUUID();
    }
}
