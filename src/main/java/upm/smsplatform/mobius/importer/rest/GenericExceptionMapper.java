/*
 * Turns any exception reaching the REST layer into a JSON body {"error": message}. The HTTP status
 * comes from the exception: one that carries a JAX-RS response keeps that response's status, and
 * anything else becomes 500.
 */
package upm.smsplatform.mobius.importer.rest;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Provider
public class GenericExceptionMapper implements ExceptionMapper<Exception> {

    final Logger logger = LogManager.getLogger(this.getClass().toString());

    @Override
    public Response toResponse(Exception ex) {
        Response.StatusType type = getStatusType(ex);
        HashMap<String, String> responseEntry = new HashMap<>();
        // The value is null when the exception has no message.
        responseEntry.put("error", ex.getMessage());
        return Response.status(type.getStatusCode())
                .entity(responseEntry)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    private Response.StatusType getStatusType(Throwable ex) {
        // Exceptions thrown with a response, including the NotFoundException and
        // BadRequestException the resources use, keep that response's status.
        if (ex instanceof WebApplicationException) {
            return ((WebApplicationException) ex).getResponse().getStatusInfo();
        }
        if (ex instanceof NotFoundException) {
            return Response.Status.NOT_FOUND;
        }
        if (ex instanceof BadRequestException) {
            return Response.Status.BAD_REQUEST;
        }
        //Unknown error
        return Response.Status.INTERNAL_SERVER_ERROR;
    }
}
