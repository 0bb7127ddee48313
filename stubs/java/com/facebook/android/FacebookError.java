// Stand-in for the old Facebook Android SDK's error type: the SDK is not served.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
