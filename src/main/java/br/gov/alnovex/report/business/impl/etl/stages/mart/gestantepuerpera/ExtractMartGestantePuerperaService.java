/*
 * Builds one row per pregnant or postpartum citizen for the gestante/puérpera mart table, working
 * through citizen keys in pages. pages lists the citizens of the GESTANTE_PUERPERA theme and
 * splits them into pages, and process handles one page at a time. For each page, loadIndicadores
 * starts 21 queries on the async executor, loads the unified pregnancy record on the calling
 * thread, then waits for each query and turns its result into per-citizen date lists. Those dates
 * are counted or checked against day windows built from inicioGestacao, desfecho, fimPuerperio and
 * the reference date, which fill a GestantePuerperaIndicadoresDTO. criarRegistro maps that DTO to
 * a Record, and process batches and flushes the records.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.gestantepuerpera;

import br.gov.alnovex.report.business.api.etl.ETLException;
import br.gov.alnovex.report.business.api.etl.context.ReportEtlContext;
import br.gov.alnovex.report.business.impl.etl.context.ReportEtlChannelContext;
import br.gov.alnovex.report.business.impl.etl.context.ReportEtlContextFactory;
import br.gov.alnovex.report.business.impl.etl.core.CollectionPagedProcessor;
import br.gov.alnovex.report.business.impl.etl.core.concurrent.EtlAsyncExecutor;
import br.gov.alnovex.report.business.impl.etl.stages.mart.TematicaAcompanhamentoEnum;
import br.gov.alnovex.report.business.impl.etl.stages.mart.helper.AcompanhamentoCondicaoConstants;
import br.gov.alnovex.report.business.impl.etl.stages.mart.helper.DateCollectionUtils;
import br.gov.alnovex.report.business.impl.etl.stages.mart.helper.GrupoProcedimentosAcompanhamento;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoAtendimentoUnificadoQuery;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoExameUnificadoQuery;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoMedicaoUnificadoQuery;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoProblemaCondicaoUnificadoQuery;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoProcedimentoUnificadoQuery;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoVisitaDomiciliarQuery;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.MartCondicoesSaudeQuery;
import br.gov.alnovex.report.etl.loader.api.prenatal.AlturaUterinaEtlLoader;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbMrtGestantePuerpera;
import br.gov.bradebex.esus.sql.q4.util.Record;
import br.ufsc.bridge.pec.backend.common.cbo.GrupoCboMapping;
import br.ufsc.bridge.pec.backend.common.util.DateUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Extrai os indicadores de gestante/puérpera para a tabela tb_mrt_gestante_puerpera,
 * paginando pelos cidadãos com temática GESTANTE_PUERPERA.
 *
 * <p>Consultas, medições, exames e visitas são carregados separadamente e filtrados por data
 * contra o período gestacional (inicioGestacao/desfecho) e o puerpério (desfecho/fimPuerperio)
 * obtidos de GestantePuerperaUnificadoLoader.
 */
