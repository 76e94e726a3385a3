-- Database objects used by the importer's SQL and entities (PostgreSQL 15).
-- Load into an empty database. Plain DDL only: runs under psql and as one JDBC statement string.
-- The per-customer schemas (customer_<id>) are created with the sample data, not here.
-- Not created here: mobius.campaign, mobius.reply_action, mobius.reply_keyword, oneonone.batch_request.

CREATE SCHEMA mobius;
CREATE SCHEMA sms_master;
CREATE SCHEMA nl;
CREATE SCHEMA oneonone;

-- ---------------------------------------------------------------------------------------------
-- mobius: accounts, users, imports
-- ---------------------------------------------------------------------------------------------

CREATE TABLE mobius.account (
    customer_id integer PRIMARY KEY,
    schema_name varchar NOT NULL,
    tmpl_generator_en boolean NOT NULL DEFAULT false,
    custom_subst jsonb
);

CREATE TABLE mobius.web_user (
    web_user_id integer PRIMARY KEY,
    customer_id integer NOT NULL
);

CREATE TABLE mobius.web_user_permissions (
    web_user_id integer NOT NULL,
    permission varchar NOT NULL,
    PRIMARY KEY (web_user_id, permission)
);

-- import_status: Queued 0, Importing 1, Complete 2, Error 3, Cancelled 4.
CREATE TABLE mobius.import_service (
    import_id serial PRIMARY KEY,
    import_user_id integer NOT NULL,
    import_type integer NOT NULL,
    import_skip integer NOT NULL DEFAULT 0,
    import_mapping jsonb,
    dst_id integer,
    import_status integer NOT NULL DEFAULT 0,
    import_error text,
    last_errors json,
    rows_total integer NOT NULL DEFAULT 0,
    rows_skipped integer NOT NULL DEFAULT 0,
    rows_inserted integer NOT NULL DEFAULT 0,
    rows_error integer NOT NULL DEFAULT 0,
    rows_duplicated integer NOT NULL DEFAULT 0,
    total_segments integer NOT NULL DEFAULT 0,
    approximate_cost double precision NOT NULL DEFAULT 0
);

-- ---------------------------------------------------------------------------------------------
-- mobius: reference data
-- ---------------------------------------------------------------------------------------------

CREATE TABLE mobius.country (
    country_id integer PRIMARY KEY,
    country_iso2 varchar(2) NOT NULL,
    country_name varchar NOT NULL
);

CREATE TABLE mobius.country_code (
    code varchar NOT NULL,
    min_len integer,
    max_len integer,
    country_id integer NOT NULL REFERENCES mobius.country
);

CREATE TABLE mobius.country_region (
    country_region_id integer PRIMARY KEY,
    country_id integer NOT NULL REFERENCES mobius.country,
    country_region_name varchar NOT NULL,
    country_region_code varchar NOT NULL,
    country_region_tz varchar
);

CREATE TABLE mobius.country_region_code (
    country_region_id integer NOT NULL REFERENCES mobius.country_region,
    code varchar NOT NULL,
    tz varchar
);

-- connection_id NULL is the default row for the country.
CREATE TABLE mobius.country_capability (
    country_id integer NOT NULL,
    connection_id integer,
    require_src boolean NOT NULL DEFAULT false,
    boost_group_size integer NOT NULL DEFAULT 1,
    geo_clicker_en boolean NOT NULL DEFAULT false,
    third_party_url_shortener boolean NOT NULL DEFAULT false,
    message_payload boolean NOT NULL DEFAULT false
);

CREATE TABLE mobius.ai_prompt (
    ai_prompt_id serial PRIMARY KEY,
    ai_prompt_alias varchar NOT NULL UNIQUE,
    ai_prompt_text text NOT NULL,
    ai_prompt_creativity double precision NOT NULL DEFAULT 1
);

CREATE TABLE mobius.first_names (
    first_name_id serial PRIMARY KEY,
    first_name varchar NOT NULL,
    gender varchar NOT NULL
);

CREATE TABLE mobius.last_name (
    last_name varchar PRIMARY KEY
);

