package br.gov.alnovex.report.business.api.etl;

/**
 * Failure of an ETL step; the runner reports it and stops.
 */
public class ETLException extends Exception {

    private static final long serialVersionUID = 1L;

    public ETLException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