@Component
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class ExtractMartGestantePuerperaService implements CollectionPagedProcessor<List<Long>> {

    private static final Logger log = LoggerFactory.getLogger(ExtractMartGestantePuerperaService.class);

    /**
     * Used only when the channel context sets no page size for this processor; it caps how many
     * citizen keys, and so how many rows, one process call handles.
     */
    private static final int DEFAULT_PAGE_SIZE = 100;

    /**
     * Day offsets are added to inicioGestacao with plusDays. 84 is 12 × 7, so it marks the end of
     * the first twelve weeks counted by nuConsultasPrim12Sem.
     */
    private static final long DIAS_12_SEMANAS = 84L;
    /**
     * Caps the first-trimester exam window at inicioGestacao + 97 days, or earlier when the
     * gestation window ends sooner.
     */
    private static final long DIAS_FIM_PRIMEIRO_TRIMESTRE = 97L;
    /**
     * 196 is 28 × 7. It opens the third-trimester exam window and is also a candidate for
     * dtProximaExpiracao.
     */
    private static final long DIAS_INICIO_TERCEIRO_TRIMESTRE = 196L;
    /**
     * 294 is 42 × 7 and caps the third-trimester exam window. It only takes effect when desfecho
     * or the reference date falls later.
     */
    private static final long DIAS_FIM_TERCEIRO_TRIMESTRE = 294L;

    /**
     * Status codes written as plain ints to the st*Tri columns: 0 means no exam in the window, 1
     * means at least one exam, and 2 means the third-trimester window was never reached.
     */
    private static final int EXAME_NAO = 0;
    private static final int EXAME_SIM = 1;
    private static final int EXAME_NAO_SE_APLICA = 2;

    /**
     * Guava Sets.union returns an unmodifiable view over both CBO sets without copying them. It is
     * used only to keep dental consultations done by a dental surgeon or a TSB.
     */
    private static final Set<String> CBOS_CIRURGIAO_DENTISTA_TSB = Sets.union(GrupoCboMapping.CIRURGIAO_DENTISTA.getCbos(),
            GrupoCboMapping.TSB.getCbos());

    /**
     * All collaborators are injected through the Lombok constructor and never reassigned. The
     * service keeps no per-run state in fields, so concurrent process calls on different pages
     * share only these beans.
     */
    final ReportEtlContextFactory reportEtlContextFactory;
    final EtlAsyncExecutor asyncExecutor;
    /**
     * Supplies the per-citizen dates (DUM, start of gestation, outcome, end of puerperium, DPPs)
     * that every window in loadIndicadores is built from.
     */
    final GestantePuerperaUnificadoLoader gestantePuerperaUnificadoLoader;
    final AlturaUterinaEtlLoader alturaUterinaEtlLoader;
    final MartCondicoesSaudeQuery martCondicoesSaudeQuery;
    final FatoAtendimentoUnificadoQuery fatoAtendimentoUnificadoQuery;
    final FatoMedicaoUnificadoQuery fatoMedicaoUnificadoQuery;
    final FatoExameUnificadoQuery fatoExameUnificadoQuery;
    final FatoProcedimentoUnificadoQuery fatoProcedimentoUnificadoQuery;
    final FatoProblemaCondicaoUnificadoQuery fatoProblemaCondicaoUnificadoQuery;
    final FatoVisitaDomiciliarQuery fatoVisitaDomiciliarQuery;

    /**
     * Returns consecutive sublist views of the citizen list, each at most the configured page
     * size. For example, 250 citizens with size 100 give pages of 100, 100 and 50, and an empty
     * list gives no pages.
     */
    @Override
    public Collection<List<Long>> pages(final ReportEtlChannelContext context) throws ETLException {
        // Pagina pelos cidadãos com temática GESTANTE_PUERPERA.
        List<Long> cidadaosGestantes = this.martCondicoesSaudeQuery.loadCidadaosByTematica(
                TematicaAcompanhamentoEnum.GESTANTE_PUERPERA);
        // Lists.partition does not copy the list. Each page is a view over cidadaosGestantes, so
        // that list must not be changed while pages are in use.
        return Lists.partition(cidadaosGestantes, context.getProcessorPageSize(this, DEFAULT_PAGE_SIZE));
    }

    /**
     * Handles one page end to end: compute the indicators, build one Record per citizen that has a
     * result, batch them into a fresh ETL context and flush once. It returns true on every path
     * that does not throw.
     */
    @Override
    public boolean process(final ReportEtlChannelContext context, final List<Long> coFatCidadaos) throws ETLException {
        // Errors from any parallel query reach here as ETLException and end the page before
        // anything is inserted.
        Map<Long, GestantePuerperaIndicadoresDTO> indicadores = this.loadIndicadores(
                coFatCidadaos, context.getDataReferencia());

        // A new context is created for each page, so a batch never mixes rows from different
        // pages. The single flush below writes them together.
        final ReportEtlContext reportEtlContext = this.reportEtlContextFactory.create();
        // Iterating the page list rather than the map keeps inserts in page order. Citizens
        // without a DTO, meaning those without a unified record, produce no row.
        for (Long coFatCidadaoPec : coFatCidadaos) {
            GestantePuerperaIndicadoresDTO dto = indicadores.get(coFatCidadaoPec);
            if (dto != null) {
                reportEtlContext.insertBatch(criarRegistro(dto));
            }
        }
        // Must run after the loop, or rows added with insertBatch are not written for this page.
        reportEtlContext.flush();
        return true;
    }

    /**
     * Dispara todas as queries auxiliares em paralelo e monta o map de resultados.
     */
    private Map<Long, GestantePuerperaIndicadoresDTO> loadIndicadores(final List<Long> coFatCidadaos,
                                                                      final LocalDate dataReferencia) throws ETLException {
        // The 0L argument and the CBO set are passed straight to the query. Only the returned
        // consultation dates are used later, through ConsultaRawDTO::data.
        CompletableFuture<Map<Long, List<FatoProblemaCondicaoUnificadoQuery.ConsultaRawDTO>>> consultasPreNatalFuture =
                this.asyncExecutor.executeOnSmallTask(() -> this.fatoProblemaCondicaoUnificadoQuery.loadConsultasBrutas(
                        coFatCidadaos, GestantePuerperaConstants.CIAPS_PRE_NATAL, GestantePuerperaConstants.CIDS_PRE_NATAL,
                        0L, AcompanhamentoCondicaoConstants.CBOS_MEDICO_ENFERMEIRO));

        // Reuses the same query with outcome CIAPs and puerperium CIDs. The results only matter
        // when desfecho is set and are counted after desfecho.
        CompletableFuture<Map<Long, List<FatoProblemaCondicaoUnificadoQuery.ConsultaRawDTO>>> consultasPuerperioFuture =
                this.asyncExecutor.executeOnSmallTask(() -> this.fatoProblemaCondicaoUnificadoQuery.loadConsultasBrutas(
                        coFatCidadaos, GestantePuerperaConstants.CIAPS_DESFECHO_GESTACAO, GestantePuerperaConstants.CIDS_CONSULTA_PUERPERIO,
                        0L, AcompanhamentoCondicaoConstants.CBOS_MEDICO_ENFERMEIRO));

        // Loads every dental consultation of the page. The filter to dental surgeon and TSB CBOs
        // is applied after get(), not in the query.
        CompletableFuture<Map<Long, List<FatoAtendimentoUnificadoQuery.ConsultaOdontoDTO>>> consultasOdontoFuture =
                this.asyncExecutor.executeOnSmallTask(() -> this.fatoAtendimentoUnificadoQuery.loadConsultasFAOByFatCidadao(coFatCidadaos));

        // Pressure readings carry one date each. The date lists are later counted inside the
        // gestation window without being deduplicated here.
        CompletableFuture<Map<Long, List<FatoMedicaoUnificadoQuery.MedicaoPressaoArterialDTO>>> medicoesPAFuture =
                this.asyncExecutor.executeOnSmallTask(() -> this.fatoMedicaoUnificadoQuery.loadMedicoesPA(coFatCidadaos, 0L));

        // The returned DiasPesoAltura value is reduced later to its pesoEAltura() list, one date
        // per day with both weight and height.
        CompletableFuture<Map<Long, FatoMedicaoUnificadoQuery.DiasPesoAltura>> diasPesoAlturaFuture =
                this.asyncExecutor.executeOnSmallTask(() -> this.fatoMedicaoUnificadoQuery.loadDiasPesoAltura(coFatCidadaos, 0L));

        // This loader already returns a date list per citizen, so its result is used as-is, with
        // no extraction step.
        CompletableFuture<Map<Long, List<LocalDate>>> alturaUterinaFuture =
                this.asyncExecutor.executeOnSmallTask(() -> this.alturaUterinaEtlLoader.loadByCoFatCidadaos(coFatCidadaos));

        // Procedimentos (FAI e FP) e exames de Sífilis, HIV, Hepatite B e Hepatite C
        CompletableFuture<Map<Long, List<LocalDate>>> sifilisProcedFAIFuture =
                this.asyncExecutor.executeOnSmallTask(() -> this.fatoProcedimentoUnificadoQuery.loadDatasProcedimentoFAIByFatCidadao(
                        coFatCidadaos, GrupoProcedimentosAcompanhamento.SIFILIS));

        // The same FAI query is repeated for each disease group. The FAI, FP and exam results for
        // a group are merged into one date list after all futures complete.
        CompletableFuture<Map<Long, List<LocalDate>>> hivProcedFAIFuture =
                this.asyncExecutor.executeOnSmallTask(() -> this.fatoProcedimentoUnificadoQuery.loadDatasProcedimentoFAIByFatCidadao(
                        coFatCidadaos, GrupoProcedimentosAcompanhamento.HIV));

        CompletableFuture<Map<Long, List<LocalDate>>> hepatiteBProcedFAIFuture =
                this.asyncExecutor.executeOnSmallTask(() -> this.fatoProcedimentoUnificadoQuery.loadDatasProcedimentoFAIByFatCidadao(
                        coFatCidadaos, GrupoProcedimentosAcompanhamento.HEPATITE_B));

        CompletableFuture<Map<Long, List<LocalDate>>> hepatiteCProcedFAIFuture =
                this.asyncExecutor.executeOnSmallTask(() -> this.fatoProcedimentoUnificadoQuery.loadDatasProcedimentoFAIByFatCidadao(
                        coFatCidadaos, GrupoProcedimentosAcompanhamento.HEPATITE_C));

        CompletableFuture<Map<Long, List<LocalDate>>> sifilisProcedFPFuture =
                this.asyncExecutor.executeOnSmallTask(() -> this.fatoProcedimentoUnificadoQuery.loadDatasProcedimentoFPByFatCidadao(
                        coFatCidadaos, GrupoProcedimentosAcompanhamento.SIFILIS));

        CompletableFuture<Map<Long, List<LocalDate>>> hivProcedFPFuture =
                this.asyncExecutor.executeOnSmallTask(() -> this.fatoProcedimentoUnificadoQuery.loadDatasProcedimentoFPByFatCidadao(
                        coFatCidadaos, GrupoProcedimentosAcompanhamento.HIV));

        CompletableFuture<Map<Long, List<LocalDate>>> hepatiteBProcedFPFuture =
                this.asyncExecutor.executeOnSmallTask(() -> this.fatoProcedimentoUnificadoQuery.loadDatasProcedimentoFPByFatCidadao(
                        coFatCidadaos, GrupoProcedimentosAcompanhamento.HEPATITE_B));

        CompletableFuture<Map<Long, List<LocalDate>>> hepatiteCProcedFPFuture =
                this.asyncExecutor.executeOnSmallTask(() -> this.fatoProcedimentoUnificadoQuery.loadDatasProcedimentoFPByFatCidadao(
                        coFatCidadaos, GrupoProcedimentosAcompanhamento.HEPATITE_C));

        CompletableFuture<Map<Long, List<LocalDate>>> sifilisExameFuture =
                this.asyncExecutor.executeOnSmallTask(() -> this.fatoExameUnificadoQuery.loadDatasExameFAIByFatCidadao(
                        coFatCidadaos, GrupoProcedimentosAcompanhamento.SIFILIS));

        CompletableFuture<Map<Long, List<LocalDate>>> hivExameFuture =
                this.asyncExecutor.executeOnSmallTask(() -> this.fatoExameUnificadoQuery.loadDatasExameFAIByFatCidadao(
                        coFatCidadaos, GrupoProcedimentosAcompanhamento.HIV));

        CompletableFuture<Map<Long, List<LocalDate>>> hepatiteBExameFuture =
                this.asyncExecutor.executeOnSmallTask(() -> this.fatoExameUnificadoQuery.loadDatasExameFAIByFatCidadao(
                        coFatCidadaos, GrupoProcedimentosAcompanhamento.HEPATITE_B));

        CompletableFuture<Map<Long, List<LocalDate>>> hepatiteCExameFuture =
                this.asyncExecutor.executeOnSmallTask(() -> this.fatoExameUnificadoQuery.loadDatasExameFAIByFatCidadao(
                        coFatCidadaos, GrupoProcedimentosAcompanhamento.HEPATITE_C));

        // Visitas domiciliares de ACS/TACS
        CompletableFuture<Map<Long, List<FatoVisitaDomiciliarQuery.VisitaDto>>> visitasGestanteFuture =
                this.asyncExecutor.executeOnSmallTask(() -> this.fatoVisitaDomiciliarQuery.loadAllVisitasDomiciliaresGestanteByFatCidadao(
                        coFatCidadaos, AcompanhamentoCondicaoConstants.CBOS_ACS_TACS));

        // Visits for the pregnancy and for the puerperium come from separate queries. Pregnancy
        // visits are counted in [inicioGestacao, desfecho] and puerperium visits after desfecho.
        CompletableFuture<Map<Long, List<FatoVisitaDomiciliarQuery.VisitaDto>>> visitasPuerperaFuture =
                this.asyncExecutor.executeOnSmallTask(() -> this.fatoVisitaDomiciliarQuery.loadAllVisitasDomiciliaresPuerperaByFatCidadao(
                        coFatCidadaos, AcompanhamentoCondicaoConstants.CBOS_ACS_TACS));

        // Consultas de alto risco, sem conjunto de CBOs informado
        CompletableFuture<Map<Long, List<FatoProblemaCondicaoUnificadoQuery.ConsultaRawDTO>>> consultasAltoRiscoFuture =
                this.asyncExecutor.executeOnSmallTask(() -> this.fatoProblemaCondicaoUnificadoQuery.loadConsultasBrutas(
                        coFatCidadaos, GestantePuerperaConstants.CIAPS_ALTO_RISCO, GestantePuerperaConstants.CIDS_ALTO_RISCO,
                        0L, Collections.emptySet()));

        // Carregado na thread atual enquanto as consultas paralelas executam.
        Map<Long, GestantePuerperaUnificadoDto> unificadoByFatCidadao =
                this.gestantePuerperaUnificadoLoader.loadByCoFatCidadaos(coFatCidadaos);

        // Each get() blocks until its query finishes, in the order written. The first query that
        // failed stops the method with an ETLException.
        try {
            // Each extractDate call maps a citizen key to the dates taken from that citizen's rows
            // using the given accessor.
            Map<Long, List<LocalDate>> consultasPreNatalByFatCidadao = DateCollectionUtils.extractDate(
                    consultasPreNatalFuture.get(), FatoProblemaCondicaoUnificadoQuery.ConsultaRawDTO::data);
            Map<Long, List<LocalDate>> consultasPuerperioByFatCidadao = DateCollectionUtils.extractDate(
                    consultasPuerperioFuture.get(), FatoProblemaCondicaoUnificadoQuery.ConsultaRawDTO::data);
            // This overload applies a predicate before extracting, so only consultations whose
            // nuCbo is in CBOS_CIRURGIAO_DENTISTA_TSB contribute dates.
            Map<Long, List<LocalDate>> consultasOdontoCdTsbByFatCidadao = DateCollectionUtils.extractDate(
                    consultasOdontoFuture.get(),
                    consulta -> CBOS_CIRURGIAO_DENTISTA_TSB.contains(consulta.nuCbo()),
                    FatoAtendimentoUnificadoQuery.ConsultaOdontoDTO::data);
            // The dates are read through dataMedicao rather than data, because the measurement DTO
            // names its date field differently.
            Map<Long, List<LocalDate>> medicoesPAByFatCidadao = DateCollectionUtils.extractDate(
                    medicoesPAFuture.get(), FatoMedicaoUnificadoQuery.MedicaoPressaoArterialDTO::dataMedicao);
            // Dias com medição de peso e altura
            Map<Long, List<LocalDate>> diasPesoAlturaByFatCidadao = diasPesoAlturaFuture.get()
                    .entrySet().stream()
                    .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            e -> e.getValue().pesoEAltura()));
            // Collectors.toMap, used just above, throws on a null value, so every DiasPesoAltura
            // must return a non-null pesoEAltura() list.
            Map<Long, List<LocalDate>> alturaUterinaByFatCidadao = alturaUterinaFuture.get();

            // Une as datas de procedimentos (FAI e FP) e de exames de cada agravo.
            Map<Long, List<LocalDate>> sifilisProcedByFatCidadao =
                    DateCollectionUtils.mergeDateMaps(sifilisProcedFAIFuture.get(), sifilisProcedFPFuture.get(),
                            sifilisExameFuture.get());
            // Merging the three sources means a single date from FAI, FP or an exam is enough to
            // mark the test as done in a trimester window.
            Map<Long, List<LocalDate>> hivProcedByFatCidadao =
                    DateCollectionUtils.mergeDateMaps(hivProcedFAIFuture.get(), hivProcedFPFuture.get(),
                            hivExameFuture.get());
            Map<Long, List<LocalDate>> hepatiteBProcedByFatCidadao =
                    DateCollectionUtils.mergeDateMaps(hepatiteBProcedFAIFuture.get(), hepatiteBProcedFPFuture.get(),
                            hepatiteBExameFuture.get());
            Map<Long, List<LocalDate>> hepatiteCProcedByFatCidadao =
                    DateCollectionUtils.mergeDateMaps(hepatiteCProcedFAIFuture.get(), hepatiteCProcedFPFuture.get(),
                            hepatiteCExameFuture.get());

            // Raw visit dates only. The pregnancy and puerperium windows are applied per citizen
            // inside the loop.
            Map<Long, List<LocalDate>> visitasGestanteByFatCidadao = DateCollectionUtils.extractDate(
                    visitasGestanteFuture.get(), FatoVisitaDomiciliarQuery.VisitaDto::dataVisita);
            Map<Long, List<LocalDate>> visitasPuerperaByFatCidadao = DateCollectionUtils.extractDate(
                    visitasPuerperaFuture.get(), FatoVisitaDomiciliarQuery.VisitaDto::dataVisita);
            Map<Long, List<LocalDate>> consultasAltoRiscoByFatCidadao = DateCollectionUtils.extractDate(
                    consultasAltoRiscoFuture.get(), FatoProblemaCondicaoUnificadoQuery.ConsultaRawDTO::data);

            // Cidadãos sem registro unificado são ignorados.
            Map<Long, GestantePuerperaIndicadoresDTO> result = new HashMap<>();

            // The loop reads only the maps built above and the dataReferencia argument, so each
            // citizen's DTO depends on nothing but its own map entries.
            for (Long coFatCidadaoPec : coFatCidadaos) {
                GestantePuerperaUnificadoDto unificado = unificadoByFatCidadao.get(coFatCidadaoPec);
                // Without a unified record there is no window to filter against, so no DTO is
                // created and process writes no row for this citizen.
                if (unificado == null) {
                    continue;
                }

                // New DTOs start with zero counts, EXAME_NAO for the first-trimester tests and
                // EXAME_NAO_SE_APLICA for the third-trimester tests. Only the blocks below that
                // run overwrite them.
                GestantePuerperaIndicadoresDTO dto = new GestantePuerperaIndicadoresDTO();
                dto.setCoFatCidadaoPec(coFatCidadaoPec);

                // dum is only copied to the record. None of the windows use it; they are all built
                // from inicioGestacao.
                LocalDate dum = unificado.getDum();

                LocalDate inicioGestacao = unificado.getInicioGestacao();
                LocalDate desfecho = unificado.getDesfecho();
                LocalDate fimPuerperio = unificado.getFimPuerperio();
                LocalDate inicioGestacaoEco = unificado.getInicioGestacaoEco();
                LocalDate dppCronologica = unificado.getDppCronologica();
                LocalDate dppEcografica = unificado.getDppEcografica();

                // Fim das 12 primeiras semanas (dia 84) e início do 3º trimestre (dia 196)
                LocalDate inicioSemanaDoze = inicioGestacao != null ? inicioGestacao.plusDays(DIAS_12_SEMANAS) : null;
                // Both derived dates stay null when inicioGestacao is null. The gestation block
                // and the expiration rule check for that before using them.
                LocalDate inicioTerceiroTrimestre = inicioGestacao != null
                        ? inicioGestacao.plusDays(DIAS_INICIO_TERCEIRO_TRIMESTRE) : null;
                // The null check short-circuits, so with no inicioGestacao the citizen is never
                // high-risk. Otherwise any high-risk consultation inside [inicioGestacao,
                // desfecho] sets the flag.
                boolean altoRisco = inicioGestacao != null && DateCollectionUtils.anyInPeriodo(
                        consultasAltoRiscoByFatCidadao.get(coFatCidadaoPec), inicioGestacao, desfecho);

                // ---- Campos do registro unificado ----
                dto.setDtUltimaDum(dum != null ? Date.valueOf(dum) : null);
                // java.sql.Date.valueOf throws on a null LocalDate, which is why every optional
                // date is checked before conversion.
                dto.setDtDesfechoGestacao(desfecho != null ? Date.valueOf(desfecho) : null);
                dto.setDtFimPuerperio(fimPuerperio != null ? Date.valueOf(fimPuerperio) : null);
                dto.setDtInicioGestacaoEco(inicioGestacaoEco != null ? Date.valueOf(inicioGestacaoEco) : null);
                dto.setStAltoRisco(altoRisco);
                // Calls name() directly, so the unified record must always carry a non-null
                // fonteIdadeGestacional, or the whole page fails.
                dto.setTpFonteIdadeGestacional(unificado.getFonteIdadeGestacional().name());
                dto.setDtDppCronologica(dppCronologica != null ? Date.valueOf(dppCronologica) : null);
                dto.setDtDppEcografica(dppEcografica != null ? Date.valueOf(dppEcografica) : null);
                // Null when either date is missing or desfecho comes before inicioGestacao.
                dto.setNuIdadeGestacionalDesfecho(calcularIdadeGestacionalDesfecho(inicioGestacao, desfecho));

                // ---- Indicadores do período gestacional ----
                if (inicioGestacao != null) {
                    // The filtered list is computed once and reused for the total count, the
                    // first-twelve-weeks count and the latest date, so all three see the same
                    // consultations.
                    List<LocalDate> consultasPreNatal = DateCollectionUtils.filterDatesByPeriodo(
                            consultasPreNatalByFatCidadao.get(coFatCidadaoPec), inicioGestacao, desfecho);
                    dto.setNuConsultasPreNatal(consultasPreNatal.size());
                    // Counts within [inicioGestacao, inicioGestacao + 84 days]. For example,
                    // visits on days 10, 80 and 90 give a total of 3 and a first-twelve-weeks
                    // count of 2.
                    dto.setNuConsultasPrim12Sem(DateCollectionUtils.countInPeriodo(
                            consultasPreNatal, inicioGestacao, inicioSemanaDoze));
                    // maxDate can return null here, which the next line handles. In that case
                    // dtUltConsultaPreNatal stays null.
                    LocalDate ultimaConsultaPreNatal = DateCollectionUtils.maxDate(consultasPreNatal);
                    if (ultimaConsultaPreNatal != null) {
                        dto.setDtUltConsultaPreNatal(Date.valueOf(ultimaConsultaPreNatal));
                    }
                    // Counts use the same [inicioGestacao, desfecho] window as the prenatal
                    // consultations, so an ongoing pregnancy is counted with a null desfecho.
                    dto.setNuConsultasOdontoCdTsb(DateCollectionUtils.countInPeriodo(
                            consultasOdontoCdTsbByFatCidadao.get(coFatCidadaoPec), inicioGestacao, desfecho));
                    dto.setNuMedicoesPa(DateCollectionUtils.countInPeriodo(
                            medicoesPAByFatCidadao.get(coFatCidadaoPec), inicioGestacao, desfecho));
                    // The value is a number of days with both weight and height, not a number of
                    // separate measurements.
                    dto.setNuMedicoesPesoAltura(DateCollectionUtils.countInPeriodo(
                            diasPesoAlturaByFatCidadao.get(coFatCidadaoPec), inicioGestacao, desfecho));
                    // Uterine height dates come from a different loader but are counted in the
                    // same gestation window as the other measurements.
                    dto.setNuMedicoesAlturaUterina(DateCollectionUtils.countInPeriodo(
                            alturaUterinaByFatCidadao.get(coFatCidadaoPec), inicioGestacao, desfecho));

                    // Janela dos exames termina no desfecho ou, sem desfecho, na data de referência.
                    LocalDate limiteGestacao = ObjectUtils.defaultIfNull(desfecho, dataReferencia);
                    // 1º trimestre: até o dia 97 da gestação.
                    LocalDate limite1Tri = DateUtils.minDate(limiteGestacao, inicioGestacao.plusDays(DIAS_FIM_PRIMEIRO_TRIMESTRE));
                    // 3º trimestre: até o dia 294 da gestação.
                    LocalDate limite3Tri = DateUtils.minDate(limiteGestacao, inicioGestacao.plusDays(DIAS_FIM_TERCEIRO_TRIMESTRE));
                    // With a pregnancy 60 days in progress and no desfecho, limite1Tri is the
                    // reference date (day 60), so only tests up to that day count. After day 97,
                    // limite1Tri is day 97.
                    dto.setStSifilis1Tri(verificarExame(sifilisProcedByFatCidadao.get(coFatCidadaoPec), inicioGestacao, limite1Tri));
                    // inicioTerceiroTrimestre is non-null here because inicioGestacao is non-null.
                    // For a desfecho on day 280, the window is days 196 to 280; for one on day
                    // 300, it is capped at day 294.
                    dto.setStSifilis3Tri(verificarExame3Tri(sifilisProcedByFatCidadao.get(coFatCidadaoPec), inicioTerceiroTrimestre, limite3Tri));
                    dto.setStHiv1Tri(verificarExame(hivProcedByFatCidadao.get(coFatCidadaoPec), inicioGestacao, limite1Tri));
                    dto.setStHiv3Tri(verificarExame3Tri(hivProcedByFatCidadao.get(coFatCidadaoPec), inicioTerceiroTrimestre, limite3Tri));
                    // Hepatitis B and C are checked only in the first trimester, so the DTO has no
                    // third-trimester field for them.
                    dto.setStHepatiteB1Tri(verificarExame(hepatiteBProcedByFatCidadao.get(coFatCidadaoPec), inicioGestacao, limite1Tri));
                    dto.setStHepatiteC1Tri(verificarExame(hepatiteCProcedByFatCidadao.get(coFatCidadaoPec), inicioGestacao, limite1Tri));
                    // Pregnancy visits are counted without an upper cap other than desfecho,
                    // unlike the exam windows that fall back to the reference date.
                    List<LocalDate> visitasGestante = DateCollectionUtils.filterDatesByPeriodo(
                            visitasGestanteByFatCidadao.get(coFatCidadaoPec), inicioGestacao, desfecho);
                    dto.setNuVisitasDomPreNatal(visitasGestante.size());
                }

                // ---- Indicadores do puerpério: após o desfecho até o fim do puerpério ----
                if (desfecho != null) {
                    // Runs only with an outcome. The window starts after desfecho, so a
                    // consultation on the outcome day itself is not counted as puerperal.
                    List<LocalDate> consultasPuerperio = DateCollectionUtils.filterByPeriodoExclusivoInicio(
                            consultasPuerperioByFatCidadao.get(coFatCidadaoPec), desfecho, fimPuerperio);
                    dto.setNuConsultasPuerperio(consultasPuerperio.size());
                    // A null maxDate means no puerperal consultation in the window, and
                    // dtUltConsultaPuerperio then stays null.
                    LocalDate ultimaConsultaPuerperio = DateCollectionUtils.maxDate(consultasPuerperio);
                    if (ultimaConsultaPuerperio != null) {
                        dto.setDtUltConsultaPuerperio(Date.valueOf(ultimaConsultaPuerperio));
                    }
                    // Uses the same exclusive-start window as the puerperal consultations, so the
                    // counts for both align on the same days.
                    List<LocalDate> visitasPuerpera = DateCollectionUtils.filterByPeriodoExclusivoInicio(
                            visitasPuerperaByFatCidadao.get(coFatCidadaoPec), desfecho, fimPuerperio);
                    dto.setNuVisitasPuerperioAcsTacs(visitasPuerpera.size());
                }

                // ---- Próxima expiração ----
                // Fim do puerpério ou, se a data de referência for anterior, o início do 3º trimestre.
                if (fimPuerperio != null) {
                    // fimPuerperio has priority over the third-trimester date. For example, with
                    // no fimPuerperio and the reference date at day 100, the expiration is day
                    // 196; at day 200 it stays null.
                    dto.setDtProximaExpiracao(Date.valueOf(fimPuerperio));
                } else if (inicioTerceiroTrimestre != null && dataReferencia.isBefore(inicioTerceiroTrimestre)) {
                    dto.setDtProximaExpiracao(Date.valueOf(inicioTerceiroTrimestre));
                }

                // Only citizens with a unified record enter the map, and each key appears once
                // even if the page repeats it.
                result.put(coFatCidadaoPec, dto);
            }

            // The map has at most one entry per distinct citizen of the page and can be empty if
            // no citizen has a unified record.
            return result;
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ETLException("Erro ao processar indicadores de gestante/puerpera em paralelo (thread interrompida)", e);
        } catch (ExecutionException e) {
            // ExecutionException wraps whatever the failed query threw. It is passed along as the
            // cause so the original error stays in the stack trace.
            throw new ETLException("Erro ao processar indicadores de gestante/puerpera em paralelo", e);
        }
    }

    /**
     * Retorna a diferença em dias entre {@code inicioGestacao} e {@code desfecho}.
     * Retorna {@code null} quando alguma das datas for nula ou o desfecho for anterior ao início.
     */
    static Integer calcularIdadeGestacionalDesfecho(LocalDate inicioGestacao, LocalDate desfecho) {
        // Either missing date gives null, and that null is written to the record, not zero.
        if (inicioGestacao == null || desfecho == null) {
            return null;
        }
        // DAYS.between counts whole days from inicioGestacao to desfecho. For example, 280 days
        // apart gives 280, and the same day gives 0.
        long dias = ChronoUnit.DAYS.between(inicioGestacao, desfecho);
        // A negative difference, meaning desfecho before inicioGestacao, is stored as null instead
        // of a negative age.
        return dias >= 0 ? (int) dias : null;
    }

    /**
     * Retorna {@link #EXAME_SIM} (1) se houver data de exame no período [inicio; limite],
     * ou {@link #EXAME_NAO} (0) caso contrário.
     */
    static int verificarExame(final List<LocalDate> datasExame, final LocalDate inicio, final LocalDate limite) {
        // Both bounds come from loadIndicadores, with limite already capped by desfecho or the
        // reference date.
        return DateCollectionUtils.anyInPeriodo(datasExame, inicio, limite) ? EXAME_SIM : EXAME_NAO;
    }

    /**
     * Versão 3º trimestre de {@link #verificarExame}: quando a janela termina antes do início do
     * 3º trimestre ({@code inicioTerceiroTrimestre > fimJanela}), retorna {@link #EXAME_NAO_SE_APLICA}
     * sem checar exames.
     */
    static int verificarExame3Tri(final List<LocalDate> datasExame, final LocalDate inicioTerceiroTrimestre,
            final LocalDate fimJanela) {
        // A window that ends exactly on the first third-trimester day still counts as reached. For
        // example, with fimJanela at day 196 the exams of day 196 are checked.
        boolean alcancouTerceiroTrimestre = !inicioTerceiroTrimestre.isAfter(fimJanela);
        // When reached, the window is [inicioTerceiroTrimestre, fimJanela], so tests before day
        // 196 never count for the third trimester.
        return alcancouTerceiroTrimestre
                ? verificarExame(datasExame, inicioTerceiroTrimestre, fimJanela)
                : EXAME_NAO_SE_APLICA;
    }

    /**
     * Converte o DTO de indicadores em um registro de tb_mrt_gestante_puerpera.
     */
    static Record criarRegistro(final GestantePuerperaIndicadoresDTO dto) {
        // Column values are set one by one from the DTO.
        Record record = new Record(QTbMrtGestantePuerpera.tbMrtGestantePuerpera);
        // Every column is set explicitly. Values the DTO never filled go in as null for dates or
        // as the DTO defaults for ints.
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.coFatCidadaoPec, dto.getCoFatCidadaoPec());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.dtUltimaDum, dto.getDtUltimaDum());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.dtDesfechoGestacao, dto.getDtDesfechoGestacao());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.dtFimPuerperio, dto.getDtFimPuerperio());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.dtInicioGestacaoEco, dto.getDtInicioGestacaoEco());
        // The boolean is stored as 1 or 0, not as a boolean value.
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.stAltoRisco, dto.isStAltoRisco() ? 1 : 0);
        // Holds the enum constant name taken in loadIndicadores, not its ordinal.
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.tpFonteIdadeGestacional, dto.getTpFonteIdadeGestacional());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.dtDppCronologica, dto.getDtDppCronologica());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.dtDppEcografica, dto.getDtDppEcografica());
        // Can be null when either date is missing or the outcome comes before the start.
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.nuIdadeGestacionalDesfecho, dto.getNuIdadeGestacionalDesfecho());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.nuConsultasPrim12Sem, dto.getNuConsultasPrim12Sem());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.nuConsultasPreNatal, dto.getNuConsultasPreNatal());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.nuConsultasPuerperio, dto.getNuConsultasPuerperio());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.dtUltConsultaPreNatal, dto.getDtUltConsultaPreNatal());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.dtUltConsultaPuerperio, dto.getDtUltConsultaPuerperio());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.nuMedicoesPa, dto.getNuMedicoesPa());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.nuMedicoesPesoAltura, dto.getNuMedicoesPesoAltura());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.nuMedicoesAlturaUterina, dto.getNuMedicoesAlturaUterina());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.stSifilis1Tri, dto.getStSifilis1Tri());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.stSifilis3Tri, dto.getStSifilis3Tri());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.stHiv1Tri, dto.getStHiv1Tri());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.stHiv3Tri, dto.getStHiv3Tri());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.stHepatiteB1Tri, dto.getStHepatiteB1Tri());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.stHepatiteC1Tri, dto.getStHepatiteC1Tri());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.nuVisitasDomPreNatal, dto.getNuVisitasDomPreNatal());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.nuVisitasPuerperioAcsTacs, dto.getNuVisitasPuerperioAcsTacs());
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.nuConsultasOdontoCdTsb, dto.getNuConsultasOdontoCdTsb());
        // Null when there is no fimPuerperio and the third trimester has already started relative
        // to the reference date.
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.dtProximaExpiracao, dto.getDtProximaExpiracao());
        // Uses the wall clock at record creation, so rows in one page can differ by a few
        // milliseconds.
        record.set(QTbMrtGestantePuerpera.tbMrtGestantePuerpera.dtAtualizacao, new Timestamp(System.currentTimeMillis()));
        // The record is not written here; process batches it into its context and flushes it.
        return record;
    }

    /**
     * Dados do registro unificado e indicadores calculados por cidadão durante o ETL de gestante/puérpera.
     */
    @Getter
    @Setter
    static class GestantePuerperaIndicadoresDTO {
        // --- Registro unificado ---
        private Long coFatCidadaoPec;
        /**
         * All date fields use java.sql.Date so they can be passed straight to Record.set without
         * further conversion.
         */
        private Date dtUltimaDum;
        private Date dtDesfechoGestacao;
        private Date dtFimPuerperio;
        private Date dtInicioGestacaoEco;
        /**
         * Defaults to false, which is also what a citizen without inicioGestacao keeps.
         */
        private boolean stAltoRisco;
        /**
         * Set from the enum name for every DTO, since loadIndicadores always calls
         * setTpFonteIdadeGestacional.
         */
        private String tpFonteIdadeGestacional;
        private Date dtDppCronologica;
        private Date dtDppEcografica;
        /**
         * Integer rather than int so a missing or negative duration can be stored as null.
         */
        private Integer nuIdadeGestacionalDesfecho;
        // --- Indicadores calculados ---
        private int nuConsultasPrim12Sem = 0;
        /**
         * Count fields stay 0 when inicioGestacao is null, because the gestation block is skipped
         * entirely.
         */
        private int nuConsultasPreNatal = 0;
        private int nuConsultasOdontoCdTsb = 0;
        private int nuConsultasPuerperio = 0;
        /**
         * Stays null when no consultation falls in the window.
         */
        private Date dtUltConsultaPreNatal;
        private Date dtUltConsultaPuerperio;
        private int nuMedicoesPa = 0;
        private int nuMedicoesPesoAltura = 0;
        private int nuMedicoesAlturaUterina = 0;
        /**
         * A citizen without inicioGestacao keeps 0 (EXAME_NAO) here, not EXAME_NAO_SE_APLICA,
         * because the gestation block never runs for them.
         */
        private int stSifilis1Tri = EXAME_NAO;
        // 3º trimestre inicia como não se aplica; sobrescrito por verificarExame3Tri quando há início de gestação.
        private int stSifilis3Tri = EXAME_NAO_SE_APLICA;
        /**
         * Set with the same first-trimester window as the syphilis test.
         */
        private int stHiv1Tri = EXAME_NAO;
        private int stHiv3Tri = EXAME_NAO_SE_APLICA;
        /**
         * Hepatitis B and C have first-trimester status only.
         */
        private int stHepatiteB1Tri = EXAME_NAO;
        private int stHepatiteC1Tri = EXAME_NAO;
        /**
         * Counts pregnancy visits by ACS/TACS in [inicioGestacao, desfecho].
         */
        private int nuVisitasDomPreNatal = 0;
        /**
         * Stays 0 when there is no desfecho, since the puerperium block only runs with an outcome.
         */
        private int nuVisitasPuerperioAcsTacs = 0;
        // Fim do puerpério ou início do 3º trimestre.
        private Date dtProximaExpiracao;
    }
}
