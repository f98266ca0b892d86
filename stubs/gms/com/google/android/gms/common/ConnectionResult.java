// Stand-in for Google Play services (not served by any registry): only what Info Lluvia calls.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
