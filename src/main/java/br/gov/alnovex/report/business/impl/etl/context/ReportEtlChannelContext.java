/*
 * Values are set once in the constructor and only read afterwards.
 */
package br.gov.alnovex.report.business.impl.etl.context;

import java.time.LocalDate;

import org.springframework.core.env.PropertyResolver;

/**
 * One per run: the reference date and the page sizes configured per processor
 * ({@code etl.page-size.<SimpleClassName>}).
 */
public class ReportEtlChannelContext {

    private final LocalDate dataReferencia;
    private final PropertyResolver properties;

    public ReportEtlChannelContext(final LocalDate dataReferencia, final PropertyResolver properties) {
        this.dataReferencia = dataReferencia;
        this.properties = properties;
    }

    public LocalDate getDataReferencia() {
        return dataReferencia;
    }

    public Integer getProcessorPageSize(final Object processor, final int defaultPageSize) {
        // The key uses the runtime class's simple name, for example
        // etl.page-size.ExtractMartVacinaService. When the key is absent, the default is returned
        // boxed. A value that is not an integer makes the conversion throw.
        return properties.getProperty("etl.page-size." + processor.getClass().getSimpleName(), Integer.class, defaultPageSize);
    }
}