CREATE TABLE mobius.attachment (
    attachment_id varchar PRIMARY KEY,
    customer_id integer NOT NULL
);

CREATE TABLE mobius.bot_filter_profile (
    id serial PRIMARY KEY,
    customer_id integer NOT NULL,
    name varchar NOT NULL
);

-- Source addresses allowed per connection and country.
CREATE TABLE mobius.number (
    number varchar NOT NULL,
    connection_id integer NOT NULL,
    country_id integer NOT NULL
);

-- ---------------------------------------------------------------------------------------------
-- mobius: messages, short links, stop list
-- ---------------------------------------------------------------------------------------------

-- One row per message partition (partition_id = campaign_id / 1000).
CREATE TABLE mobius.campaign_partition (
    partition_id integer PRIMARY KEY,
    num_messages integer NOT NULL DEFAULT 0,
    last_ts timestamptz
);

-- Partitioned by campaign id; partition message_NNNNNN holds campaign ids NNNNNN*1000 .. +999.
CREATE TABLE mobius.message (
    message_id text NOT NULL,
    message_status integer NOT NULL,
    campaign_id integer NOT NULL,
    address_id bigint,
    dst_address text,
    message_text text,
    encoding text,
    total_segments integer,
    placeholders jsonb,
    customer_id integer,
    src_address varchar,
    link_reference integer,
    template_id integer
) PARTITION BY RANGE (campaign_id);

CREATE TABLE mobius.conversation (
    campaign_id integer NOT NULL,
    phone_number varchar NOT NULL
);

CREATE TABLE mobius.shortlink_domain (
    domain_id serial PRIMARY KEY,
    domain_name varchar NOT NULL,
    customer_id integer,
    last_use_ts timestamptz
);

CREATE TABLE mobius.shortlink_hashtag (
    hashtag_id serial PRIMARY KEY,
    hashtag varchar NOT NULL,
    customer_id integer NOT NULL
);

CREATE TABLE mobius.shortlink_hashtag_domain (
    hashtag_id integer NOT NULL REFERENCES mobius.shortlink_hashtag,
    domain_id integer NOT NULL REFERENCES mobius.shortlink_domain,
    PRIMARY KEY (hashtag_id, domain_id)
);

-- Short links handed out by get_shortlink: one code per link position of a campaign.
CREATE TABLE mobius.shortlink (
    link_id varchar(6) PRIMARY KEY,
    campaign_id integer NOT NULL,
    link_position integer NOT NULL,
    message_reference bigint,
    UNIQUE (campaign_id, link_position)
);

CREATE TABLE mobius.stop_log (
    stop_log_id bigserial PRIMARY KEY,
    stop_log_ts timestamptz NOT NULL,
    customer_id integer NOT NULL,
    country_id integer,
    phone_number varchar COLLATE "C" NOT NULL,
    reply_action integer,
    user_id integer,
    user_comments text
);

-- Column order matters: filled by INSERT ... SELECT * from a CTE over stop_log.
CREATE TABLE mobius.stop_list (
    stop_log_id bigint NOT NULL,
    stop_log_ts timestamptz NOT NULL,
    customer_id integer NOT NULL,
    country_id integer,
    phone_number varchar COLLATE "C" NOT NULL,
    user_comments text
);

-- ---------------------------------------------------------------------------------------------
-- sms_master: connections and products
-- ---------------------------------------------------------------------------------------------

CREATE TABLE sms_master.nl_product (
    product_id integer PRIMARY KEY,
    product_name varchar NOT NULL
);

CREATE TABLE sms_master.customer_rate_plan (
    rate_plan_id integer PRIMARY KEY,
    rate_plan_name varchar NOT NULL
);

CREATE TABLE sms_master.customer_rate (
    rate_plan_id integer NOT NULL REFERENCES sms_master.customer_rate_plan,
    country_id integer NOT NULL,
    PRIMARY KEY (rate_plan_id, country_id)
);

