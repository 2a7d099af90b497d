package br.gov.bradebex.esus.sql;

/**
 * Constants of the report's time dimension.
 */
public final class ReportQueryDslSqlHelper {

    /** The dim-tempo key that stands for "no date". */
    public static final Long MAX_DATE_LONG = 30001231L;

    private ReportQueryDslSqlHelper() {
    }
}
