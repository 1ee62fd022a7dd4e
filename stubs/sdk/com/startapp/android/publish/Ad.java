// Stand-in for the StartApp SDK's Ad: the ad handed to AdEventListener. No ad is ever shown here.
package com.startapp.android.publish;

public interface Ad {
}
