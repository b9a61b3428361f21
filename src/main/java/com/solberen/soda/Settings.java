package com.solberen.soda;

import android.content.Context;

/**
 * The client's id and the rewards server's address, read from the string resources
 * solberen_soda_client_id and solberen_soda_server_url.
 */
public class Settings {
	private final String clientId;
	private final String serverUrl;

	public Settings(Context context) {
		clientId = read(context, "solberen_soda_client_id");
		serverUrl = read(context, "solberen_soda_server_url");
	}

	private static String read(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? null : context.getString(id);
	}

	public String getClientId() {
		return clientId;
	}

	public String getServerUrl() {
		return serverUrl;
	}
}
