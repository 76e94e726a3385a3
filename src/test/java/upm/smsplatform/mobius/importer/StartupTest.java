package upm.smsplatform.mobius.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import upm.smsplatform.mobius.importer.dao.MobiusImporterDao;
import upm.smsplatform.mobius.importer.operations.ImportStatus;

class StartupTest extends RestTestBase {
    @Autowired
    MobiusImporterDao dao;

    @Test
    void staleImportsTurnToErrorOnStart() throws Exception {
        int importId = (int) query("insert into mobius.import_service (import_user_id, import_type, import_skip, import_status) "
                + "values (1, 2, 0, ?) returning import_id", ImportStatus.Importing.getValue()).get(0).get("import_id");

        dao.setErrorNotCompleted();

        var row = query("select import_status, import_error from mobius.import_service where import_id = ?", importId).get(0);
        assertEquals(ImportStatus.Error.getValue(), row.get("import_status"));
    }
}
