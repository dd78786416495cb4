// Stand-in for the ad network's request (the real ad network can't be had here): it only
// carries the location it was built with.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {

    public final Location location;

    AdRequest(Location location) {
        this.location = location;
    }

    public static class Builder {

        private Location location;

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        /** Builds the request. */
        public AdRequest build() {
            return new AdRequest(location);
        }
    }
}