-- client_id is the customer id.
CREATE TABLE sms_master.customer_conn (
    id integer PRIMARY KEY,
    client_id integer NOT NULL,
    enabled boolean NOT NULL DEFAULT true,
    rate_plan_id integer,
    routing_group_id integer,
    connection_type integer NOT NULL,
    connection_subtype integer
);

CREATE TABLE sms_master.vendor_conn (
    id integer PRIMARY KEY,
    gateway_name varchar NOT NULL
);

CREATE TABLE sms_master.routing_rule (
    routing_group_id integer NOT NULL,
    vendor_conn_id integer NOT NULL REFERENCES sms_master.vendor_conn
);

CREATE TABLE sms_master.connection_status (
    id integer PRIMARY KEY,
    connection_type integer NOT NULL
);

-- ---------------------------------------------------------------------------------------------
-- nl: number lookup tasks
-- ---------------------------------------------------------------------------------------------

CREATE TABLE nl.task (
    task_id integer PRIMARY KEY,
    customer_id integer NOT NULL,
    country_id integer,
    user_id integer,
    task_name varchar,
    task_status integer,
    num_rows integer,
    num_columns integer,
    phone_number_column_id integer,
    total_items integer,
    nl_product_id integer,
    mapping jsonb,
    phone_book_id integer
);

-- Partitioned by task id; partition task_data_NNNNNN holds task ids NNNNNN*1000 .. +999.
CREATE TABLE nl.task_data (
    task_id integer NOT NULL,
    nl_status integer NOT NULL DEFAULT 0,
    row_id integer,
    contact_id bigint,
    phone_number varchar,
    first_name varchar,
    last_name varchar,
    gender varchar,
    c0 varchar,
    c1 varchar,
    c2 varchar,
    c3 varchar,
    c4 varchar,
    c5 varchar,
    c6 varchar,
    c7 varchar,
    c8 varchar,
    c9 varchar
) PARTITION BY RANGE (task_id);

-- ---------------------------------------------------------------------------------------------
-- oneonone
-- ---------------------------------------------------------------------------------------------

-- request_id is yyMMddHH followed by 11 digits.
CREATE TABLE oneonone.request (
    request_id bigint PRIMARY KEY,
    phone_number varchar NOT NULL,
    customer_id integer NOT NULL,
    customer_conn_id integer,
    file_size bigint NOT NULL DEFAULT 0
);

CREATE TABLE oneonone.search_request (
    search_request_id serial PRIMARY KEY,
    name varchar,
    status integer NOT NULL,
    start_ts timestamp,
    end_ts timestamp,
    customer_id integer NOT NULL,
    web_user_id integer,
    requested integer NOT NULL DEFAULT 0,
    found integer NOT NULL DEFAULT 0,
    customer_conn_id integer
);

CREATE TABLE oneonone.phone_number (
    phone_number varchar NOT NULL,
    start_ts timestamptz,
    end_ts timestamptz,
    request_id bigint[],
    search_request_id integer NOT NULL REFERENCES oneonone.search_request,
    status integer NOT NULL
);

-- Partitioned by batch request id; partition batch_data_NNNNNN holds ids NNNNNN*1000 .. +999.
CREATE TABLE oneonone.batch_data (
    batch_request_id integer NOT NULL,
    id integer NOT NULL,
    phone_number varchar NOT NULL
) PARTITION BY RANGE (batch_request_id);

-- ---------------------------------------------------------------------------------------------
-- Id allocators. Each hands out the next id of its sequence, and makes sure the partition for
-- id / 1000 exists (named <table>_<id/1000 as %06d>). An advisory lock per partition keeps two
-- sessions from creating the same partition at once.
-- ---------------------------------------------------------------------------------------------

CREATE SEQUENCE mobius.campaign_id_seq;
CREATE SEQUENCE nl.task_id_seq;
CREATE SEQUENCE oneonone.batch_request_id_seq;

