/*
 * Starts the Spring Boot application from the command line and logs one marker line once startup
 * returns.
 */
package jp.valneza.bastub;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * このアプリケーションのクラスです。<br>
 *
 */
@SpringBootApplication
public class BastubApplication{

	private static final Logger logger = LoggerFactory.getLogger(BastubApplication.class);

	public static void main(String[] args) {
		SpringApplication.run(BastubApplication.class, args);
		// SpringApplication.run returns only after the context has started, so this line marks a
		// completed startup, not an attempt.
		logger.info("*** BASTUB START ***");
	}
}
