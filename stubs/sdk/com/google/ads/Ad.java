// Stand-in for the AdMob SDK's Ad: the ad unit handed to AdListener. No ad is ever shown here.
package com.google.ads;

public interface Ad {
}
