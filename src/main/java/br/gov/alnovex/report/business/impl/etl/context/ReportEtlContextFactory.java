/*
 * A Spring component that gives each caller a new ReportEtlContext over the shared SQLContext, so
 * each caller gets its own queue of pending rows.
 */
package br.gov.alnovex.report.business.impl.etl.context;

import br.gov.alnovex.report.business.api.etl.context.ReportEtlContext;
import br.gov.bradebex.esus.sql.query.SQLContext;

import org.springframework.stereotype.Component;

@Component
public class ReportEtlContextFactory {

    private final SQLContext sqlContext;

    public ReportEtlContextFactory(final SQLContext sqlContext) {
        this.sqlContext = sqlContext;
    }

    public ReportEtlContext create() {
        return new ReportEtlContext(sqlContext);
    }
}