-- Makes sure the partition <p_table>_<p_partition_id as %06d> of <p_schema>.<p_table> exists; it
-- holds the ids p_partition_id * 1000 .. + 999.
CREATE FUNCTION mobius.create_id_partition(p_schema text, p_table text, p_partition_id integer)
RETURNS void
LANGUAGE plpgsql AS $$
BEGIN
    PERFORM pg_advisory_xact_lock(hashtext(p_schema || '.' || p_table), p_partition_id);
    EXECUTE format('CREATE TABLE IF NOT EXISTS %I.%I PARTITION OF %I.%I FOR VALUES FROM (%s) TO (%s)',
                   p_schema, p_table || '_' || lpad(p_partition_id::text, greatest(6, length(p_partition_id::text)), '0'),
                   p_schema, p_table, p_partition_id * 1000, (p_partition_id + 1) * 1000);
END
$$;

-- Allocates a campaign id, its message partition and its campaign_partition row. The campaign
-- row itself is inserted by the caller with the returned id.
CREATE FUNCTION mobius.get_campaign_partition(p_customer_id integer, p_count integer,
                                              OUT o_partition_id integer, OUT o_campaign_id integer)
LANGUAGE plpgsql AS $$
BEGIN
    o_campaign_id := nextval('mobius.campaign_id_seq');
    o_partition_id := o_campaign_id / 1000;
    PERFORM mobius.create_id_partition('mobius', 'message', o_partition_id);
    INSERT INTO mobius.campaign_partition (partition_id, num_messages, last_ts)
    VALUES (o_partition_id, coalesce(p_count, 0), now())
    ON CONFLICT (partition_id) DO UPDATE
        SET num_messages = mobius.campaign_partition.num_messages + excluded.num_messages,
            last_ts = excluded.last_ts;
END
$$;

-- Allocates a number lookup task id and its task_data partition. The task row is inserted by the
-- caller.
CREATE FUNCTION nl.get_task_partition(p_customer_id integer, p_count integer,
                                      OUT o_partition_id integer, OUT o_task_id integer)
LANGUAGE plpgsql AS $$
BEGIN
    o_task_id := nextval('nl.task_id_seq');
    o_partition_id := o_task_id / 1000;
    PERFORM mobius.create_id_partition('nl', 'task_data', o_partition_id);
END
$$;

-- Allocates a one-on-one batch request id and its batch_data partition. The request row is
-- inserted by the caller.
CREATE FUNCTION oneonone.get_batch_partition(p_customer_id integer, p_count integer,
                                             OUT o_partition_id integer, OUT o_batch_request_id integer)
LANGUAGE plpgsql AS $$
BEGIN
    o_batch_request_id := nextval('oneonone.batch_request_id_seq');
    o_partition_id := o_batch_request_id / 1000;
    PERFORM mobius.create_id_partition('oneonone', 'batch_data', o_partition_id);
END
$$;

-- Returns the 6-character code (lower-case letters and digits, usable as a subdomain) of link
-- number p_link_position of the campaign. The first call for a position stores a new random
-- code with the message reference; later calls for the same position return the stored code.
CREATE FUNCTION mobius.get_shortlink(p_campaign_id integer, p_link_position integer, p_message_reference bigint,
                                     OUT o_link_id text)
LANGUAGE plpgsql AS $$
DECLARE
    v_chars constant text := 'abcdefghijklmnopqrstuvwxyz0123456789';
    v_code text;
BEGIN
    LOOP
        SELECT link_id INTO o_link_id FROM mobius.shortlink
        WHERE campaign_id = p_campaign_id AND link_position = p_link_position;
        IF FOUND THEN
            RETURN;
        END IF;
        v_code := '';
        FOR i IN 1..6 LOOP
            v_code := v_code || substr(v_chars, 1 + floor(random() * length(v_chars))::integer, 1);
        END LOOP;
        INSERT INTO mobius.shortlink (link_id, campaign_id, link_position, message_reference)
        VALUES (v_code, p_campaign_id, p_link_position, p_message_reference)
        ON CONFLICT DO NOTHING;
        IF FOUND THEN
            o_link_id := v_code;
            RETURN;
        END IF;
    END LOOP;
