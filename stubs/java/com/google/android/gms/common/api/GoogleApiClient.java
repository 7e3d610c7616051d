// Stand-in for Google Play services' GoogleApiClient: a type only; no client connects here.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
