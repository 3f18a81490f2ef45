// Stand-in for the ad service's request (com.google.android.gms.ads.AdRequest): holds nothing,
// as the stand-in AdView loads no ads.
package com.google.android.gms.ads;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
