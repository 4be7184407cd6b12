-- The honest broker's stored functions, called by DataService. Every job works in its own schema
-- (job_<uuid>). Run at every start (spring.sql.init), so each function is created or replaced.
-- Statements end with ";;" (the spring.sql.init.separator), which psql also runs. Spring joins
-- the lines of a statement, so string literals that continue on the next line are joined with ||.
-- Column names are built from variable names in lower case, as the Java side writes them unquoted.

-- Creates the job schema anew: the tables, one pair table per pair blocking variable and, per
-- method, the views method_<i> (the pairs to compare, ids 1..n) and method_<i>_count.
CREATE OR REPLACE FUNCTION create_job_schema(p_schema varchar, p_source_variables varchar[],
        p_pair_blocking_variables varchar[], p_method_blocking_variables varchar[],
        p_linkage_variables varchar[], p_number_of_methods integer, p_match_once boolean)
RETURNS void AS $$
DECLARE
    v varchar;
    i integer;
    columns text := '';
    pair_columns text := '';
    match_once text := '';
BEGIN
    EXECUTE format('DROP SCHEMA IF EXISTS %I CASCADE', p_schema);
    EXECUTE format('CREATE SCHEMA %I', p_schema);
    FOREACH v IN ARRAY p_source_variables LOOP
        columns := columns || format(', %I varchar', lower(v));
        pair_columns := pair_columns || format(', l.%1$I AS %2$I, r.%1$I AS %3$I',
            lower(v), 'left_' || lower(v), 'right_' || lower(v));
    END LOOP;
    EXECUTE format('CREATE TABLE %I.source (source_id integer, site_uuid varchar)', p_schema);
    EXECUTE format('CREATE TABLE %I.merged_source (uid bigserial PRIMARY KEY, source_id bigint%s)', p_schema, columns);
    EXECUTE format('CREATE TABLE %I.weight (method_index integer, variable_name varchar, weight numeric)', p_schema);
    EXECUTE format('CREATE TABLE %I.missing_data_rule (method_index integer, rule varchar)', p_schema);
    EXECUTE format('CREATE TABLE %I.block_profile (blocking_variable_name varchar, block_count integer, ' ||
        'average numeric, minimum numeric, maximum numeric, standard_deviation numeric)', p_schema);
    EXECUTE format('CREATE TABLE %I.result (method_index integer, left_uid bigint, right_uid bigint, ' ||
        'blocking_variable_name varchar, blocking_variable_value varchar, confidence numeric, match_type varchar)', p_schema);
    EXECUTE format('CREATE TABLE %I.result_profile (method_index integer, total integer, matching integer, ' ||
        'probable_matching integer, eq_100 integer, ge_95_lt_100 integer, ge_90_lt_95 integer, ' ||
        'ge_85_lt_90 integer, ge_80_lt_85 integer, lt_80 integer)', p_schema);
    EXECUTE format('CREATE TABLE %I.network_id (network_id bigint, source_id integer, local_id varchar)', p_schema);
    -- Kept for the later functions: each method's blocking variable, the linkage variables in
    -- order, and each record's network while network ids are generated.
    EXECUTE format('CREATE TABLE %I.linkage_method (method_index integer, blocking_variable_name varchar)', p_schema);
    EXECUTE format('CREATE TABLE %I.linkage_variable (position integer, variable_name varchar)', p_schema);
    EXECUTE format('INSERT INTO %I.linkage_variable SELECT n, lower(v) FROM unnest($1) WITH ORDINALITY AS t(v, n)', p_schema)
        USING p_linkage_variables;
    EXECUTE format('CREATE TABLE %I.record_network (uid bigint PRIMARY KEY, network bigint)', p_schema);
    FOREACH v IN ARRAY p_pair_blocking_variables LOOP
        EXECUTE format('CREATE TABLE %I.%I (id bigserial, left_uid bigint, right_uid bigint, blocking_variable_value varchar)',
            p_schema, 'pair_' || lower(v));
    END LOOP;
    FOR i IN 1..p_number_of_methods LOOP
        v := p_method_blocking_variables[i];
        EXECUTE format('INSERT INTO %I.linkage_method VALUES ($1, $2)', p_schema) USING i, v;
        -- With MATCH_ONCE a pair is left out when either record already has a MATCH from an
        -- earlier method; results of this method itself do not move the ids while it runs.
        IF p_match_once THEN
            match_once := format('(SELECT unnest(ARRAY[x.left_uid, x.right_uid]) FROM %I.result x ' ||
                'WHERE x.match_type = %L AND x.method_index < %s)', p_schema, 'MATCH', i);
            match_once := format(' WHERE p.left_uid NOT IN %1$s AND p.right_uid NOT IN %1$s', match_once);
        END IF;
        EXECUTE format('CREATE VIEW %1$I.%2$I AS SELECT row_number() OVER (ORDER BY p.id) AS id, %3$s AS method_index, ' ||
            'p.left_uid, p.right_uid, p.blocking_variable_value%4$s FROM %1$I.%5$I p ' ||
            'JOIN %1$I.merged_source l ON l.uid = p.left_uid JOIN %1$I.merged_source r ON r.uid = p.right_uid%6$s',
            p_schema, 'method_' || i, i, pair_columns, 'pair_' || lower(v), match_once);
        EXECUTE format('CREATE VIEW %1$I.%2$I AS SELECT count(*)::integer AS num_recs FROM %1$I.%3$I',
            p_schema, 'method_' || i || '_count', 'method_' || i);
    END LOOP;
