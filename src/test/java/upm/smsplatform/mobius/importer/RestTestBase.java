package upm.smsplatform.mobius.importer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

import standins.StandInServer;

/**
 * Runs the program as a whole: a fresh mobius_test database with the shipped schema and sample
 * data, the stand-in servers of config/, and the REST API on a random port.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "mobius.db.database=" + RestTestBase.DATABASE,
        "mobius.importer.import_upload_dir=" + RestTestBase.UPLOAD_DIR,
        "mobius.importer.import_errors_dir=" + RestTestBase.ERRORS_DIR})
public abstract class RestTestBase {
    static final String DATABASE = "mobius_test";
    static final String UPLOAD_DIR = "target/test-data/upload/";
    static final String ERRORS_DIR = "target/test-data/errors/";
    static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/";
    static final ObjectMapper mapper = new ObjectMapper();
    static final HttpClient http = HttpClient.newHttpClient();

    static {
        try {
            try (Connection connection = DriverManager.getConnection(DB_URL + "postgres", "postgres", "");
                 Statement statement = connection.createStatement()) {
                statement.execute("drop database if exists " + DATABASE + " with (force)");
                statement.execute("create database " + DATABASE);
            }
            try (Connection connection = DriverManager.getConnection(DB_URL + DATABASE, "postgres", "");
                 Statement statement = connection.createStatement()) {
                statement.execute(Files.readString(Path.of("db/schema.sql")));
                statement.execute(Files.readString(Path.of("db/sample-data.sql")));
            }
            Files.createDirectories(Path.of(UPLOAD_DIR));
            Files.createDirectories(Path.of(ERRORS_DIR));
            // A copy started by hand may already hold the port; it answers the same.
            StandInServer.start(18089, Path.of("config/standins/operators.csv"), "upm:heartbeat");
        } catch (SQLException | IOException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @LocalServerPort
    int port;

    HttpResponse<String> send(String method, String path, String body) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/" + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }

    JsonNode post(String path, String body) throws IOException, InterruptedException {
        return mapper.readTree(send("POST", path, body).body());
    }

    static void upload(String fileId, String content) throws IOException {
        Files.writeString(Path.of(UPLOAD_DIR, fileId), content);
    }

    static List<Map<String, Object>> query(String sql, Object... binds) throws SQLException {
        try (Connection connection = DriverManager.getConnection(DB_URL + DATABASE, "postgres", "");
             var statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < binds.length; i++) {
                statement.setObject(i + 1, binds[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            if (statement.execute()) {
                ResultSet rs = statement.getResultSet();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        row.put(rs.getMetaData().getColumnLabel(c), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    /**
     * Waits until the import leaves Queued and Importing, then returns its import_service row.
     */
    static Map<String, Object> awaitImport(int importId) throws SQLException, InterruptedException {
        for (int i = 0; i < 300; i++) {
            var rows = query("select * from mobius.import_service where import_id = ?", importId);
            if (!rows.isEmpty() && (int) rows.get(0).get("import_status") > 1) {
                return rows.get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Import " + importId + " did not finish");
    }

    static List<String> standInRequests() {
        return StandInServer.requests();
    }
}
