package br.gov.bradebex.esus.sql.q4.util;

import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Path;
import com.querydsl.sql.RelationalPath;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row for one table: the table and its column values in the order they were set.
 */
public class Record {

    private final RelationalPath<?> table;
    private final Map<Path<?>, Object> values = new LinkedHashMap<>();

    public Record(final RelationalPath<?> table) {
        this.table = table;
    }

    public <T> void set(final Expression<T> column, final T value) {
        values.put((Path<?>) column, value);
    }

    public RelationalPath<?> getTable() {
        return table;
    }

    public Map<Path<?>, Object> getValues() {
        return values;
    }
}
