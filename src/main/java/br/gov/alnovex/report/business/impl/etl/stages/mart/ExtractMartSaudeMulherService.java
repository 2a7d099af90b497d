/*
 * Builds one row of the QTbMrtSaudeMulher table for each citizen id returned by
 * loadCidadaosByTematica for SAUDE_MULHER. pages loads every eligible id at once and cuts the list
 * into pages. process handles one page: loadIndicadoresBatch starts eleven queries on the async
 * executor, waits for all of them, and merges their per-citizen maps into one
 * SaudeMulherIndicadoresDTO per id. criarRegistro then turns each DTO into a Record, and the
 * page's context flushes the records. The only state shared across threads is the read-only set of
 * CBO codes and the injected query beans; each DTO is built on the calling thread after every
 * future has completed.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart;

import br.gov.alnovex.report.business.api.etl.ETLException;
import br.gov.alnovex.report.business.api.etl.context.ReportEtlContext;
import br.gov.alnovex.report.business.impl.etl.context.ReportEtlChannelContext;
import br.gov.alnovex.report.business.impl.etl.context.ReportEtlContextFactory;
import br.gov.alnovex.report.business.impl.etl.core.CollectionPagedProcessor;
import br.gov.alnovex.report.business.impl.etl.core.concurrent.EtlAsyncExecutor;
import br.gov.alnovex.report.business.impl.etl.stages.mart.helper.GrupoProcedimentosAcompanhamento;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoProblemaCondicaoUnificadoQuery;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoProcedimentoUnificadoQuery;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoProcedimentoUnificadoQuery.ProcedimentoComDimDTO;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.MartCondicoesSaudeQuery;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbMrtSaudeMulher;
import br.gov.bradebex.esus.sql.q4.util.Record;
import br.gov.bradebex.esus.sql.query.QueryDslSqlHelper;
import br.ufsc.bridge.pec.backend.common.cbo.GrupoCboMapping;
import br.ufsc.bridge.pec.backend.common.condicaosaude.SaudeMulherConstants;

import com.google.common.collect.Lists;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Serviço de extração do Mart de Acompanhamento de Saúde da Mulher.
 * Calcula os indicadores de saúde da mulher para cada cidadão da temática de saúde da mulher.
 *
 * <p>Cada indicador é carregado em uma tarefa separada do {@code asyncExecutor},
 * distribuindo as leituras em paralelo.</p>
 */
@Component
public class ExtractMartSaudeMulherService implements CollectionPagedProcessor<List<Long>> {

    private static final Logger log = LoggerFactory.getLogger(ExtractMartSaudeMulherService.class);
    /**
     * Fallback passed to getProcessorPageSize. For example, 250 ids with a page size of 100 give
     * pages of 100, 100 and 50.
     */
    private static final int DEFAULT_PAGE_SIZE = 100;

    /**
     * Union of the MEDICO and ENFERMEIRO CBO codes, passed to the last-consultation query as its
     * professional filter. The HashSet drops codes that appear in both groups.
     */
    private static final Set<String> CBOS_MEDICO_ENFERMEIRO;
    static {
        // The set is filled completely before it is wrapped as unmodifiable, so the async tasks
        // that receive it can only read it.
        final Set<String> set = new HashSet<>();
        set.addAll(GrupoCboMapping.MEDICO.getCbos());
        set.addAll(GrupoCboMapping.ENFERMEIRO.getCbos());
        CBOS_MEDICO_ENFERMEIRO = Collections.unmodifiableSet(set);
    }

    /**
     * Used once per process call, so each page writes through its own ReportEtlContext.
     */
    private final ReportEtlContextFactory reportEtlContextFactory;
    /**
     * Runs every indicator query of a page as a separate CompletableFuture.
     */
    private final EtlAsyncExecutor asyncExecutor;

