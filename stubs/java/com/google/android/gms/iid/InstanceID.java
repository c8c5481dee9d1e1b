// Stand-in for play-services-iid's InstanceID, which is not served here. It holds only the members
// the bundled SDK calls (AnaGooglePlaySdkWrapper). There is no Google service behind it, so
// getToken always fails with an IOException and the SDK falls back to its own "NA" push token.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;

public class InstanceID {

    private InstanceID() {
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        throw new IOException("No instance ID service (stand-in)");
    }
}