END;
$$ LANGUAGE plpgsql;;

-- Fills pair_<v> with every pair of records from different sources (left = lower source id) that
-- share a non-empty value of v held by at most p_max_block_size records.
CREATE OR REPLACE FUNCTION generate_linkage_pairs(p_schema varchar, p_blocking_variable varchar, p_max_block_size integer)
RETURNS integer AS $$
DECLARE
    pairs integer;
BEGIN
    EXECUTE format('TRUNCATE %I.%I RESTART IDENTITY', p_schema, 'pair_' || lower(p_blocking_variable));
    EXECUTE format('INSERT INTO %1$I.%2$I (left_uid, right_uid, blocking_variable_value) ' ||
        'SELECT l.uid, r.uid, l.%3$I FROM %1$I.merged_source l ' ||
        'JOIN %1$I.merged_source r ON r.%3$I = l.%3$I AND r.source_id > l.source_id ' ||
        'WHERE l.%3$I IN (SELECT %3$I FROM %1$I.merged_source WHERE %3$I <> %4$L GROUP BY %3$I HAVING count(*) <= $1) ' ||
        'ORDER BY l.uid, r.uid',
        p_schema, 'pair_' || lower(p_blocking_variable), lower(p_blocking_variable), '') USING p_max_block_size;
    GET DIAGNOSTICS pairs = ROW_COUNT;
    RETURN pairs;
END;
$$ LANGUAGE plpgsql;;

-- Replaces the block profile of v: the number of blocks (distinct non-empty values) and the
-- average, minimum, maximum and standard deviation of the records per block.
CREATE OR REPLACE FUNCTION profile_block(p_schema varchar, p_blocking_variable varchar)
RETURNS void AS $$
BEGIN
    EXECUTE format('DELETE FROM %I.block_profile WHERE blocking_variable_name = $1', p_schema) USING p_blocking_variable;
    EXECUTE format('INSERT INTO %1$I.block_profile SELECT $1, count(*), round(avg(n), 4), min(n), max(n), ' ||
        'round(coalesce(stddev_pop(n), 0), 4) FROM (SELECT count(*) AS n FROM %1$I.merged_source ' ||
        'WHERE %2$I <> %3$L GROUP BY %2$I) b', p_schema, lower(p_blocking_variable), '') USING p_blocking_variable;
END;
$$ LANGUAGE plpgsql;;

-- For every method blocking on v, draws a random sample of its pairs (p_sample_size rows for
-- 'count', p_sample_size percent of them for 'percent') into method_<i>_sample, and writes the
-- linkage variables of both sides, in order, to method_<i>_left_sample and method_<i>_right_sample.
CREATE OR REPLACE FUNCTION create_sample(p_schema varchar, p_blocking_variable varchar, p_sample_size numeric, p_sample_type varchar)
RETURNS void AS $$
DECLARE
    i integer;
    v varchar;
    n bigint;
    left_columns text;
    right_columns text;
BEGIN
    FOR v IN EXECUTE format('SELECT variable_name FROM %I.linkage_variable ORDER BY position', p_schema) LOOP
        left_columns := concat_ws(', ', left_columns, format('%I AS %I', 'left_' || v, v));
        right_columns := concat_ws(', ', right_columns, format('%I AS %I', 'right_' || v, v));
    END LOOP;
    FOR i IN EXECUTE format('SELECT method_index FROM %I.linkage_method WHERE blocking_variable_name = $1 ORDER BY 1', p_schema)
            USING p_blocking_variable LOOP
        n := round(p_sample_size);
        IF p_sample_type = 'percent' THEN
            EXECUTE format('SELECT ceil(num_recs * $1 / 100) FROM %I.%I', p_schema, 'method_' || i || '_count')
                INTO n USING p_sample_size;
        END IF;
        EXECUTE format('DROP TABLE IF EXISTS %I.%I, %I.%I, %I.%I', p_schema, 'method_' || i || '_sample',
            p_schema, 'method_' || i || '_left_sample', p_schema, 'method_' || i || '_right_sample');
        EXECUTE format('CREATE TABLE %I.%I AS SELECT * FROM %I.%I ORDER BY random() LIMIT $1',
            p_schema, 'method_' || i || '_sample', p_schema, 'method_' || i) USING n;
        EXECUTE format('CREATE TABLE %1$I.%2$I AS SELECT %3$s FROM %1$I.%4$I ORDER BY id',
            p_schema, 'method_' || i || '_left_sample', coalesce(left_columns, 'id'), 'method_' || i || '_sample');
        EXECUTE format('CREATE TABLE %1$I.%2$I AS SELECT %3$s FROM %1$I.%4$I ORDER BY id',
            p_schema, 'method_' || i || '_right_sample', coalesce(right_columns, 'id'), 'method_' || i || '_sample');
    END LOOP;