    /**
     * Used only by pages to list the citizens; the indicator queries use the two fields below.
     */
    private final MartCondicoesSaudeQuery martCondicoesSaudeQuery;
    private final FatoProcedimentoUnificadoQuery fatoProcedimentoUnificadoQuery;
    private final FatoProblemaCondicaoUnificadoQuery fatoProblemaCondicaoUnificadoQuery;

    /**
     * The whole id list is held in memory. Lists.partition returns consecutive views of it, so
     * pages are ordered and only the last one can be shorter. An empty list gives no pages, and a
     * page size below 1 makes partition throw IllegalArgumentException.
     */
    @Override
    public Collection<List<Long>> pages(ReportEtlChannelContext context) throws ETLException {
        // Carrega os cidadãos elegíveis de uma vez e os divide em páginas
        List<Long> cidadaos = martCondicoesSaudeQuery.loadCidadaosByTematica(TematicaAcompanhamentoEnum.SAUDE_MULHER);
        int pageSize = context.getProcessorPageSize(this, DEFAULT_PAGE_SIZE);
        return Lists.partition(cidadaos, pageSize);
    }

    /**
     * Writes exactly one row per id in the page, including citizens that have no indicator at all,
     * and always returns true. Query failures reach the caller as ETLException from
     * loadIndicadoresBatch before any row is inserted.
     */
    @Override
    public boolean process(ReportEtlChannelContext context, List<Long> coFatCidadaos) throws ETLException {
        // loadIndicadoresBatch puts an entry with coFatCidadaoPec already set for every id of the
        // page. If an id appears twice in the page, the same DTO is inserted twice.
        Map<Long, SaudeMulherIndicadoresDTO> indicadoresByFatCidadao = loadIndicadoresBatch(coFatCidadaos);

        // All rows of the page go through this single context. flush is called once after the
        // loop, after every row of the page has been handed to insertBatch.
        ReportEtlContext reportEtlContext = reportEtlContextFactory.create();
        for (Long coFatCidadaoPec : coFatCidadaos) {
            SaudeMulherIndicadoresDTO dto = indicadoresByFatCidadao.getOrDefault(coFatCidadaoPec, new SaudeMulherIndicadoresDTO());
            if (dto.getCoFatCidadaoPec() == null) {
                dto.setCoFatCidadaoPec(coFatCidadaoPec);
            }
            reportEtlContext.insertBatch(criarRegistro(dto));
        }
        reportEtlContext.flush();
        return true;
    }

