// Stand-in for Google Play services' Wearable MessageEvent: a type only; no message arrives here.
package com.google.android.gms.wearable;

public interface MessageEvent {
}
