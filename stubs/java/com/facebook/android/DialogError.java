// Stand-in for the old Facebook Android SDK's dialog error type: the SDK is not served.
package com.facebook.android;

public class DialogError extends Throwable {
}