END
$$;
create table mobius.campaign (
    campaign_id int primary key,
    campaign_uuid uuid,
    campaign_name text,
    customer_id int,
    web_user_id int,
    type int,
    country_id int,
    connection_id int,
    reply_connection_id int,
    attachment_id text,
    impression_url text,
    schedule_enabled boolean,
    schedule_tz text,
    schedule_times text,
    address_book_id int,
    src_address text,
    campaign_source_type text,
    campaign_source_name text,
    campaign_status int,
    mapping jsonb,
    message_templates jsonb,
    defaults jsonb,
    ai_prompt_based boolean,
    shortlinks jsonb,
    shortlink_type text,
    shortlink_domains jsonb,
    shortlink_hashtags jsonb,
    shortlink_protocol boolean,
    shortlink_use_subdomain boolean,
    shortlink_track boolean,
    shortlink_use_domains_sequentially boolean,
    shortlink_url_preview_en boolean,
    shortlink_url_redirect_en boolean,
    shortlink_redirect_limit int,
    shortlink_expire_in_hours int,
    shortlink_geo_clicker_detection boolean,
    geo_clicker_en boolean,
    boost_group_size int,
    boost boolean,
    avr_boost_group_size float8,
    message_payload_enabled boolean,
    timezone_based_schedule boolean,
    remove_duplicated_numbers boolean,
    second_stage_resend_question_if_no_answer_min int,
    click_rate_monitoring_enabled boolean,
    click_rate_monitoring_check_last_items int,
    click_rate_monitoring_click_rate_limit float8,
    domain_click_rate_monitoring_enabled boolean,
    domain_click_rate_monitoring_check_last_items int,
    domain_click_rate_monitoring_click_rate_limit float8,
    filtering_rate_monitoring_enabled boolean,
    filtering_rate_monitoring_check_last_items int,
    filtering_rate_monitoring_filtering_rate_limit float8,
    template_filtering_rate_monitoring_enabled boolean,
    template_filtering_rate_monitoring_check_last_items int,
    template_filtering_rate_monitoring_filtering_rate_limit float8,
    domain_filtering_rate_monitoring_enabled boolean,
    domain_filtering_rate_monitoring_check_last_items int,
    domain_filtering_rate_monitoring_filtering_rate_limit float8,
    template_click_rate_monitoring_enabled boolean,
    template_click_rate_monitoring_check_last_items int,
    template_click_rate_monitoring_click_rate_limit float8,
    transaction_limit_enabled boolean,
    transaction_limit int,
    transaction_limit_interval int,
    third_party_url_shortener boolean,
    third_party_url_shortener_enabled boolean,
    third_party_url_shortener_link_max_messages int,
    bot_filter_enabled boolean,
    bot_filter_profile_id int,
    sms_heartbeat_enabled boolean,
    sms_heartbeat_template_enabled boolean,
    sms_heartbeat_operators jsonb,
    sms_heartbeat_keep_testing_enabled boolean,
    sms_heartbeat_keep_testing_interval_minutes int,
    sms_heartbeat_template_pass_rate_limit int,
    sms_heartbeat_test_every_items int,
    sms_heartbeat_pass_rate_limit int,
    sms_heartbeat_test_per_creative_operator int,
    gpt_templates_generating_enabled boolean,
    gpt_click_rate_templates_generating_enabled boolean,
    gpt_wrong_answer_check_enabled boolean,
    gpt_templates_generating_creativity float8,
    conversation_template text,
    one_on_one_enabled boolean,
    one_on_one_mode int,
    verticals jsonb,
    batch_campaigns_template_id int,
    batch_campaigns_phonebook_read_limit int,
    sms_total int,
    sms_new int,
    sms_failed int,
    messages_total int,
    messages_failed_total int
);

create table mobius.reply_action (
    reply_action_id serial primary key,
    action_type int,
    campaign_id int,
    message_template text
);

create table mobius.reply_keyword (
    keyword varchar,
    reply_action_id int
);

create table oneonone.batch_request (
    batch_request_id int primary key,
    customer_id int,
    user_id int,
    name varchar,
    num_rows int,
    num_columns int,
    phone_number_column_id int,
    total_items int,
    mapping jsonb,
    file_name varchar,
    campaign_id int
);