    /**
     * Carrega os indicadores de saúde da mulher para um lote, em paralelo.
     * Cada consulta é uma tarefa separada do {@code asyncExecutor}.
     */
    private Map<Long, SaudeMulherIndicadoresDTO> loadIndicadoresBatch(List<Long> coFatCidadaos) throws ETLException {

        // Every future is started before any get. As a result, all eleven queries of the page can
        // run at the same time, and the page waits only about as long as the slowest one. This
        // query returns a dim-tempo key per citizen, not a date; the key is converted further
        // down.
        CompletableFuture<Map<Long, Long>> ultimaConsultaFuture = asyncExecutor.executeOnSmallTask(() ->
            fatoProblemaCondicaoUnificadoQuery.loadUltimaConsultaFatAtdIndByFatCidadao(
                coFatCidadaos,
                SaudeMulherConstants.SAUDE_MULHER_CIAP,
                SaudeMulherConstants.SAUDE_MULHER_CID,
                CBOS_MEDICO_ENFERMEIRO));

        // HIV, syphilis and the two hepatitis groups share one query method and differ only by
        // GrupoProcedimentosAcompanhamento. Each returns the last procedure date per citizen.
        CompletableFuture<Map<Long, Date>> hivProcFuture = asyncExecutor.executeOnSmallTask(() ->
            fatoProcedimentoUnificadoQuery.loadUltimaDataProcedimentoUnificadoByFatCidadao(
                coFatCidadaos, GrupoProcedimentosAcompanhamento.HIV));

        CompletableFuture<Map<Long, Date>> sifilisProcFuture = asyncExecutor.executeOnSmallTask(() ->
            fatoProcedimentoUnificadoQuery.loadUltimaDataProcedimentoUnificadoByFatCidadao(
                coFatCidadaos, GrupoProcedimentosAcompanhamento.SIFILIS));

        CompletableFuture<Map<Long, Date>> hepatiteBProcFuture = asyncExecutor.executeOnSmallTask(() ->
            fatoProcedimentoUnificadoQuery.loadUltimaDataProcedimentoUnificadoByFatCidadao(
                coFatCidadaos, GrupoProcedimentosAcompanhamento.HEPATITE_B_SAUDE_MULHER));

        CompletableFuture<Map<Long, Date>> hepatiteCProcFuture = asyncExecutor.executeOnSmallTask(() ->
            fatoProcedimentoUnificadoQuery.loadUltimaDataProcedimentoUnificadoByFatCidadao(
                coFatCidadaos, GrupoProcedimentosAcompanhamento.HEPATITE_C_SAUDE_MULHER));

        // The cervical cancer group loads requested and evaluated procedures separately. Each
        // returns a ProcedimentoComDimDTO, so the row also gets the procedure description, not
        // just its date.
        CompletableFuture<Map<Long, ProcedimentoComDimDTO>> coloUteroSolicFuture = asyncExecutor.executeOnSmallTask(() ->
            fatoProcedimentoUnificadoQuery.loadUltimoProcedimentoSolicitadoFAIComDimByFatCidadao(
                coFatCidadaos, GrupoProcedimentosAcompanhamento.CANCER_COLO_UTERO));

        CompletableFuture<Map<Long, ProcedimentoComDimDTO>> coloUteroAvalFuture = asyncExecutor.executeOnSmallTask(() ->
            fatoProcedimentoUnificadoQuery.loadUltimoProcedimentoAvaliadoFAIComDimByFatCidadao(
                coFatCidadaos, GrupoProcedimentosAcompanhamento.CANCER_COLO_UTERO));

        // The HPV and mammography groups use the date-only variants of the requested and evaluated
        // queries, so no description is stored for them.
        CompletableFuture<Map<Long, Date>> hpvSolicFuture = asyncExecutor.executeOnSmallTask(() ->
            fatoProcedimentoUnificadoQuery.loadUltimaDataProcedimentoSolicitadoFAIByFatCidadao(
                coFatCidadaos, GrupoProcedimentosAcompanhamento.CANCER_COLO_UTERO_HPV));

        CompletableFuture<Map<Long, Date>> hpvAvalFuture = asyncExecutor.executeOnSmallTask(() ->
            fatoProcedimentoUnificadoQuery.loadUltimaDataProcedimentoAvaliadoFAIByFatCidadao(
                coFatCidadaos, GrupoProcedimentosAcompanhamento.CANCER_COLO_UTERO_HPV));

        CompletableFuture<Map<Long, Date>> mamaSolicFuture = asyncExecutor.executeOnSmallTask(() ->
            fatoProcedimentoUnificadoQuery.loadUltimaDataProcedimentoSolicitadoFAIByFatCidadao(
                coFatCidadaos, GrupoProcedimentosAcompanhamento.MAMOGRAFIA));

        CompletableFuture<Map<Long, Date>> mamaAvalFuture = asyncExecutor.executeOnSmallTask(() ->
            fatoProcedimentoUnificadoQuery.loadUltimaDataProcedimentoAvaliadoFAIByFatCidadao(
                coFatCidadaos, GrupoProcedimentosAcompanhamento.MAMOGRAFIA));

        // The gets block in declaration order. If any task fails, the first failing future in this
        // order raises ExecutionException. Futures not yet read are not cancelled here.
        try {
            Map<Long, Long> ultimaConsultaByCidadao = ultimaConsultaFuture.get();
            Map<Long, Date> hivProcByCidadao = hivProcFuture.get();
            Map<Long, Date> sifilisProcByCidadao = sifilisProcFuture.get();
            Map<Long, Date> hepatiteBProcByCidadao = hepatiteBProcFuture.get();
            Map<Long, Date> hepatiteCProcByCidadao = hepatiteCProcFuture.get();
            Map<Long, ProcedimentoComDimDTO> coloUteroSolicByCidadao = coloUteroSolicFuture.get();
            Map<Long, ProcedimentoComDimDTO> coloUteroAvalByCidadao = coloUteroAvalFuture.get();
            Map<Long, Date> hpvSolicByCidadao = hpvSolicFuture.get();
            Map<Long, Date> hpvAvalByCidadao = hpvAvalFuture.get();
            Map<Long, Date> mamaSolicByCidadao = mamaSolicFuture.get();
            Map<Long, Date> mamaAvalByCidadao = mamaAvalFuture.get();

            // Keyed by citizen id, with one entry per distinct id of the page, whether or not any
            // query found data for it.
            Map<Long, SaudeMulherIndicadoresDTO> result = new HashMap<>();
            for (Long coFatCidadaoPec : coFatCidadaos) {
                SaudeMulherIndicadoresDTO dto = new SaudeMulherIndicadoresDTO();
                dto.setCoFatCidadaoPec(coFatCidadaoPec);

                // Map.get yields null for a citizen with no qualifying consultation. The null
                // check keeps dimTempoToSqlDate from receiving null, and the column then stays
                // null.
                Long ultimaConsultaTempo = ultimaConsultaByCidadao.get(coFatCidadaoPec);
                if (ultimaConsultaTempo != null) {
                    dto.setDtUltimaConsulta(QueryDslSqlHelper.dimTempoToSqlDate(ultimaConsultaTempo));
                }
                // For these maps, a missing citizen is stored directly as a null date.
                dto.setDtHiv(hivProcByCidadao.get(coFatCidadaoPec));
                dto.setDtSifilis(sifilisProcByCidadao.get(coFatCidadaoPec));
                dto.setDtHepatiteB(hepatiteBProcByCidadao.get(coFatCidadaoPec));
                dto.setDtHepatiteC(hepatiteCProcByCidadao.get(coFatCidadaoPec));

                // Both fields come from the same record. A citizen either gets the date and
                // description together, or neither.
                ProcedimentoComDimDTO coloUteroSolic = coloUteroSolicByCidadao.get(coFatCidadaoPec);
                if (coloUteroSolic != null) {
                    dto.setDtUltSolicCaColoUt(coloUteroSolic.date());
                    dto.setDsProcSolicColoUt(coloUteroSolic.descricaoProcedimento());
                }
                ProcedimentoComDimDTO coloUteroAval = coloUteroAvalByCidadao.get(coFatCidadaoPec);
                if (coloUteroAval != null) {
                    dto.setDtUltAvalCaColoUt(coloUteroAval.date());
                    dto.setDsProcAvalColoUt(coloUteroAval.descricaoProcedimento());
                }

                dto.setDtUltSolicHpvColoUt(hpvSolicByCidadao.get(coFatCidadaoPec));
                dto.setDtUltAvalHpvColoUt(hpvAvalByCidadao.get(coFatCidadaoPec));
                dto.setDtUltSolicCaMama(mamaSolicByCidadao.get(coFatCidadaoPec));
                dto.setDtUltAvalCaMama(mamaAvalByCidadao.get(coFatCidadaoPec));

                result.put(coFatCidadaoPec, dto);
            }
            return result;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared, so code above the ETLException can
            // still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ETLException("Erro ao processar indicadores de saude da mulher em paralelo (thread interrompida)", e);
        } catch (ExecutionException e) {
            // The cause holds the exception thrown inside whichever query task failed first in the
            // get order.
            throw new ETLException("Erro ao processar indicadores de saude da mulher em paralelo", e);
        }
    }

