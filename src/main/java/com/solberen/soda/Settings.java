package com.solberen.soda;

import android.content.Context;

/**
 * The client's id, the rewards server's address and Google's token address, read from the string
 * resources solberen_soda_client_id, solberen_soda_server_url and solberen_soda_google_token_url.
 */
public class Settings {
	private final String clientId;
	private final String serverUrl;
	private final String googleTokenUrl;

	public Settings(Context context) {
		clientId = read(context, "solberen_soda_client_id");
		serverUrl = read(context, "solberen_soda_server_url");
		googleTokenUrl = read(context, "solberen_soda_google_token_url");
	}

	private static String read(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		// A missing resource gives null instead of throwing, so each getter may return null.
		return id == 0 ? null : context.getString(id);
	}

	public String getClientId() {
		return clientId;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getGoogleTokenUrl() {
		return googleTokenUrl;
	}
}
