/*
 * Starts the Spring Boot application; the component scan from this package registers the
 * controller and the util components.
 */
package com.quatatec;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
