package de.is2.upad.util;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Makes sure that one instance of the service runs on the machine: the first holds a lock on a
 * file in the temporary folder until it ends.
 */
@Component
@Scope("singleton")
public class SingleInstanceApplication {

	/** held, with its channel, while the service runs */
	private FileLock lock;

	/**
	 * @throws IllegalStateException if another instance is running
	 */
	public void init() {
		try {
			lock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "upad-service.lock"),
					StandardOpenOption.CREATE, StandardOpenOption.WRITE).tryLock();
		} catch (IOException | OverlappingFileLockException e) {
			lock = null;
		}
		if (lock == null) {
			throw new IllegalStateException("The U-Pad service is running already on this machine.");
		}
	}
}
