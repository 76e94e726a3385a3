/*
 * Holds the importer's settings as a Spring bean. Fields start from property placeholders with
 * built-in defaults, and init then lets several external files override them after injection. A
 * CSV file fills a lookup keyed by its first column. A YAML database file may replace connection
 * and schema values. A properties-style env file supplies the platform name, and a YAML heartbeat
 * file may replace the heartbeat API settings. Failures in either YAML file abort startup with a
 * RuntimeException, while IO failures on the CSV or env file are only logged.
 */
package upm.smsplatform.mobius.importer.config;

import com.opencsv.CSVReader;

import jakarta.annotation.PostConstruct;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.yaml.snakeyaml.Yaml;

@Component(value = "configuration")
@Qualifier(value = "configuration")
@Getter
@Setter
@ToString
public class Configuration {

    /**
     * The logger is named after the runtime class, so a subclass would log under its own name.
     */
    final Logger logger = LogManager.getLogger(getClass().getName());

    /**
     * In each placeholder the text after the first colon is the default, used only when the
     * property key is absent.
     */
    @Value("${mobius.db.host:localhost}")
    private String dbHost;

    @Value("${mobius.db.port:5432}")
    private int dbPort;

    @Value("${mobius.db.user:upm}")
    private String dbUser;

    @Value("${mobius.db.password:CHANGE_ME}")
    private String dbPassword;

    @Value("${mobius.db.database:upm}")
    private String dbDatabase;

    @Value("${mobius.db.mobius_schema:mobius}")
    private String dbMobiusSchema;

    @Value("${mobius.db.master_schema:sms_master}")
    private String dbMasterSchema;

    @Value("${mobius.db.nl_schema:nl}")
    private String dbNlSchema;

    @Value("${mobius.db.max_connections:12}")
    private int databaseMaxConnections;

    @Value("${mobius.importer.import_upload_dir:/tmp/}")
    private String importUploadDir;

    @Value("${mobius.importer.import_errors_dir:/tmp/}")
    private String importErrorsDir;

    @Value("${mobius.importer.import_threads_number:10}")
    private int importThreadsNumber;

    @Value("${mobius.importer.npanxx_lata_csv:/opt/upm/mobius-data/npanxx_lata_lat_lon.csv}")
    private String npanxxLataCsv;

    @Value("${mobius.importer.n2g_database:/opt/upm/mobius-importer/gender}")
    private String n2gDatabase;

    @Value("${mobius.nl.auth.bearer:please specify in config}")
    private String nlAuthBearer;

    @Value("${mobius.nl.api.url:http://127.0.0.1:8089/v1}")
    private String nlApiUrl;

    @Value("${mobius.oneonone.auth.bearer:please specify in config}")
    private String oneOnOneAuthBearer;

    @Value("${mobius.oneonone.api.url:http://127.0.0.1:8077/v1}")
    private String oneOnOneApiUrl;

    @Value("${mobius.db.config_file:/etc/upm/ds.yml}")
    private String databaseConfigurationFile;

    @Value("${mobius.importer.env_file:/var/www/mobius/mobius-api/.env}")
    private String webEnvConfigFile;

    /**
     * Has no placeholder, so it stays null until loadPlatformName finds APP_NAME in the env file.
     */
    private String platformName;

    /**
     * A blank path makes loadSmsHeartbeatConfig skip the file, so the heartbeat fields below keep
     * their property values.
     */
    @Value("${mobius.importer.sms_heartbeat_config:/etc/upm/sms_heartbeat_api.yml}")
    private String smsHeartbeatConfig;

    @Value("${mobius.importer.sms_heartbeat_api_url:http://127.0.0.1:8089/v1}")
    private String smsHeartbeatApiUrl;

    @Value("${mobius.importer.sms_heartbeat_api_user:upm}")
    private String smsHeartbeatApiUser;

    @Value("${mobius.importer.sms_heartbeat_api_password:CHANGE_ME}")
    private String smsHeartbeatApiPassword;

    @Value("${mobius.importer.sms_heartbeat_api_timeout_sec:60}")
    private int smsHeartbeatApiTimeoutSec;

    @Value("${mobius.templates.gpt_config_file:/var/www/mobius/mobius-api/.env}")
    private String chatGptConfigFile;

    /**
     * Filled once by loadNpaNxxLataDict and read through the generated getter; a key repeated in
     * the CSV keeps the value from its last row.
     */
    private final Map<String, Long> npanxxLataMap = new HashMap<>();

    /**
     * Maps the first column of each CSV row to the fourth column parsed as a long, so a row
     * "A,B,C,42" stores A→42.
     */
    private void loadNpaNxxLataDict() {

        try {

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(this.npanxxLataCsv)));
            CSVReader csvReader = new CSVReader(bufferedReader);
            // Drops the header row so that its text is never parsed as a number.
            csvReader.skip(1);
            Iterator<String[]> iterator = csvReader.iterator();

            while (iterator.hasNext()) {

                String[] record = iterator.next();
                // A non-numeric fourth column throws NumberFormatException, which the IOException
                // handler does not catch, so it escapes init and fails startup.
                long val = Long.parseLong(record[3]);
                this.npanxxLataMap.put(record[0], val);

            }

