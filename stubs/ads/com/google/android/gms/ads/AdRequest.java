// Stand-in for the ad service's request: the ad network can't be reached here, so a request
// carries nothing and is only handed to AdView and InterstitialAd.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
