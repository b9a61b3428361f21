/*
 * Holds a single GoogleApiClient field and declares no methods.
 */
package com.solberen.lab.googleservice;

import com.google.android.gms.common.api.GoogleApiClient;

public class ConnectionCallbacks {
	private GoogleApiClient googleApiClient;

}