    /**
     * Copies every DTO field into a new Record for QTbMrtSaudeMulher, passing null values as they
     * are.
     */
    private Record criarRegistro(SaudeMulherIndicadoresDTO dto) {
        Record record = new Record(QTbMrtSaudeMulher.tbMrtSaudeMulher);
        record.set(QTbMrtSaudeMulher.tbMrtSaudeMulher.coFatCidadaoPec, dto.getCoFatCidadaoPec());
        record.set(QTbMrtSaudeMulher.tbMrtSaudeMulher.dtUltimaConsulta, dto.getDtUltimaConsulta());
        record.set(QTbMrtSaudeMulher.tbMrtSaudeMulher.dtHiv, dto.getDtHiv());
        record.set(QTbMrtSaudeMulher.tbMrtSaudeMulher.dtSifilis, dto.getDtSifilis());
        record.set(QTbMrtSaudeMulher.tbMrtSaudeMulher.dtHepatiteB, dto.getDtHepatiteB());
        record.set(QTbMrtSaudeMulher.tbMrtSaudeMulher.dtHepatiteC, dto.getDtHepatiteC());
        record.set(QTbMrtSaudeMulher.tbMrtSaudeMulher.dtUltSolicCaColoUt, dto.getDtUltSolicCaColoUt());
        record.set(QTbMrtSaudeMulher.tbMrtSaudeMulher.dsProcSolicColoUt, dto.getDsProcSolicColoUt());
        record.set(QTbMrtSaudeMulher.tbMrtSaudeMulher.dtUltAvalCaColoUt, dto.getDtUltAvalCaColoUt());
        record.set(QTbMrtSaudeMulher.tbMrtSaudeMulher.dsProcAvalColoUt, dto.getDsProcAvalColoUt());
        record.set(QTbMrtSaudeMulher.tbMrtSaudeMulher.dtUltSolicHpvColoUt, dto.getDtUltSolicHpvColoUt());
        record.set(QTbMrtSaudeMulher.tbMrtSaudeMulher.dtUltAvalHpvColoUt, dto.getDtUltAvalHpvColoUt());
        record.set(QTbMrtSaudeMulher.tbMrtSaudeMulher.dtUltSolicCaMama, dto.getDtUltSolicCaMama());
        record.set(QTbMrtSaudeMulher.tbMrtSaudeMulher.dtUltAvalCaMama, dto.getDtUltAvalCaMama());
        // System.currentTimeMillis() is read once per record, so rows of the same page can carry
        // slightly different update timestamps.
        record.set(QTbMrtSaudeMulher.tbMrtSaudeMulher.dtAtualizacao, new Timestamp(System.currentTimeMillis()));
        return record;
    }

