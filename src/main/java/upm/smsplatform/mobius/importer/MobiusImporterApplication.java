/*
 * Starts the importer as a Spring Boot application.
 */
package upm.smsplatform.mobius.importer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Commons must be listed because the default scan covers only this class's package and its
 * subpackages.
 */
@SpringBootApplication(scanBasePackages = {
        "upm.smsplatform.mobius.importer",
        "upm.smsplatform.mobius.commons"
})
public class MobiusImporterApplication {
    public static void main(String[] args) {
        SpringApplication.run(MobiusImporterApplication.class, args);
    }
}
