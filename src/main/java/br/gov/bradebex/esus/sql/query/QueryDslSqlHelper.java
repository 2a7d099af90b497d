package br.gov.bradebex.esus.sql.query;

import java.sql.Date;
import java.time.LocalDate;

/**
 * Conversions between the values stored in the fact tables and Java values. A dim-tempo key is the
 * date written as the number yyyyMMdd; st_* columns hold 1 or 0.
 */
public final class QueryDslSqlHelper {

    private QueryDslSqlHelper() {
    }

    public static Integer booleanExpression(final boolean value) {
        return value ? 1 : 0;
    }

    public static LocalDate dimTempoToLocalDate(final Long coDimTempo) {
        if (coDimTempo == null) {
            return null;
        }
        final long key = coDimTempo;
        return LocalDate.of((int) (key / 10000), (int) (key / 100 % 100), (int) (key % 100));
    }

    public static Date dimTempoToSqlDate(final Long coDimTempo) {
        return localDateToSqlDate(dimTempoToLocalDate(coDimTempo));
    }

    public static Date localDateToSqlDate(final LocalDate date) {
        return date != null ? Date.valueOf(date) : null;
    }
}
