package de.is2.upad.logging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The logger of the service.
 */
public class Log {
	public static final Logger jlog = LogManager.getLogger("upad");
}
