/*
 * Exposes the importer over JAX-RS as a Spring-managed resource. Most endpoints take a JSON
 * request model and hand it to the import, preview or validation service. They return the service
 * result or a small JSON map such as {"import_id": 17}. Service failures are logged and rethrown
 * wrapped in a RuntimeException, which GenericExceptionMapper answers with 500 and the message,
 * while NotFoundException and BadRequestException that reach the mapper unwrapped keep their 404
 * and 400. The error-file download serves the import_<id>.errors file an import operation writes
 * into the configured errors directory, and country detection uses a CountryDetector built from
 * the DAO on each request.
 */
package upm.smsplatform.mobius.importer.rest;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import upm.smsplatform.mobius.commons.entities.MessageTemplate;
import upm.smsplatform.mobius.importer.config.Configuration;
import upm.smsplatform.mobius.importer.dao.MobiusImporterDao;
import upm.smsplatform.mobius.importer.dao.entities.Campaign;
import upm.smsplatform.mobius.importer.dao.entities.Country;
import upm.smsplatform.mobius.importer.dao.entities.CountryRegionCode;
import upm.smsplatform.mobius.importer.model.CampaignPreview;
import upm.smsplatform.mobius.importer.model.CampaignsBatchImport;
import upm.smsplatform.mobius.importer.model.CheckTemplate;
import upm.smsplatform.mobius.importer.model.ContactsImport;
import upm.smsplatform.mobius.importer.model.GenerateTemplates;
import upm.smsplatform.mobius.importer.model.NumberLookupImport;
import upm.smsplatform.mobius.importer.model.OneOnOneBatchImport;
import upm.smsplatform.mobius.importer.model.OneOnOneImport;
import upm.smsplatform.mobius.importer.model.SourcePreview;
import upm.smsplatform.mobius.importer.model.StopListImport;
import upm.smsplatform.mobius.importer.services.ImportService;
import upm.smsplatform.mobius.importer.services.PreviewService;
import upm.smsplatform.mobius.importer.services.ValidationService;
import upm.smsplatform.mobius.importer.utils.CountryDetector;

@Service
@Path("/")
public class ImporterRest {

    final Logger logger = LogManager.getLogger(ImporterRest.class);

    @Autowired
    private ImportService importService;

    @Autowired
    private PreviewService previewService;

    @Autowired
    private Configuration configuration;

    @Autowired
    private MobiusImporterDao dao;

