/*
 * Converts between JSON text and beans with one shared Jackson mapper. Jackson's checked errors
 * become UncheckedIOException, so callers need no try block.
 */
package de.is2.upad.comhelper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Reads and writes the JSON beans; unknown properties are ignored.
 */
@Component
@Scope("singleton")
public class JsonHelper {

	/**
	 * Unknown properties are skipped rather than failing, so answers with extra fields still map
	 * onto the smaller beans.
	 */
	private final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * Returns Object, so the caller casts the result to the class it passed in.
	 */
	public Object String2Obj(String json, Class<?> type) {
		try {
			return mapper.readValue(json, type);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String object2String(Object object) {
		try {
			return mapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}
}