    public ExtractMartSaudeMulherService(final ReportEtlContextFactory reportEtlContextFactory,
            final EtlAsyncExecutor asyncExecutor,
            final MartCondicoesSaudeQuery martCondicoesSaudeQuery,
            final FatoProcedimentoUnificadoQuery fatoProcedimentoUnificadoQuery,
            final FatoProblemaCondicaoUnificadoQuery fatoProblemaCondicaoUnificadoQuery) {
        this.reportEtlContextFactory = reportEtlContextFactory;
        this.asyncExecutor = asyncExecutor;
        this.martCondicoesSaudeQuery = martCondicoesSaudeQuery;
        this.fatoProcedimentoUnificadoQuery = fatoProcedimentoUnificadoQuery;
        this.fatoProblemaCondicaoUnificadoQuery = fatoProblemaCondicaoUnificadoQuery;
    }

    /** DTO interno com todos os indicadores de Acompanhamento de Saúde da Mulher. */
    private static class SaudeMulherIndicadoresDTO {
        /**
         * Key of the row. It is always set from the page id before any indicator is filled.
         */
        private Long coFatCidadaoPec;
        /**
         * Converted from the dim-tempo key returned by the last-consultation query, not read as a
         * date directly.
         */
        private Date dtUltimaConsulta;
        private Date dtHiv;
        private Date dtSifilis;
        private Date dtHepatiteB;
        private Date dtHepatiteC;
        /**
         * Set together with dsProcSolicColoUt from one ProcedimentoComDimDTO, so the two are
         * either both filled or both null.
         */
        private Date dtUltSolicCaColoUt;
        private String dsProcSolicColoUt;
        /**
         * Paired with dsProcAvalColoUt in the same way, taken from the evaluated cervical cancer
         * procedure.
         */
        private Date dtUltAvalCaColoUt;
        private String dsProcAvalColoUt;
        /**
         * The HPV and mammography fields have no description companion, because their queries
         * return only dates.
         */
        private Date dtUltSolicHpvColoUt;
        private Date dtUltAvalHpvColoUt;
        private Date dtUltSolicCaMama;
        private Date dtUltAvalCaMama;