    @POST
    @Path("campaign/import")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importCampaign(Campaign campaign) {
        try {
            var result = importService.importCampaign(campaign);
            return Response.ok(result).build();
        } catch (Exception ex) {
            // Every service exception is wrapped here, including a JAX-RS one with its own status,
            // so the client always sees 500 with the message.
            logger.error("Campaign import error.", ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    @POST
    @Path("campaign/import/batch")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importCampaignsBatch(CampaignsBatchImport campaignsBatchImport) {
        try {
            importService.importCampaignsBatch(campaignsBatchImport);
            // The batch service returns nothing, so the body is the literal JSON text of an empty
            // object.
            return Response.ok("{}").build();
        } catch (Exception ex) {
            logger.error("Campaign import error.", ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    @POST
    @Path("contacts/import")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importContacts(ContactsImport contactsImport) {
        try {
            // The returned ID is what the cancel and errors endpoints take as their path
            // parameter.
            int importId = importService.importContacts(contactsImport);
            var response = new HashMap<String, Object>();
            response.put("import_id", importId);
            return Response.ok(response).build();
        } catch (Exception ex) {
            logger.error("Contacts import error.", ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    @POST
    @Path("number_lookup/import")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importNumberLookup(NumberLookupImport numberLookupImport) {
        try {
            int importId = importService.importNumberLookup(numberLookupImport);
            var response = new HashMap<String, Object>();
            response.put("import_id", importId);
            return Response.ok(response).build();
        } catch (Exception ex) {
            logger.error("Number lookup import error.", ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    @POST
    @Path("stop_list/import")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importStopList(StopListImport stopListImport) {
        try {
            // The stop-list import ID also names its error file, import_<id>.errors.
            int importId = importService.importStopList(stopListImport);
            var response = new HashMap<String, Object>();
            response.put("import_id", importId);
            return Response.ok(response).build();
        } catch (Exception ex) {
            logger.error("Stop list import error", ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    @POST
    @Path("oneonone/import")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importOneOnOne(OneOnOneImport oneOnOneImport) {
        try {
            int importId = importService.importOneOnOne(oneOnOneImport);
            var response = new HashMap<String, Object>();
            response.put("import_id", importId);
            return Response.ok(response).build();
        } catch (Exception ex) {
            logger.error("OneOnOne import error", ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    @POST
    @Path("oneonone/batch/import")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importOneOnOneBatch(OneOnOneBatchImport oneOnOneBatchImport) {
        try {
            int importId = importService.importOneOnOneBatch(oneOnOneBatchImport);
            var response = new HashMap<String, Object>();
            response.put("import_id", importId);
            return Response.ok(response).build();
        } catch (Exception ex) {
            logger.error("OneOnOne batch import error", ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    @POST
    @Path("import/{id}/cancel")
    @Produces(MediaType.APPLICATION_JSON)
    public Response cancelImport(@PathParam("id") int id) {
        var response = new HashMap<String, Object>();
        try {
            boolean found = importService.cancelImport(id);
            // A false result means the service knows no import with this ID.
            if (!found) {
                throw new NotFoundException(String.format("No import %d found.", id));
            }
        } catch (NotFoundException ex) {
            // Rethrown unchanged so the general catch below does not turn the 404 into a 500.
            throw ex;
        } catch (Exception ex) {
            logger.error("Import cancel error.", ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
        // Only reached when the service reported the import as found.
        response.put("status", "stopped");
        return Response.ok(response).build();
    }

    @GET
    @Path("import/{id}/errors")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getImportErrors(@PathParam("id") int id) {
        // Must match the file name the import operations write; the download is offered with
        // ".txt" added, e.g. import_42.errors.txt for ID 42.
        String fName = String.format("import_%d.errors", id);
        var contentDisposition = ContentDisposition
                .type("attachment")
                .fileName(fName + ".txt")
                .build();
        File filePath = new File(configuration.getImportErrorsDir(), fName);
        try {
            // The open stream becomes the response body; a missing file gives 404 with the file's
            // absolute path in the message.
            return Response.ok(new FileInputStream(filePath.getAbsolutePath()))
                    .header("Content-Disposition", contentDisposition)
                    .build();
        } catch (FileNotFoundException ex) {
            logger.error("Connot process error file download.", ex);
            throw new NotFoundException(String.format("No error file %s found.", filePath.getAbsolutePath()));
        }
    }

    @POST
    @Path("detect_country/{number}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response detectCountry(@PathParam("number") String number) {
        // Checked outside the try so the BadRequestException reaches the mapper unwrapped and
        // yields 400.
        if (number.isEmpty()) {
            throw new BadRequestException("empty number");
        }
        try {
            // A new detector is built from the DAO on each call; an SQLException here is answered
            // with 500 and the fixed message "Internal error".
            CountryDetector countryDetector = new CountryDetector(dao);
            Country country = null;
            CountryRegionCode countryRegionCode = null;
            Optional<Country> countryOptional = countryDetector.detectCountry(number);
            if (countryOptional.isPresent()) {
                country = countryOptional.get();
                // The region code is looked up only for a detected country, within that country.
                Optional<CountryRegionCode> regionCodeOptional = countryDetector.detectRegionCode(country, number);
                if (regionCodeOptional.isPresent()) {
                    countryRegionCode = regionCodeOptional.get();
                }
            }
            // values may be null when nothing was detected
            Map<String, Object> result = new HashMap<>();
            result.put("country", country);
            // region carries just the region taken from the code, while regionCode carries the
            // whole code object.
            result.put("region", countryRegionCode == null ? null : countryRegionCode.getCountryRegion());
            result.put("regionCode", countryRegionCode);
            return Response.ok(result).build();
        } catch (SQLException ex) {
            logger.error("Cannot initialize country detector.", ex);
            throw new RuntimeException("Internal error", ex);
        }
    }

    @POST
    @Path("upload")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response sourcePreview(SourcePreview sourcePreview) {
        try {
            Map<String, Object> preview = previewService.generateSourcePreview(sourcePreview);
            return Response.ok(preview).build();
        } catch (Exception ex) {
            logger.error("Upload error.", ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    @POST
    @Path("campaign/preview")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response campaignPreview(CampaignPreview campaignPreview) {
        try {
            PreviewService.CampaignPreviewResult preview = previewService.generateCampaignPreview(campaignPreview);
            return Response.ok(preview).build();
        } catch (Exception ex) {
            logger.error("Campaign preview error.", ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    @POST
    @Path("campaign/preview/batch")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response campaignPreviewBatch(CampaignsBatchImport campaignBatchPreview) {
        try {
            PreviewService.CampaignsBatchPreview preview = previewService.generateCampaignsBatchPreview(campaignBatchPreview);
            return Response.ok(preview).build();
        } catch (Exception ex) {
            logger.error("Campaign preview batch error.", ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    @POST
    @Path("campaign/check_template")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response checkTemplate(CheckTemplate checkTemplate) {
        try {
            // Template checking is a static call and needs none of the injected services.
            var result = ValidationService.checkTemplate(checkTemplate);
            return Response.ok(result).build();
        } catch (Exception ex) {
            logger.error("Check template error.", ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    @POST
    @Path("campaign/generate_templates")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response generateTemplates(GenerateTemplates generateTemplates) {
        // Rejected before the try so the client gets 400 rather than a wrapped 500;
        // StringUtils.isEmpty also treats a null prompt as empty.
        if (StringUtils.isEmpty(generateTemplates.getPrompt())) {
            throw new BadRequestException("Empty prompt");
        }
        try {
            // The temperature defaults to 1.0 when the request leaves it out.
            List<MessageTemplate> result = previewService.generateAiBasedTemplatesPreview(
                    generateTemplates.getCustomerId(),
                    generateTemplates.getPrompt(),
                    generateTemplates.getTemperature() != null ? generateTemplates.getTemperature().doubleValue() : 1.0);
            return Response.ok(result).build();
        } catch (Exception ex) {
            logger.error("Check template error.", ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    @POST
    @Path("campaign/generate_template/{promptId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public MessageTemplate generateTemplate(
            @PathParam("promptId") String promptId,
            List<MessageTemplate> templates) {
        // There is no try here, so service exceptions reach the mapper unwrapped; an empty
        // Optional is logged with its inputs and surfaces as 500 with the message "Cannot generate
        // template."
        var generatedTemplate = previewService.generateTemplate(promptId, templates);
        if (generatedTemplate.isPresent()) {
            return generatedTemplate.get();
        }
        logger.error("Cannot generate template. Prompt ID: {}, Templates:{}", promptId, templates);
        throw new RuntimeException("Cannot generate template.");
    }
}
