-- Sample data for a database loaded with db/schema.sql. Plain SQL: runs under psql and as one JDBC
-- statement string. Creates customer 1 with its own schema customer_1.

-- ---------------------------------------------------------------------------------------------
-- Customer, user
-- ---------------------------------------------------------------------------------------------

INSERT INTO mobius.account (customer_id, schema_name, tmpl_generator_en, custom_subst)
VALUES (1, 'customer_1', true, '{"custom_1": "City", "custom_2": "Member since"}');

INSERT INTO mobius.web_user (web_user_id, customer_id) VALUES (1, 1);
INSERT INTO mobius.web_user_permissions (web_user_id, permission) VALUES (1, 'sms_heartbeat');

-- ---------------------------------------------------------------------------------------------
-- Countries and regions
-- ---------------------------------------------------------------------------------------------

INSERT INTO mobius.country (country_id, country_iso2, country_name) VALUES
    (1, 'US', 'United States'),
    (2, 'GB', 'United Kingdom');

INSERT INTO mobius.country_code (code, min_len, max_len, country_id) VALUES
    ('1', 11, 11, 1),
    ('44', 12, 12, 2);

INSERT INTO mobius.country_region (country_region_id, country_id, country_region_name, country_region_code, country_region_tz) VALUES
    (1, 1, 'New York', 'NY', 'America/New_York'),
    (2, 1, 'California', 'CA', 'America/Los_Angeles'),
    (3, 2, 'London', 'LND', 'Europe/London'),
    (4, 2, 'Scotland', 'SCT', 'Europe/London');

INSERT INTO mobius.country_region_code (country_region_id, code, tz) VALUES
    (1, '1212', 'America/New_York'),
    (1, '1917', 'America/New_York'),
    (2, '1310', 'America/Los_Angeles'),
    (2, '1415', 'America/Los_Angeles'),
    (3, '4420', 'Europe/London'),
    (4, '44141', 'Europe/London');

INSERT INTO mobius.country_capability
    (country_id, connection_id, require_src, boost_group_size, geo_clicker_en, third_party_url_shortener, message_payload)
VALUES
    (1, NULL, false, 1, true, true, false),
    (1, 1, true, 1, true, true, false),
    (2, NULL, false, 1, false, false, false);

-- ---------------------------------------------------------------------------------------------
-- Connections: 1 goes through rate plan "Standard" (route name "<APP_NAME> Standard"), valid for
-- US and GB; 2 goes through routing group 10 to vendor gateway "Direct Gateway".
-- ---------------------------------------------------------------------------------------------

INSERT INTO sms_master.customer_rate_plan (rate_plan_id, rate_plan_name) VALUES (1, 'Standard');
INSERT INTO sms_master.customer_rate (rate_plan_id, country_id) VALUES (1, 1), (1, 2);

INSERT INTO sms_master.vendor_conn (id, gateway_name) VALUES (100, 'Direct Gateway');
INSERT INTO sms_master.routing_rule (routing_group_id, vendor_conn_id) VALUES (10, 100);
INSERT INTO sms_master.connection_status (id, connection_type) VALUES (100, 1);

INSERT INTO sms_master.customer_conn
    (id, client_id, enabled, rate_plan_id, routing_group_id, connection_type, connection_subtype)
VALUES
    (1, 1, true, 1, NULL, 3, NULL),
    (2, 1, true, NULL, 10, 3, 1);

-- Source addresses of connection 1.
INSERT INTO mobius.number (number, connection_id, country_id) VALUES
    ('12125550000', 1, 1),
    ('447700900000', 1, 2);

INSERT INTO sms_master.nl_product (product_id, product_name) VALUES (1, 'Carrier lookup');

-- ---------------------------------------------------------------------------------------------
-- Names, short links, misc
-- ---------------------------------------------------------------------------------------------

INSERT INTO mobius.first_names (first_name_id, first_name, gender) VALUES
    (1, 'john', 'M'),
    (2, 'mary', 'F'),
    (3, 'alex', 'M'),
    (4, 'emma', 'F');

INSERT INTO mobius.last_name (last_name) VALUES ('smith'), ('johnson'), ('brown'), ('taylor');

INSERT INTO mobius.shortlink_domain (domain_id, domain_name, customer_id) VALUES
    (1, 'lnk.example.com', 1),
    (2, 'go.example.net', NULL);
INSERT INTO mobius.shortlink_hashtag (hashtag_id, hashtag, customer_id) VALUES (1, 'promo', 1);
INSERT INTO mobius.shortlink_hashtag_domain (hashtag_id, domain_id) VALUES (1, 1);

INSERT INTO mobius.bot_filter_profile (id, customer_id, name) VALUES (1, 1, 'default');
INSERT INTO mobius.attachment (attachment_id, customer_id) VALUES ('att-1', 1);

INSERT INTO mobius.ai_prompt (ai_prompt_id, ai_prompt_alias, ai_prompt_text, ai_prompt_creativity) VALUES
    (1, 'multiple_templates',
     'You write short SMS marketing messages. Answer with a JSON array of 5 SMS templates (strings) and nothing else. '
     || 'Keep every placeholder in square brackets, such as [first_name], exactly as written.',
     1.0),
    (2, 'rephrase_friendly',
     'Rephrase the SMS template in a friendly, warm tone. Keep every placeholder in square brackets exactly as written. '
     || 'Answer with the new template only.',
     0.7);

