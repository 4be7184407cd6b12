/*
 * Runs a linkage job's database work through one shared JdbcTemplate, and every table it touches
 * is qualified with the per-job schema name derived from the job UUID. Insert methods fill the
 * source, merged_source, weight, missing_data_rule and result tables. The execute methods call
 * stored functions as one-row selects, passing the schema name first, and discard what they
 * return. Read methods either stream rows into a caller's RowCallbackHandler, return collected
 * values, or hand back a raw open ResultSet. The job schema has to exist before any table method
 * runs, and the source ids written by insertSourceTable are the ones getSiteSourceId and the
 * network_id queries match against.
 */
package org.drareza.curl.honestbroker.workflow;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.drareza.curl.framework.config.HonestBrokerConfigFile;
import org.drareza.curl.framework.config.common.JobConfig;
import org.drareza.curl.framework.config.common.SiteConfig;
import org.drareza.curl.framework.config.common.VariableConfig;
import org.drareza.curl.module.api.MatchType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DataService {

    private static final Logger log = Logger.getLogger(DataService.class);

    /**
     * Shared by every method; createArray also borrows pooled connections through it, while
     * querySample goes to its DataSource directly.
     */
    @Autowired
    private JdbcTemplate template;

    /**
     * Lower-cases the UUID and prefixes job_, so UUID ABC1 gives schema job_abc1; the result is
     * concatenated into SQL unquoted, so it has to form a valid identifier.
     */
    private static String getJobSchemaName(JobConfig job) {
        return String.format("job_%1$s", job.getUuid().toLowerCase());
    }

    // INSERT - SOURCE
    @Transactional
    public void insertSourceTable(JobConfig job, SiteConfig[] sites) {
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ").append(getJobSchemaName(job));
        sql.append(".source VALUES (?, ?)");
        // Ids follow the order of the sites array: the first site gets 1 and the third gets 3. The
        // insert lists no columns, so the two values fill the source table's first two columns
        // positionally.
        int sourceId = 1;
        for (SiteConfig site : sites) {
            Object[] values = new Object[] { sourceId, site.getUuid() };
            int[] argTypes = new int[] { Types.INTEGER, Types.VARCHAR };
            template.update(sql.toString(), values, argTypes);
            sourceId++;
        }
    }

    /**
     * Reads back the id insertSourceTable gave this site, returning -1 when the site has no row;
     * more than one matching row makes queryForObject throw instead.
     */
    public int getSiteSourceId(JobConfig job, SiteConfig site) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT source_id FROM ").append(getJobSchemaName(job));
        sql.append(".source ");
        sql.append("WHERE site_uuid = ?");
        Object[] values = new Object[] { site.getUuid() };
        int[] argTypes = new int[] { Types.VARCHAR };
        int sourceId;
        try {
            sourceId = template.queryForObject(sql.toString(), values, argTypes, Integer.class);
        }
        catch (EmptyResultDataAccessException e) {
            sourceId = -1;
        }
        return sourceId;
    }
    
    // INSERT - SITE SOURCE
    @Transactional
    public int batchInsertSiteSource(JobConfig job, SiteConfig site, String[] sourceVariables, ArrayList<Object[]> batchArgs) {
        // Sends all argument rows as one JDBC batch; each Object[] in batchArgs must hold the
        // source id followed by one value per source variable, in the order of sourceVariables, to
        // line up with the placeholders and types.
        int[] counts = template.batchUpdate(getSiteSourceInsertSql(job, site, sourceVariables), batchArgs, getSourceInsertTypes(sourceVariables));
        // Adds one per element of counts, so the total is the number of batch rows submitted, not
        // the sum of driver-reported row counts: 500 argument rows give 500.
        int totalCount = 0;
        for (int count : counts) {
            totalCount++;
        }
        return totalCount;
    }

    /**
     * Builds a column-listed insert with one placeholder per column: variables {first_name, dob}
     * yield INSERT INTO job_x.merged_source (source_id, first_name, dob) VALUES (?, ?, ?).
     * Variable names are appended unquoted as column names.
     */
    private static String getSiteSourceInsertSql(JobConfig job, SiteConfig site, String[] sourceVariables) {
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ").append(getJobSchemaName(job)).append(".merged_source");
        sql.append(" (").append("source_id");
        for (String columnName : sourceVariables) {
            sql.append(", ").append(columnName);
        }
        sql.append(") VALUES (?");
        for (int i=0; i < sourceVariables.length; i++) {
            sql.append(", ?");
        }
        sql.append(")");
        
        return sql.toString();
    }

    /**
     * Types line up with the placeholders: index 0 is source_id bound as BIGINT and every variable
     * is bound as VARCHAR, so three variables give [BIGINT, VARCHAR, VARCHAR, VARCHAR].
     */
    private static int[] getSourceInsertTypes(String[] sourceVariables) {
        int[] types = new int[sourceVariables.length+1];
        types[0] = Types.BIGINT;
        for (int i=1; i<types.length; i++) {
            types[i] = Types.VARCHAR;
        }
        return types;
    }

    // INSERT - WEIGHT
    @Transactional
    public void insertWeight(JobConfig job, int linkageMethodIndex, String variableName, double weight) {
        // Stores one weight per method and variable; queryWeight reads these rows back keyed by
        // variable_name.
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ").append(getJobSchemaName(job)).append(".weight");
        sql.append(" (method_index, variable_name, weight)");
        sql.append(" values (?, ?, ?)");
        // new BigDecimal(double) keeps the exact binary value of the double, so 0.1 carries its
        // full binary expansion unless the column's scale rounds it.
        Object[] args = new Object[] { linkageMethodIndex, variableName, new BigDecimal(weight) };
        int[] argTypes = new int[] { Types.INTEGER, Types.VARCHAR, Types.NUMERIC };
        template.update(sql.toString(), args, argTypes);
    }

    // SELECT - BLOCK_PROFILE
    public void queryBlockProfile(JobConfig job, RowCallbackHandler callbackHandler) {
        // Rows reach the handler sorted by blocking_variable_name, so rows for one variable arrive
        // together.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT *").append(" FROM ").append(getJobSchemaName(job)).append(".block_profile");
        sql.append(" ORDER BY blocking_variable_name");
        template.query(sql.toString(), callbackHandler);
    }

    public ResultSet querySample(JobConfig job, int linkageMethodIndex, String type) throws SQLException {
        StringBuilder sql = new StringBuilder();
        // The table name is method_<index>_<type>_sample, so index 2 and type T give
        // job_x.method_2_T_sample; type is spliced in unquoted.
        sql.append("SELECT *").append(" FROM ").append(getJobSchemaName(job)).append(".method_").append(linkageMethodIndex).append("_").append(type).append("_sample");

        
        // The returned ResultSet stays open on a connection taken directly from the DataSource,
        // outside JdbcTemplate's resource handling: the caller closes that connection.
        Statement statement = template.getDataSource().getConnection().createStatement();
        log.info("DEBUG - query Sample: " + sql.toString());
        return statement.executeQuery(sql.toString());
    }

    /**
     * Stores the rule text for one method as a single row.
     */
    @Transactional
    public void insertMissingDataRule(JobConfig job, int linkageMethodIndex, String missingDataRules) {
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ").append(getJobSchemaName(job)).append(".missing_data_rule");
        sql.append(" (method_index, rule)");
        sql.append(" values (?, ?)");
        Object[] args = new Object[] { linkageMethodIndex, missingDataRules };
        int[] argTypes = new int[] { Types.INTEGER, Types.VARCHAR };
        template.update(sql.toString(), args, argTypes);
    }

    public int queryMethodBlockingViewCount(JobConfig job, int methodIndex) {
        StringBuilder sql = new StringBuilder();
        // Reads num_recs from the method_<index>_count relation; queryForObject requires exactly
        // one row, and a null num_recs fails when unboxed to int.
        sql.append("SELECT num_recs FROM ").append(getJobSchemaName(job)).append(".method_").append(methodIndex).append("_count");
        return template.queryForObject(sql.toString(), Integer.class);
    }

    /**
     * Pairs with queryMethodBlockingViewCount to page through method_<index> by id range. BETWEEN
     * includes both ends, so firstId 1 and lastId 1000 return ids 1 to 1000, and the next page
     * must start at 1001 to avoid repeating a row.
     */
    public void queryMethodBlockingView(JobConfig job, int methodIndex, RowCallbackHandler callbackHandler, int firstId, int lastId) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ").append(getJobSchemaName(job)).append(".method_").append(methodIndex);
        sql.append(" WHERE id BETWEEN ? AND ? ");
        sql.append("ORDER BY id");
        Object[] args = new Object[] { firstId, lastId };
        int[] argTypes = new int[] { Types.INTEGER, Types.INTEGER };
        template.query(sql.toString(), args, argTypes, callbackHandler);
    }

    // INSERT - RESULT
    @Transactional
    public void insertResult(JobConfig job, int methodIndex, long leftUid, long rightUid, String blockingVariableName, String blockingVariableValue, double confidence, MatchType matchType) {
        // Writes one candidate pair per call; the MatchType is stored in its toString form, and
        // confidence is bound as NUMERIC from a double.
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ").append(getJobSchemaName(job)).append(".result");
        sql.append(" (method_index, left_uid, right_uid, blocking_variable_name, ");
        sql.append("blocking_variable_value, confidence, match_type)");
        sql.append(" values (?, ?, ?, ?, ?, ?, ?)");
        Object[] args = new Object[] { methodIndex, leftUid, rightUid, blockingVariableName, blockingVariableValue, confidence, matchType.toString() };
        int[] argTypes = new int[] { Types.INTEGER, Types.BIGINT, Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.NUMERIC, Types.VARCHAR };
        template.update(sql.toString(), args, argTypes);
    }

    // SELECT - WEIGHT
    public double[] queryWeight(JobConfig job, int methodIndex, VariableConfig[] variables) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT *").append(" FROM ").append(getJobSchemaName(job)).append(".weight");
        sql.append(" WHERE method_index = ?");

        Object[] args = new Object[] { methodIndex };
        int[] argTypes = new int[] { Types.INTEGER };

        // Indexes the method's rows by variable_name; if two rows share a name, the later one
        // replaces the earlier.
        List<Map<String, Object>> records = template.queryForList(sql.toString(), args, argTypes);
        HashMap<String, Map<String, Object>> variableMap = new HashMap<String, Map<String, Object>>();
        for (Map<String, Object> record : records) {
            variableMap.put((String) record.get("variable_name"), record);
        }
        // Weights come out in the order of the variables array, not the table order, so weights[i]
        // belongs to variables[i]. Each variable name needs a matching row, and the weight column
        // has to come back as BigDecimal for the cast.
        double[] weights = new double[variables.length];
        for (int i = 0; i < variables.length; i++) {
            Map<String, Object> record = variableMap.get(variables[i].getName());
            weights[i] = ((BigDecimal) record.get("weight")).doubleValue();
        }
        return weights;
    }

    // SELECT - RESULT PROFILE
    public void queryResultProfile(JobConfig job, RowCallbackHandler callbackHandler) {
        StringBuilder sql = new StringBuilder();
        // Rows come sorted by method_index.
        sql.append("SELECT *").append(" FROM ").append(getJobSchemaName(job)).append(".result_profile");
        sql.append(" ORDER BY method_index");
        template.query(sql.toString(), callbackHandler);
    }

    // SELECT - NETWORK_ID
    public void queryNetworkId(JobConfig job, int sourceId, RowCallbackHandler callbackHandler) {
        // Returns the network_id to local_id mapping of one source, sorted so that rows of the
        // same network are adjacent.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT network_id, local_id").append(" FROM ").append(getJobSchemaName(job)).append(".network_id");
        sql.append(" WHERE source_id = ?");
        sql.append(" ORDER BY network_id, local_id");

        Object[] args = new Object[] { sourceId };
        int[] argTypes = new int[] { Types.INTEGER };

        template.query(sql.toString(), args, argTypes, callbackHandler);
    }
    
    // SELECT - NETWORK_ID
    public void queryNetworkId(JobConfig job, RowCallbackHandler callbackHandler) {
        StringBuilder sql = new StringBuilder();
        // Covers all sources at once and shows the site UUID in place of source_id through an
        // inner join on source, so network rows whose source_id has no source row are dropped.
        sql.append("SELECT a.network_id, b.site_uuid, a.local_id").append(" FROM ").append(getJobSchemaName(job)).append(".network_id a");
        sql.append(" JOIN ").append(getJobSchemaName(job)).append(".source b").
        append(" on b.source_id = a.source_id");
        sql.append(" ORDER BY a.network_id, b.site_uuid, a.local_id");
        
        template.query(sql.toString(), callbackHandler);
    }

    // SELECT - QUERY RESULT
    public void queryResult(JobConfig job, String linkageIdentifier, RowCallbackHandler callbackHandler) {
        StringBuilder sql = new StringBuilder();
        // linkageIdentifier is spliced in unquoted as a merged_source column name and inside the
        // left_/right_ aliases; the identifier mrn yields columns left_mrn and right_mrn.
        sql.append("SELECT r.method_index, ");
        sql.append("msl.source_id AS left_source_id, ");
        sql.append("msl.").append(linkageIdentifier).append(" AS left_").append(linkageIdentifier).append(", ");
        sql.append("msr.source_id AS right_source_id, ");
        sql.append("msr.").append(linkageIdentifier).append(" AS right_").append(linkageIdentifier).append(", ");
        sql.append("ni.network_id, ");
        sql.append("r.blocking_variable_name, r.confidence, r.match_type ");
        sql.append("FROM ").append(getJobSchemaName(job)).append(".result r ");
        sql.append("JOIN ").append(getJobSchemaName(job)).append(".merged_source msl ON r.left_uid = msl.uid ");
        sql.append("JOIN ").append(getJobSchemaName(job)).append(".merged_source msr ON r.right_uid = msr.uid ");
        // The network id is found through the left record only: its source_id and identifier value
        // must match a network_id row. Because these are inner joins, result rows without such a
        // match are left out.
        sql.append("JOIN ").append(getJobSchemaName(job)).append(".network_id ni ON msl.source_id = ni.source_id ");
        sql.append("AND msl.").append(linkageIdentifier).append(" = ni.local_id ");
        // Positional ordering: method_index, left_source_id, left identifier, right_source_id,
        // right identifier.
        sql.append("ORDER BY 1, 2, 3, 4, 5");

        template.query(sql.toString(), callbackHandler);
    }

    public void executeCreateJobSchema(JobConfig job, String[] sourceVariables, HashSet<String> pairBlockingVariables, ArrayList<String> methodBlockingVariables,
            int numberOfMethods, HonestBrokerConfigFile.LinkageCompletion linkageCompletion) {
        
        // Calculate linkage variables by removing pair blocking variables from the set
        ArrayList<String> linkageVariables = new ArrayList<String>();
        // Keeps source order while dropping pair blocking variables: sources {a, b, c} with pair
        // blocking {b} give linkage variables {a, c}.
        for (String variable : sourceVariables) {
            if (!pairBlockingVariables.contains(variable)) {
                linkageVariables.add(variable);
            }
        }
        
        // Build call to create_job_schema stored procedure
        StringBuilder sql = new StringBuilder();
        sql.append("select create_job_schema(?, ?, ?, ?, ?, ?, ?)");

        // Convert all necessary parameters into sql arrays
        Array sourceVariablesParam = null;
        try {
            sourceVariablesParam = createArray(sourceVariables);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        Array pairBlockingVariablesParam = null;
        try {
            pairBlockingVariablesParam = createArray(pairBlockingVariables.toArray(new String[pairBlockingVariables.size()]));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        Array methodBlockingVariablesParam = null;
        try {
            methodBlockingVariablesParam = createArray(methodBlockingVariables.toArray(new String[methodBlockingVariables.size()]));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        Array linkageVariablesParam = null;
        try {
            linkageVariablesParam = createArray(linkageVariables.toArray(new String[linkageVariables.size()]));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Convert linkage completion setting to boolean for function parameter
        boolean matchOnce = linkageCompletion.equals(HonestBrokerConfigFile.LinkageCompletion.MATCH_ONCE);
        
        // Arguments are positional and must match the function's parameter order: schema name, the
        // four varchar arrays, method count, then the flag, which is true only for MATCH_ONCE.
        Object[] args = new Object[] { getJobSchemaName(job), sourceVariablesParam, pairBlockingVariablesParam, methodBlockingVariablesParam, linkageVariablesParam, numberOfMethods, matchOnce };
        int[] argTypes = new int[] { Types.VARCHAR, Types.ARRAY, Types.ARRAY, Types.ARRAY, Types.ARRAY, Types.INTEGER, Types.BOOLEAN };
        // The call runs as a one-row select; queryForObject demands exactly one row, and the value
        // it returns is discarded.
        template.queryForObject(sql.toString(), args, argTypes, Object.class);
    }

    public void executeGenerateLinkagePairs(JobConfig job, String blockingVariable, int maxBlockSize) {
        StringBuilder sql = new StringBuilder();
        sql.append("select generate_linkage_pairs(?, ?, ?)");
        // maxBlockSize is bound as an INTEGER beside the schema name and blocking variable.
        Object[] args = new Object[] { getJobSchemaName(job), blockingVariable, maxBlockSize };
        int[] argTypes = new int[] { Types.VARCHAR, Types.VARCHAR, Types.INTEGER };
        template.queryForObject(sql.toString(), args, argTypes, Object.class);
    }

    public void executeProfileBlock(JobConfig job, String blockingVariable) {
        StringBuilder sql = new StringBuilder();
        sql.append("select profile_block(?, ?)");
        Object[] args = new Object[] { getJobSchemaName(job), blockingVariable };
        int[] argTypes = new int[] { Types.VARCHAR, Types.VARCHAR };
        template.queryForObject(sql.toString(), args, argTypes, Object.class);
    }
    
    public void executeCreateSample(JobConfig job, String blockingVariable, String sampleSize) {
        // A trailing % selects percent sampling and is stripped before parsing: 25% becomes type
        // percent with size 25.0, while 500 stays type count with size 500.0. Text that is still
        // not a number makes parseDouble throw before any SQL runs.
        String sampleType = "count";
        if (sampleSize.endsWith("%")) {
            sampleType = "percent";
            sampleSize = sampleSize.substring(0, sampleSize.length()-1);
        }
        double sampleSizeValue = Double.parseDouble(sampleSize);
        StringBuilder sql = new StringBuilder();
        sql.append("select create_sample(?, ?, ?, ?)");
        Object[] args = new Object[] { getJobSchemaName(job), blockingVariable, sampleSizeValue, sampleType };
        int[] argTypes = new int[] { Types.VARCHAR, Types.VARCHAR, Types.NUMERIC, Types.VARCHAR };
        log.info(String.format("Executing create_sample stored procedure for %1$s with sample size of %2$f", blockingVariable, sampleSizeValue));
        try {
            template.queryForObject(sql.toString(), args, argTypes, Object.class);
        }
        catch (Exception e) {
            // The caller reports the failure for this blocking variable.
            throw e;
        }
    }

    public void executeDeterministicLinkage(JobConfig job, int methodIndex, String blockingVariable, String[] linkageVariables) {
        StringBuilder sql = new StringBuilder();
        sql.append("select perform_deterministic_linkage(?, ?, ?, ?)");
        
        Array variables = null;
        try {
            variables = createArray(linkageVariables);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The linkage variables go in as a varchar array, after the method index and blocking
        // variable.
        Object[] args = new Object[] { getJobSchemaName(job), methodIndex, blockingVariable, variables };
        int[] argTypes = new int[] { Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.ARRAY };
        template.queryForObject(sql.toString(), args, argTypes, Object.class);
    }

    public void executeProfileResult(JobConfig job) {
        StringBuilder sql = new StringBuilder();
        sql.append("select profile_result(?)");
        Object[] args = new Object[] { getJobSchemaName(job) };
        int[] argTypes = new int[] { Types.VARCHAR };
        template.queryForObject(sql.toString(), args, argTypes, Object.class);
    }

    public void executeGenerateNetworkIds(JobConfig job, String linkageIdentifier) {
        StringBuilder sql = new StringBuilder();
        sql.append("select generate_network_ids(?, ?)");
        Object[] args = new Object[] { getJobSchemaName(job), linkageIdentifier };
        int[] argTypes = new int[] { Types.VARCHAR, Types.VARCHAR };
        template.queryForObject(sql.toString(), args, argTypes, Object.class);
    }

    /**
     * A varchar array built on a pooled connection that goes back to the pool at once.
     */
    private Array createArray(String[] values) throws SQLException {
        return template.execute((ConnectionCallback<Array>) connection -> connection.createArrayOf("varchar", values));
    }

    private String escapeName(String name) {
        return String.format("\"%1$s\"", name);
    }
}