END;
$$ LANGUAGE plpgsql;;

-- Stores a MATCH with confidence 100 for every pair of method i whose values are equal and
-- non-empty for each of the given variables.
CREATE OR REPLACE FUNCTION perform_deterministic_linkage(p_schema varchar, p_method_index integer,
        p_blocking_variable varchar, p_variables varchar[])
RETURNS integer AS $$
DECLARE
    v varchar;
    condition text := 'true';
    matches integer;
BEGIN
    FOREACH v IN ARRAY p_variables LOOP
        condition := condition || format(' AND %1$I = %2$I AND %1$I <> %3$L', 'left_' || lower(v), 'right_' || lower(v), '');
    END LOOP;
    EXECUTE format('INSERT INTO %1$I.result (method_index, left_uid, right_uid, blocking_variable_name, ' ||
        'blocking_variable_value, confidence, match_type) SELECT method_index, left_uid, right_uid, $1, ' ||
        'blocking_variable_value, 100, %2$L FROM %1$I.%3$I WHERE %4$s ORDER BY id',
        p_schema, 'MATCH', 'method_' || p_method_index, condition) USING p_blocking_variable;
    GET DIAGNOSTICS matches = ROW_COUNT;
    RETURN matches;
END;
$$ LANGUAGE plpgsql;;

-- Replaces the result profile: per method, the results by match type and by confidence band.
CREATE OR REPLACE FUNCTION profile_result(p_schema varchar)
RETURNS void AS $$
BEGIN
    EXECUTE format('DELETE FROM %I.result_profile', p_schema);
    EXECUTE format('INSERT INTO %I.result_profile SELECT method_index, count(*), ' ||
        'count(*) FILTER (WHERE match_type = %L), count(*) FILTER (WHERE match_type = %L), ' ||
        'count(*) FILTER (WHERE confidence = 100), ' ||
        'count(*) FILTER (WHERE confidence >= 95 AND confidence < 100), ' ||
        'count(*) FILTER (WHERE confidence >= 90 AND confidence < 95), ' ||
        'count(*) FILTER (WHERE confidence >= 85 AND confidence < 90), ' ||
        'count(*) FILTER (WHERE confidence >= 80 AND confidence < 85), ' ||
        'count(*) FILTER (WHERE confidence < 80) FROM %I.result GROUP BY method_index ORDER BY method_index',
        p_schema, 'MATCH', 'PROBABLE_MATCH', p_schema);
END;
$$ LANGUAGE plpgsql;;

-- Replaces the network ids: records joined by MATCH results, directly or through others, share
-- one network id; the ids are 1..n in the order of each network's first loaded record.
CREATE OR REPLACE FUNCTION generate_network_ids(p_schema varchar, p_linkage_identifier varchar)
RETURNS integer AS $$
DECLARE
    changed integer;
    networks integer;
BEGIN
    EXECUTE format('DELETE FROM %I.record_network', p_schema);
    EXECUTE format('INSERT INTO %1$I.record_network SELECT uid, uid FROM %1$I.merged_source', p_schema);
    -- Each record takes the lowest network of the records it matches, until nothing changes.
    LOOP
        EXECUTE format('UPDATE %1$I.record_network n SET network = m.network FROM ' ||
            '(SELECT e.a AS uid, min(o.network) AS network FROM (SELECT left_uid AS a, right_uid AS b FROM %1$I.result ' ||
            'WHERE match_type = %2$L UNION ALL SELECT right_uid, left_uid FROM %1$I.result WHERE match_type = %2$L) e ' ||
            'JOIN %1$I.record_network o ON o.uid = e.b GROUP BY e.a) m WHERE n.uid = m.uid AND m.network < n.network',
            p_schema, 'MATCH');
        GET DIAGNOSTICS changed = ROW_COUNT;
        EXIT WHEN changed = 0;
    END LOOP;
    EXECUTE format('DELETE FROM %I.network_id', p_schema);
    EXECUTE format('INSERT INTO %1$I.network_id SELECT dense_rank() OVER (ORDER BY n.network), s.source_id, s.%2$I ' ||
        'FROM %1$I.merged_source s JOIN %1$I.record_network n ON n.uid = s.uid', p_schema, lower(p_linkage_identifier));
    GET DIAGNOSTICS networks = ROW_COUNT;
    RETURN networks;
END;
$$ LANGUAGE plpgsql;;