-- Video proof requests: 12125550101 has two in the hour range 2024-01-01 12:00..13:00, 13105550103
-- one, 19175550102 one with no file.
INSERT INTO oneonone.request (request_id, phone_number, customer_id, customer_conn_id, file_size) VALUES
    (2401011200000000001, '12125550101', 1, 1, 2048),
    (2401011300000000002, '12125550101', 1, 1, 4096),
    (2401011400000000003, '13105550103', 1, 2, 1024),
    (2401011500000000004, '19175550102', 1, 1, 0);

-- ---------------------------------------------------------------------------------------------
-- Customer schema customer_1: hashtag 1 "vip" (US) with 3 contacts, vertical 1 "retail" (US)
-- ---------------------------------------------------------------------------------------------

CREATE SCHEMA customer_1;

CREATE TABLE customer_1.src_hashtag (
    hashtag_id serial PRIMARY KEY,
    hashtag varchar NOT NULL,
    country_id integer NOT NULL,
    active boolean NOT NULL DEFAULT true,
    create_ts timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE customer_1.vertical (
    vertical_id serial PRIMARY KEY,
    vertical varchar NOT NULL,
    country_id integer NOT NULL
);

-- Template of the per-country contact tables contact_c<country_id>.
CREATE TABLE customer_1.contact_c_t (
    contact_id bigint GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    phone_number varchar COLLATE "C" NOT NULL UNIQUE,
    state varchar COLLATE "C",
    tz varchar COLLATE "C",
    first_name varchar,
    last_name varchar,
    gender varchar,
    custom_1 varchar,
    custom_2 varchar,
    custom_3 varchar,
    custom_4 varchar,
    custom_5 varchar,
    custom_6 varchar,
    custom_7 varchar,
    custom_8 varchar,
    custom_9 varchar,
    custom_10 varchar,
    import_id integer,
    birthday date
);

CREATE TABLE customer_1.contact_c1 (LIKE customer_1.contact_c_t INCLUDING ALL);
CREATE TABLE customer_1.contact_c2 (LIKE customer_1.contact_c_t INCLUDING ALL);

-- Hashtags of each contact of a country.
CREATE TABLE customer_1.contact_g1 (contact_id bigint PRIMARY KEY, hashtags integer[] NOT NULL);
CREATE TABLE customer_1.contact_g2 (contact_id bigint PRIMARY KEY, hashtags integer[] NOT NULL);

-- Members of hashtag 1 in country 1.
CREATE TABLE customer_1.contact_h1_1 (contact_id bigint PRIMARY KEY);

-- Last campaign per contact of vertical 1 in country 1.
CREATE TABLE customer_1.contact_v1_1 (
    contact_id bigint PRIMARY KEY,
    last_campaign_id integer,
    last_campaign_ts timestamptz
);

INSERT INTO customer_1.src_hashtag (hashtag_id, hashtag, country_id, active) VALUES (1, 'vip', 1, true);
INSERT INTO customer_1.vertical (vertical_id, vertical, country_id) VALUES (1, 'retail', 1);

INSERT INTO customer_1.contact_c1
    (contact_id, phone_number, state, tz, first_name, last_name, gender, custom_1, custom_2, birthday)
VALUES
    (1, '12125550101', 'NY', 'America/New_York', 'John', 'Smith', 'M', 'New York', '2021', '1985-04-12'),
    (2, '19175550102', 'NY', 'America/New_York', 'Mary', 'Johnson', 'F', 'Brooklyn', '2022', '1990-09-30'),
    (3, '13105550103', 'CA', 'America/Los_Angeles', 'Alex', 'Brown', 'M', 'Los Angeles', '2023', NULL);

INSERT INTO customer_1.contact_h1_1 (contact_id) VALUES (1), (2), (3);
INSERT INTO customer_1.contact_g1 (contact_id, hashtags) VALUES (1, '{1}'), (2, '{1}'), (3, '{1}');

-- ---------------------------------------------------------------------------------------------
-- Move the generated-id sequences past the explicit ids above.
-- ---------------------------------------------------------------------------------------------

SELECT setval(pg_get_serial_sequence('mobius.first_names', 'first_name_id'), 4),
       setval(pg_get_serial_sequence('mobius.shortlink_domain', 'domain_id'), 2),
       setval(pg_get_serial_sequence('mobius.shortlink_hashtag', 'hashtag_id'), 1),
       setval(pg_get_serial_sequence('mobius.bot_filter_profile', 'id'), 1),
       setval(pg_get_serial_sequence('mobius.ai_prompt', 'ai_prompt_id'), 2),
       setval(pg_get_serial_sequence('customer_1.src_hashtag', 'hashtag_id'), 1),
       setval(pg_get_serial_sequence('customer_1.vertical', 'vertical_id'), 1),
       setval(pg_get_serial_sequence('customer_1.contact_c1', 'contact_id'), 3);
