/*
 * Rows wait in memory, grouped by their table, until flush. Flush builds one insert clause per
 * table, sets each record's path/value pairs, adds each row to the batch and executes it. Nothing
 * reaches the database before flush.
 */
package br.gov.alnovex.report.business.api.etl.context;

import br.gov.bradebex.esus.sql.q4.util.Record;
import br.gov.bradebex.esus.sql.query.SQLContext;

import com.querydsl.core.types.Path;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.dml.SQLInsertClause;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Queues rows and writes them on {@link #flush()}: one JDBC batch per table.
 */
public class ReportEtlContext {

    private final SQLContext sqlContext;
    /**
     * A LinkedHashMap keeps tables in the order their first record arrived, so flush writes the
     * tables in that order.
     */
    private final Map<RelationalPath<?>, List<Record>> pendentes = new LinkedHashMap<>();

    public ReportEtlContext(final SQLContext sqlContext) {
        this.sqlContext = sqlContext;
    }

    public void insertBatch(final Record record) {
        pendentes.computeIfAbsent(record.getTable(), k -> new ArrayList<>()).add(record);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void flush() {
        pendentes.forEach((table, records) -> {
            final SQLInsertClause insert = sqlContext.insert(table);
            for (final Record record : records) {
                record.getValues().forEach((path, value) -> insert.set((Path) path, value));
                insert.addBatch();
            }
            insert.execute();
        });
        // This runs only after every table's batch has executed. An exception from execute leaves
        // the whole queue as it was.
        pendentes.clear();
    }
}
