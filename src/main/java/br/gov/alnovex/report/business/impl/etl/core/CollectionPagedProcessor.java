package br.gov.alnovex.report.business.impl.etl.core;

import br.gov.alnovex.report.business.api.etl.ETLException;
import br.gov.alnovex.report.business.impl.etl.context.ReportEtlChannelContext;

import java.util.Collection;

/**
 * A processor whose work is split into pages: the runner calls {@link #pages} once, then
 * {@link #process} for each page.
 */
public interface CollectionPagedProcessor<T> {

    Collection<T> pages(ReportEtlChannelContext context) throws ETLException;

    boolean process(ReportEtlChannelContext context, T page) throws ETLException;
}