            csvReader.close();

        } catch (IOException ex) {

            this.logger.error("Cannot read {}", this.npanxxLataCsv, ex);

        }

    }

    /**
     * Properties.load reads key=value lines and does not strip quotes, so APP_NAME="X" yields the
     * value with its quotes.
     */
    private void loadPlatformName() {

        try {

            Properties props = new Properties();
            try (InputStream envStream = new FileInputStream(this.webEnvConfigFile)) {
                props.load(envStream);
            }

            this.platformName = props.getProperty("APP_NAME");

        } catch (Exception ex) {

            this.logger.error("Cannot load .env config.", ex);

        }

    }

    /**
     * Applies a value from the file only when it is non-blank, except the timeout, which is
     * assigned whenever the heartbeat_api section exists.
     */
    @SuppressWarnings("unchecked")
    private void loadSmsHeartbeatConfig() {

        if (Strings.isNotBlank(this.smsHeartbeatConfig)) {

            try {

                Yaml yaml = new Yaml();
                InputStream inputStream = new FileInputStream(this.smsHeartbeatConfig);
                Map<String, Object> data = yaml.load(inputStream);

                // Expects a top-level app mapping; if it is absent, the NullPointerException is
                // caught below and rethrown as a RuntimeException.
                Map<String, Object> app = (Map<String, Object>) data.get("app");

                Map<String, Object> heartbeat_api = (Map<String, Object>) app.get("heartbeat_api");

                if (heartbeat_api != null) {

                    String apiUrl = (String) heartbeat_api.get("api_url");
                    if (Strings.isNotBlank(apiUrl)) this.smsHeartbeatApiUrl = apiUrl;

                    String user = (String) heartbeat_api.get("user");
                    if (Strings.isNotBlank(user)) this.smsHeartbeatApiUser = user;

                    String password = (String) heartbeat_api.get("password");
                    if (Strings.isNotBlank(password)) this.smsHeartbeatApiPassword = password;

                    // SnakeYAML loads a plain integer such as 30 as Integer; a missing or
                    // non-integer timeout throws, which is rethrown below as a RuntimeException.
                    this.smsHeartbeatApiTimeoutSec = (Integer) heartbeat_api.get("timeout");

                }

                inputStream.close();

            } catch (Exception ex) {

                this.logger.error("Cannot read heartbeat api configuration file.", ex);
                throw new RuntimeException("Cannot read heartbeat api configuration file.", ex);

            }

        }

    }

    /**
     * Skipped entirely when the path is blank, leaving the injected database values in place.
     */
    @SuppressWarnings("unchecked")
    private void loadDbConfig() {

        this.logger.info("Initializing {}", getClass());

        // The same blank check as the heartbeat loader keeps an empty property from opening a
        // file.
        if (Strings.isNotBlank(this.databaseConfigurationFile)) {

            try {

                Yaml yaml = new Yaml();
                InputStream inputStream = new FileInputStream(this.databaseConfigurationFile);
                Map<String, Object> data = yaml.load(inputStream);

                Map<String, String> mobius = (Map<String, String>) data.get("mobius");
                Map<String, String> sms_master = (Map<String, String>) data.get("sms_master");
                Map<String, String> nl = (Map<String, String>) data.get("nl");

                // All overrides, including the sms_master and nl schemas, are applied only when a
                // mobius section is present.
                if (mobius != null) {

                    String host = mobius.get("host");
                    if (Strings.isNotBlank(host)) this.dbHost = host;

                    String database = mobius.get("database");
                    if (Strings.isNotBlank(database)) this.dbDatabase = database;

                    String user = mobius.get("user");
                    if (Strings.isNotBlank(user)) this.dbUser = user;

                    String password = mobius.get("password");
                    if (Strings.isNotBlank(password)) this.dbPassword = password;

                    String mobius_schema = mobius.get("schema");
                    if (Strings.isNotBlank(mobius_schema)) this.dbMobiusSchema = mobius_schema;

                    // The sms_master and nl sections are dereferenced without a null check, so
                    // either one missing throws, and the handler below rethrows it.
                    String sms_master_schema = sms_master.get("schema");
                    if (Strings.isNotBlank(sms_master_schema)) this.dbMasterSchema = sms_master_schema;

                    String nl_schema = nl.get("schema");
                    if (Strings.isNotBlank(nl_schema)) this.dbNlSchema = nl_schema;

                }

                inputStream.close();

            } catch (Exception ex) {

                this.logger.error("Cannot read database configuration file.", ex);
                throw new RuntimeException("Cannot read database configuration file.", ex);

            }

        }

    }

    /**
     * Spring calls this once after field injection, so file values overwrite placeholder values.
     * The four loaders write disjoint fields, so their relative order does not change any result.
     */
    @PostConstruct
    public void init() {
        loadNpaNxxLataDict();
        loadDbConfig();
        loadPlatformName();
        loadSmsHeartbeatConfig();
    }

}
