/*
 * Holds one shared Jackson ObjectMapper, built once at class load, that writes dates as text
 * instead of numeric timestamps.
 */
package com.solberen.wske.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class JsonUtil {

	public static ObjectMapper mapper;
	static {
		mapper = new ObjectMapper();
		// Extra JSON fields not declared on the target class are skipped instead of failing the
		// read.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
	}

	public static ObjectMapper getJsonMapper() {
		return mapper;
	}
}
