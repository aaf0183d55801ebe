// Stand-in for Google Play services' GoogleApiClient: a plain handle; Games keeps each
// client's achievements and scores keyed by it.
package com.google.android.gms.common.api;

public class GoogleApiClient {
}
