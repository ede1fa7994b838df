package de.is2.upad.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The version of the service, as the build wrote it into version.properties.
 */
public class Version {

	public String getVersion() {
		Properties properties = new Properties();
		try (InputStream in = Version.class.getResourceAsStream("/version.properties")) {
			properties.load(in);
		} catch (IOException e) {
			return "unknown";
		}
		return properties.getProperty("version");
	}
}
