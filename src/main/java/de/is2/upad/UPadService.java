package de.is2.upad;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Starts the service: the Spring context over de.is2.upad, with the settings of upad.properties,
 * each of which a system property of the same name overrides.
 */
@Configuration
@ComponentScan("de.is2.upad")
@PropertySource("classpath:upad.properties")
public class UPadService {

	public static void main(String[] args) {
		new AnnotationConfigApplicationContext(UPadService.class).registerShutdownHook();
	}
}
