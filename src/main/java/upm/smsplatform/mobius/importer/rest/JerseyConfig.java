/*
 * Configures Jersey through Spring, registering the importer REST resource, multipart request
 * support and a generic exception mapper.
 */
package upm.smsplatform.mobius.importer.rest;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JerseyConfig extends ResourceConfig {

    public JerseyConfig() {
        register(ImporterRest.class);
        // Jersey parses multipart form bodies only when this feature is registered.
        register(MultiPartFeature.class);
        register(GenericExceptionMapper.class);
    }

}