        public Long getCoFatCidadaoPec() {
            return coFatCidadaoPec;
        }

        public Date getDtUltimaConsulta() {
            return dtUltimaConsulta;
        }

        public Date getDtHiv() {
            return dtHiv;
        }

        public Date getDtSifilis() {
            return dtSifilis;
        }

        public Date getDtHepatiteB() {
            return dtHepatiteB;
        }

        public Date getDtHepatiteC() {
            return dtHepatiteC;
        }

        public Date getDtUltSolicCaColoUt() {
            return dtUltSolicCaColoUt;
        }

        public String getDsProcSolicColoUt() {
            return dsProcSolicColoUt;
        }

        public Date getDtUltAvalCaColoUt() {
            return dtUltAvalCaColoUt;
        }

        public String getDsProcAvalColoUt() {
            return dsProcAvalColoUt;
        }

        public Date getDtUltSolicHpvColoUt() {
            return dtUltSolicHpvColoUt;
        }

        public Date getDtUltAvalHpvColoUt() {
            return dtUltAvalHpvColoUt;
        }

        public Date getDtUltSolicCaMama() {
            return dtUltSolicCaMama;
        }

        public Date getDtUltAvalCaMama() {
            return dtUltAvalCaMama;
        }

        public void setCoFatCidadaoPec(final Long coFatCidadaoPec) {
            this.coFatCidadaoPec = coFatCidadaoPec;
        }

        public void setDtUltimaConsulta(final Date dtUltimaConsulta) {
            this.dtUltimaConsulta = dtUltimaConsulta;
        }

        public void setDtHiv(final Date dtHiv) {
            this.dtHiv = dtHiv;
        }

        public void setDtSifilis(final Date dtSifilis) {
            this.dtSifilis = dtSifilis;
        }

        public void setDtHepatiteB(final Date dtHepatiteB) {
            this.dtHepatiteB = dtHepatiteB;
        }

        public void setDtHepatiteC(final Date dtHepatiteC) {
            this.dtHepatiteC = dtHepatiteC;
        }

        public void setDtUltSolicCaColoUt(final Date dtUltSolicCaColoUt) {
            this.dtUltSolicCaColoUt = dtUltSolicCaColoUt;
        }

        public void setDsProcSolicColoUt(final String dsProcSolicColoUt) {
            this.dsProcSolicColoUt = dsProcSolicColoUt;
        }

        public void setDtUltAvalCaColoUt(final Date dtUltAvalCaColoUt) {
            this.dtUltAvalCaColoUt = dtUltAvalCaColoUt;
        }

        public void setDsProcAvalColoUt(final String dsProcAvalColoUt) {
            this.dsProcAvalColoUt = dsProcAvalColoUt;
        }

        public void setDtUltSolicHpvColoUt(final Date dtUltSolicHpvColoUt) {
            this.dtUltSolicHpvColoUt = dtUltSolicHpvColoUt;
        }

        public void setDtUltAvalHpvColoUt(final Date dtUltAvalHpvColoUt) {
            this.dtUltAvalHpvColoUt = dtUltAvalHpvColoUt;
        }

        public void setDtUltSolicCaMama(final Date dtUltSolicCaMama) {
            this.dtUltSolicCaMama = dtUltSolicCaMama;
        }

        public void setDtUltAvalCaMama(final Date dtUltAvalCaMama) {
            this.dtUltAvalCaMama = dtUltAvalCaMama;
        }
    }
}
