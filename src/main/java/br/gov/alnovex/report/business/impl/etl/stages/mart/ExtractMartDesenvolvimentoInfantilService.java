/*
 * Builds one child-development indicator row per citizen and writes it to the
 * TB_MRT_DESENV_INFANTIL mart table, processing citizens in pages. pages loads the citizen ids for
 * this follow-up theme and cuts them into fixed-size pages. process is called once per page. It
 * runs five fact queries in parallel, turns their dates into counts, first dates and ages relative
 * to each citizen's birth date, and batch-inserts one record per id. The DTO holds the values
 * between that calculation and the table mapping in criarRegistro.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart;

import br.gov.alnovex.report.business.api.etl.ETLException;
import br.gov.alnovex.report.business.api.etl.context.ReportEtlContext;
import br.gov.alnovex.report.business.impl.etl.context.ReportEtlChannelContext;
import br.gov.alnovex.report.business.impl.etl.context.ReportEtlContextFactory;
import br.gov.alnovex.report.business.impl.etl.core.CollectionPagedProcessor;
import br.gov.alnovex.report.business.impl.etl.core.concurrent.EtlAsyncExecutor;
import br.gov.alnovex.report.business.impl.etl.stages.mart.helper.AcompanhamentoCondicaoConstants;
import br.gov.alnovex.report.business.impl.etl.stages.mart.helper.AcompanhamentoCondicaoHelper;
import br.gov.alnovex.report.business.impl.etl.stages.mart.helper.DateCollectionUtils;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoAtendimentoUnificadoQuery;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoMedicaoUnificadoQuery;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoProcedimentoUnificadoQuery;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoVisitaDomiciliarQuery;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.MartCondicoesSaudeQuery;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.OdsCidadaosVinculadosQuery;
import br.gov.bradebex.esus.cds.common.api.enums.common.ProcedimentoDbEnum;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbMrtDesenvInfantil;
import br.gov.bradebex.esus.sql.q4.util.Record;

import com.google.common.collect.Lists;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Condição de saúde: <b>Desenvolvimento Infantil</b>.
 *
 * <p>Calcula, por cidadão, os indicadores gravados em {@code TB_MRT_DESENV_INFANTIL}:</p>
 *
 * <ul>
 *   <li>idade da 1ª consulta (anos/meses/dias) e quantidade de consultas de médico
 *       ou enfermeiro até o 24º mês de vida; lê {@link FatoAtendimentoUnificadoQuery}.</li>
 *   <li>data da 1ª consulta presencial.</li>
 *   <li>quantidade de medições de peso e altura até o 24º mês de vida;
 *       lê {@link FatoMedicaoUnificadoQuery}.</li>
 *   <li>data e idade da última suplementação de Vitamina A e doses por faixa etária
 *       (6 a 11, 12 a 23 e 24 a 59 meses), a partir do procedimento SIGTAP
 *       {@code 0101040059} e equivalentes; lê {@link FatoProcedimentoUnificadoQuery}.</li>
 *   <li>quantidade e datas da 1ª e 2ª visitas domiciliares do ACS/TACS até o
 *       24º mês de vida; lê {@link FatoVisitaDomiciliarQuery}.</li>
 *   <li>datas de 30 dias e 6 meses de vida e data da próxima expiração do acompanhamento.</li>
 * </ul>
 */
@Component
public class ExtractMartDesenvolvimentoInfantilService implements CollectionPagedProcessor<List<Long>> {

    private static final Logger log = LoggerFactory.getLogger(ExtractMartDesenvolvimentoInfantilService.class);

    /**
     * Passed to getProcessorPageSize as the fallback page size when the context does not supply
     * one.
     */
    private static final int DEFAULT_PAGE_SIZE = 100;
    /**
     * Age limits used with LocalDate.plusDays or plusMonths from the birth date, so month
     * arithmetic clamps to the end of shorter months: a birth on the 31st lands on the 30th when
     * the target month has 30 days.
     */
    private static final int DIAS_30 = 30;
    private static final int MESES_24 = 24;
    private static final int MESES_6 = 6;
    private static final int MESES_12 = 12;
    private static final int MESES_60 = 60;

    /**
     * Resolved once at class load into the set of procedure codes, including equivalents, that the
     * procedure query treats as a Vitamin A supplementation.
     */
    private static final Set<String> VITAMINA_A_PROCEDIMENTOS =
            ProcedimentoDbEnum.getCodigosComEquivalentesAb(List.of("0101040059"));

    /**
     * Creates a fresh insert context for each page in process, so pages never share pending
     * batches.
     */
    private final ReportEtlContextFactory reportEtlContextFactory;
    private final EtlAsyncExecutor asyncExecutor;

    /**
     * Each query is called once per page with the whole id list and returns maps keyed by citizen
     * id, rather than being called once per citizen.
     */
    private final MartCondicoesSaudeQuery martCondicoesSaudeQuery;
    private final FatoAtendimentoUnificadoQuery fatoAtendimentoUnificadoQuery;
    private final FatoVisitaDomiciliarQuery fatoVisitaDomiciliarQuery;
    private final FatoMedicaoUnificadoQuery fatoMedicaoUnificadoQuery;
    private final FatoProcedimentoUnificadoQuery fatoProcedimentoUnificadoQuery;
    private final OdsCidadaosVinculadosQuery odsCidadaosVinculadosQuery;

    @Override
    public Collection<List<Long>> pages(ReportEtlChannelContext context) throws ETLException {
        // Every id returned here becomes exactly one row per run, because process inserts a record
        // even for citizens with no events.
        List<Long> cidadaos = this.martCondicoesSaudeQuery
                .loadCidadaosByTematica(TematicaAcompanhamentoEnum.DESENVOLVIMENTO_INFANTIL);
        // The page size bounds both the parallel query batch and the insert batch.
        int pageSize = context.getProcessorPageSize(this, DEFAULT_PAGE_SIZE);
        // Lists.partition returns consecutive sublists, so the last page may be shorter than
        // pageSize. An empty citizen list yields no pages and process is never called.
        return Lists.partition(cidadaos, pageSize);
    }

    @Override
    public boolean process(ReportEtlChannelContext context, List<Long> coFatCidadaos) throws ETLException {
        // All indicators for the page are computed before any insert. A failure in the queries
        // therefore aborts the page before anything is written to this page's context.
        Map<Long, DesenvolvimentoInfantilIndicadoresDTO> indicadoresByFatCidadao =
                this.loadIndicadoresBatch(coFatCidadaos, context.getDataReferencia());
        ReportEtlContext reportEtlContext = reportEtlContextFactory.create();
        for (Long coFatCidadaoPec : coFatCidadaos) {
            // The fallback DTO carries zero counts and null dates and ages. Together with the id
            // fix-up below, it guarantees a row for every id in the page.
            DesenvolvimentoInfantilIndicadoresDTO dto =
                    indicadoresByFatCidadao.getOrDefault(coFatCidadaoPec, new DesenvolvimentoInfantilIndicadoresDTO());
            if (dto.getCoFatCidadaoPec() == null) {
                dto.setCoFatCidadaoPec(coFatCidadaoPec);
            }
            // Ids are iterated from the page list, not from the map, so a duplicated id in the
            // page is inserted twice with the same values.
            reportEtlContext.insertBatch(criarRegistro(dto));
        }
        // flush sends the accumulated batch. Without it, rows queued by insertBatch would not be
        // guaranteed to be written for this page.
        reportEtlContext.flush();
        // Always reports success. Failures surface only as exceptions.
        return true;
    }

    /**
     * Calcula indicadores de desenvolvimento infantil em lote, disparando em paralelo as consultas
     * de atendimentos, visitas domiciliares, medições de peso/altura, procedimentos de Vitamina A
     * e datas de nascimento.
     */
    private Map<Long, DesenvolvimentoInfantilIndicadoresDTO> loadIndicadoresBatch(List<Long> coFatCidadaos,
                                                                                  LocalDate dataReferencia) throws ETLException {

        // All five futures are started before the first get, so the queries overlap. Waiting on
        // each one before starting the next would serialize them.
        CompletableFuture<Map<Long, List<FatoAtendimentoUnificadoQuery.ConsultaDTO>>> consultasFuture = asyncExecutor
                .executeOnSmallTask(() -> fatoAtendimentoUnificadoQuery.loadConsultasFAIByFatCidadao(coFatCidadaos,
                        AcompanhamentoCondicaoConstants.CBOS_MEDICO_ENFERMEIRO));
        CompletableFuture<Map<Long, List<FatoVisitaDomiciliarQuery.VisitaDto>>> visitasFuture = asyncExecutor
                .executeOnSmallTask(() -> fatoVisitaDomiciliarQuery
                        .loadVisitasDomiciliaresDesenvolvimentoInfantilByFatCidadao(coFatCidadaos,
                                AcompanhamentoCondicaoConstants.CBOS_ACS_TACS));
        // Its result is reduced below to the pesoEAltura dates of each entry.
        CompletableFuture<Map<Long, FatoMedicaoUnificadoQuery.DiasPesoAltura>> pesoAlturaFuture = asyncExecutor
                .executeOnSmallTask(() -> fatoMedicaoUnificadoQuery.loadDiasPesoAltura(coFatCidadaos, 0L));
        CompletableFuture<Map<Long, List<LocalDate>>> vitaminaAFuture = asyncExecutor
                .executeOnSmallTask(() -> fatoProcedimentoUnificadoQuery.loadDatasProcedimentoFPByFatCidadao(
                        coFatCidadaos, VITAMINA_A_PROCEDIMENTOS));
        CompletableFuture<Map<Long, Date>> dtNascimentoFuture = asyncExecutor
                .executeOnSmallTask(() -> odsCidadaosVinculadosQuery.loadDtNascimentoByFatCidadao(coFatCidadaos));

        // Any failure inside a task surfaces here through get as an ExecutionException. The gets
        // run in a fixed order, but each one only blocks until its own task ends.
        try {
            // Each consult keeps its date and presencial flag, because the count and the
            // first-presencial date both need them.
            Map<Long, List<FatoAtendimentoUnificadoQuery.ConsultaDTO>> consultasByFatCidadao = consultasFuture.get();
            // Extrai as datas das visitas domiciliares
            Map<Long, List<LocalDate>> visitasByFatCidadao = DateCollectionUtils.extractDate(visitasFuture.get(), FatoVisitaDomiciliarQuery.VisitaDto::dataVisita);
            // The keys come from an existing map, so toMap cannot see a duplicate key here.
            Map<Long, List<LocalDate>> pesoAlturaByFatCidadao = pesoAlturaFuture.get().entrySet()
                    .stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, dias -> dias.getValue().pesoEAltura()));
            Map<Long, List<LocalDate>> vitaminaAByFatCidadao = vitaminaAFuture.get();
            Map<Long, Date> dtNascimentoByFatCidadao = dtNascimentoFuture.get();

            Map<Long, DesenvolvimentoInfantilIndicadoresDTO> result = new HashMap<>();
            // Each citizen is computed independently from the five maps. Missing entries fall back
            // to empty lists, which yield zero counts and null dates.
            for (Long coFatCidadaoPec : coFatCidadaos) {
                DesenvolvimentoInfantilIndicadoresDTO dto = new DesenvolvimentoInfantilIndicadoresDTO();
                dto.setCoFatCidadaoPec(coFatCidadaoPec);
                // Precondition: every id in the page must have a birth date in the map. A missing
                // one throws a NullPointerException, which the ETLException catch blocks below do
                // not catch.
                LocalDate nascimento = dtNascimentoByFatCidadao.get(coFatCidadaoPec).toLocalDate();
                // The 24-month limit is exclusive: with isAfter, an event exactly 24 months after
                // birth is not counted, while one on the previous day is.
                LocalDate vinteQuatroMesesIdade = nascimento.plusMonths(MESES_24);
                // Stored regardless of events. For a birth on day D, the value is D plus 30 days
                // and, below, D plus six calendar months.
                dto.setDt30DiasVida(Date.valueOf(nascimento.plusDays(DIAS_30)));
                dto.setDt6MesesVida(Date.valueOf(nascimento.plusMonths(MESES_6)));

                // Consultas de médico ou enfermeiro: idade na 1ª consulta e quantidade até 24 meses
                List<FatoAtendimentoUnificadoQuery.ConsultaDTO> consultasComParticipacao =
                        consultasByFatCidadao.getOrDefault(coFatCidadaoPec, Collections.emptyList());
                // Holds all consult dates, including those after 24 months and same-day repeats.
                // The expiration union below reuses this list.
                List<LocalDate> consultas = consultasComParticipacao.stream()
                        .map(FatoAtendimentoUnificadoQuery.ConsultaDTO::data)
                        .toList();
                // The sorted copy exists only to take the earliest consult. That consult may fall
                // after the 24-month limit.
                List<LocalDate> consultasOrdenadas = consultas.stream().sorted().toList();
                // Same-date consults are each counted. For example, consults at 3, 3 and 25 months
                // give a count of 2.
                long countConsultasAte24m = consultas.stream()
                        .filter(vinteQuatroMesesIdade::isAfter)
                        .count();
                dto.setNuConsultasAte24m((int) countConsultasAte24m);
                // With no consults, the three age fields stay null rather than zero.
                if (!consultasOrdenadas.isEmpty()) {
                    LocalDate dataPrimeiraConsulta = consultasOrdenadas.get(0);
                    // Period.between normalizes into years, months and days. For example, a first
                    // consult one year, two months and five days after birth stores 1, 2 and 5.
                    Period idadeConsulta = Period.between(nascimento, dataPrimeiraConsulta);
                    dto.setNuIdadePrimeiraConsultaAnos(idadeConsulta.getYears());
                    dto.setNuIdadePrimeiraConsultaMeses(idadeConsulta.getMonths());
                    dto.setNuIdadePrimeiraConsultaDias(idadeConsulta.getDays());
                }

                // Medições de peso e altura até 24 meses.
                List<LocalDate> diasPesoAltura = pesoAlturaByFatCidadao.getOrDefault(coFatCidadaoPec, Collections.emptyList());
                // Counts each returned date strictly before the 24-month limit, the same way as
                // consults.
                long countPesoAlturaAte24m = diasPesoAltura.stream()
                        .filter(vinteQuatroMesesIdade::isAfter)
                        .count();
                dto.setNuMedicoesPesoAlturaAte24m((int) countPesoAlturaAte24m);

                // Primeira consulta presencial de médico ou enfermeiro.
                // Picks the earliest presencial consult over all dates, not only those before 24
                // months. It leaves the date null when no consult is presencial.
                consultasComParticipacao.stream()
                        .filter(FatoAtendimentoUnificadoQuery.ConsultaDTO::presencial)
                        .map(FatoAtendimentoUnificadoQuery.ConsultaDTO::data)
                        .min(Comparator.naturalOrder())
                        .ifPresent(data -> dto.setDtPrimeiraConsultaPresencial(Date.valueOf(data)));

                // Visitas domiciliares do ACS/TACS até 24 meses: quantidade, 1ª e 2ª datas.
                List<LocalDate> visitas = visitasByFatCidadao.getOrDefault(coFatCidadaoPec, Collections.emptyList());
                // Filtering precedes sorting, so the first and second visit dates are the two
                // earliest visits before 24 months. Equal dates are kept, so both can be the same
                // day.
                List<LocalDate> visitasAte24m = visitas.stream()
                        .filter(vinteQuatroMesesIdade::isAfter)
                        .sorted()
                        .toList();
                // For example, visits at 2, 8 and 30 months give a count of 2, a first date at 2
                // months and a second at 8 months.
                dto.setNuVisitasDomAte24m(visitasAte24m.size());
                if (!visitasAte24m.isEmpty()) {
                    dto.setDtPrimeiraVisitaAcsTacs(Date.valueOf(visitasAte24m.get(0)));
                }
                // Guarded separately so that a single visit fills only the first date and leaves
                // the second null.
                if (visitasAte24m.size() >= 2) {
                    dto.setDtSegundaVisitaAcsTacs(Date.valueOf(visitasAte24m.get(1)));
                }

                // Última suplementação de Vitamina A e doses por faixa etária.
                List<LocalDate> datasSuplementacaoVitA =
                        vitaminaAByFatCidadao.getOrDefault(coFatCidadaoPec, Collections.emptyList());
                // Receives the unfiltered supplementation dates. Age ranges are applied inside
                // processarVitaminaA, not here.
                processarVitaminaA(dto, datasSuplementacaoVitA, nascimento);

                // União de consultas, visitas, Vitamina A e pesagens em uma única DT_PROXIMA_EXPIRACAO.
                List<LocalDate> todosEventosExpiraveis = new ArrayList<>(consultas);
                // The union uses the unfiltered consult and visit lists, so events after 24 months
                // also take part in the expiration. Duplicate dates across sources are kept.
                todosEventosExpiraveis.addAll(visitas);
                todosEventosExpiraveis.addAll(datasSuplementacaoVitA);
                todosEventosExpiraveis.addAll(diasPesoAltura);
                // The helper receives a six-month period and the reference date from the channel
                // context. The result is stored as-is, including a null if the helper returns one.
                dto.setDtProximaExpiracao(AcompanhamentoCondicaoHelper.proximaExpiracao(
                        todosEventosExpiraveis, Period.ofMonths(MESES_6), dataReferencia));
                // Keyed by id, so a duplicated id in the page overwrites its own identical entry.
                result.put(coFatCidadaoPec, dto);
            }

            return result;
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by get, so code above this call can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ETLException(
                    "Erro ao processar indicadores de desenvolvimento infantil em paralelo (thread interrompida)", e);
        } catch (ExecutionException e) {
            // Wraps the failure of whichever query's get was reached first, keeping the original
            // exception as the cause.
            throw new ETLException(
                    "Erro ao processar indicadores de desenvolvimento infantil em paralelo", e);
        }
    }

    /**
     * Processa suplementação de Vitamina A.
     * Popula: última data, idade em anos/meses/dias, e doses por faixa etária.
     *
     * @param dto      DTO a ser populado
     * @param datas    datas de suplementação (pode estar vazia)
     * @param nascimento data de nascimento do cidadão
     */
    private void processarVitaminaA(DesenvolvimentoInfantilIndicadoresDTO dto,
                                     List<LocalDate> datas,
                                     LocalDate nascimento) {
        // With no dates, the date and age fields stay null and the three dose counts keep their
        // zero defaults.
        if (datas.isEmpty()) {
            return;
        }
        // Bounds are computed from birth with plusMonths, so each range is half-open in calendar
        // months, for example from 6 months inclusive to 12 months exclusive.
        LocalDate limite6m = nascimento.plusMonths(MESES_6);
        LocalDate limite12m = nascimento.plusMonths(MESES_12);
        LocalDate limite24m = nascimento.plusMonths(MESES_24);
        LocalDate limite60m = nascimento.plusMonths(MESES_60);

        LocalDate ultimaData = null;
        int doses6a11 = 0, doses12a23 = 0, doses24a59 = 0;

        // A single pass tracks the latest date and increments at most one age range per date.
        for (LocalDate data : datas) {
            // The latest date is taken over all dates, including those before 6 months or from 60
            // months onward that fall in no dose range.
            if (ultimaData == null || data.isAfter(ultimaData)) ultimaData = data;
            // For example, a dose one day before 12 months counts in 6a11, a dose on the 12-month
            // date counts in 12a23, and one exactly at 60 months counts nowhere.
            if (!data.isBefore(limite6m) && data.isBefore(limite12m)) {
                doses6a11++;
            } else if (!data.isBefore(limite12m) && data.isBefore(limite24m)) {
                doses12a23++;
            } else if (!data.isBefore(limite24m) && data.isBefore(limite60m)) {
                doses24a59++;
            }
        }

        // ultimaData is non-null here, because the list was checked to be non-empty and the first
        // iteration always assigns it.
        dto.setDtUltimaSuplementacaoVitA(Date.valueOf(ultimaData));
        // The age is broken into years, months and days in the same way as the first-consult age.
        Period idadeVitA = Period.between(nascimento, ultimaData);
        dto.setNuIdadeUltSuplVitAAnos(idadeVitA.getYears());
        dto.setNuIdadeUltSuplVitAMeses(idadeVitA.getMonths());
        dto.setNuIdadeUltSuplVitADias(idadeVitA.getDays());
        dto.setNuDosesVitA6a11m(doses6a11);
        dto.setNuDosesVitA12a23m(doses12a23);
        dto.setNuDosesVitA24a59m(doses24a59);
    }

    /**
     * Maps each DTO field to its mart column one to one. Null dates and ages are passed through as
     * null values, and counts are written as their zero defaults.
     */
    private Record criarRegistro(DesenvolvimentoInfantilIndicadoresDTO dto) {
        Record record = new Record(QTbMrtDesenvInfantil.tbMrtDesenvInfantil);
        record.set(QTbMrtDesenvInfantil.tbMrtDesenvInfantil.coFatCidadaoPec, dto.getCoFatCidadaoPec());
        record.set(QTbMrtDesenvInfantil.tbMrtDesenvInfantil.nuIdadePrimeiraConsltAnos, dto.getNuIdadePrimeiraConsultaAnos());
        record.set(QTbMrtDesenvInfantil.tbMrtDesenvInfantil.nuIdadePrimeiraConsltMeses, dto.getNuIdadePrimeiraConsultaMeses());
        record.set(QTbMrtDesenvInfantil.tbMrtDesenvInfantil.nuIdadePrimeiraConsltDias, dto.getNuIdadePrimeiraConsultaDias());
        record.set(QTbMrtDesenvInfantil.tbMrtDesenvInfantil.nuConsultasAte24m, dto.getNuConsultasAte24m());
        record.set(QTbMrtDesenvInfantil.tbMrtDesenvInfantil.nuMedicoesPesoAltura24m, dto.getNuMedicoesPesoAlturaAte24m());
        record.set(QTbMrtDesenvInfantil.tbMrtDesenvInfantil.nuVisitasDom24m, dto.getNuVisitasDomAte24m());
        record.set(QTbMrtDesenvInfantil.tbMrtDesenvInfantil.dtUltimaSuplementacaoVitA, dto.getDtUltimaSuplementacaoVitA());
        record.set(QTbMrtDesenvInfantil.tbMrtDesenvInfantil.nuIdadeUltSuplVitAAnos, dto.getNuIdadeUltSuplVitAAnos());
        record.set(QTbMrtDesenvInfantil.tbMrtDesenvInfantil.nuIdadeUltSuplVitAMeses, dto.getNuIdadeUltSuplVitAMeses());
        record.set(QTbMrtDesenvInfantil.tbMrtDesenvInfantil.nuIdadeUltSuplVitADias, dto.getNuIdadeUltSuplVitADias());
        record.set(QTbMrtDesenvInfantil.tbMrtDesenvInfantil.nuDosesVitA6a11m, dto.getNuDosesVitA6a11m());
        record.set(QTbMrtDesenvInfantil.tbMrtDesenvInfantil.nuDosesVitA12a23m, dto.getNuDosesVitA12a23m());
        record.set(QTbMrtDesenvInfantil.tbMrtDesenvInfantil.nuDosesVitA24a59m, dto.getNuDosesVitA24a59m());
        record.set(QTbMrtDesenvInfantil.tbMrtDesenvInfantil.dt30DiasVida, dto.getDt30DiasVida());
        record.set(QTbMrtDesenvInfantil.tbMrtDesenvInfantil.dt6MesesVida, dto.getDt6MesesVida());
        record.set(QTbMrtDesenvInfantil.tbMrtDesenvInfantil.dtPrimeiraConsltPresencial, dto.getDtPrimeiraConsultaPresencial());
        record.set(QTbMrtDesenvInfantil.tbMrtDesenvInfantil.dtPrimeiraVisitaAcsTacs, dto.getDtPrimeiraVisitaAcsTacs());
        record.set(QTbMrtDesenvInfantil.tbMrtDesenvInfantil.dtSegundaVisitaAcsTacs, dto.getDtSegundaVisitaAcsTacs());
        record.set(QTbMrtDesenvInfantil.tbMrtDesenvInfantil.dtProximaExpiracao, dto.getDtProximaExpiracao());
        // Data de atualização do registro
        // The update timestamp is taken per record from the system clock, so rows of one page can
        // differ by milliseconds.
        record.set(QTbMrtDesenvInfantil.tbMrtDesenvInfantil.dtAtualizacao, new Timestamp(System.currentTimeMillis()));
        return record;
    }

    /**
     * Receives every collaborator by constructor, so all fields are final and set once when the
     * component is built.
     */
    public ExtractMartDesenvolvimentoInfantilService(final ReportEtlContextFactory reportEtlContextFactory,final EtlAsyncExecutor asyncExecutor,final MartCondicoesSaudeQuery martCondicoesSaudeQuery,final FatoAtendimentoUnificadoQuery fatoAtendimentoUnificadoQuery,final FatoVisitaDomiciliarQuery fatoVisitaDomiciliarQuery,final FatoMedicaoUnificadoQuery fatoMedicaoUnificadoQuery,final FatoProcedimentoUnificadoQuery fatoProcedimentoUnificadoQuery,final OdsCidadaosVinculadosQuery odsCidadaosVinculadosQuery){
        this.reportEtlContextFactory=reportEtlContextFactory;
        this.asyncExecutor=asyncExecutor;
        this.martCondicoesSaudeQuery=martCondicoesSaudeQuery;
        this.fatoAtendimentoUnificadoQuery=fatoAtendimentoUnificadoQuery;
        this.fatoVisitaDomiciliarQuery=fatoVisitaDomiciliarQuery;
        this.fatoMedicaoUnificadoQuery=fatoMedicaoUnificadoQuery;
        this.fatoProcedimentoUnificadoQuery=fatoProcedimentoUnificadoQuery;
        this.odsCidadaosVinculadosQuery=odsCidadaosVinculadosQuery;
    }

    /**
     * Mutable holder for one citizen's values between the calculation and criarRegistro. One
     * instance is created per citizen and never shared between citizens.
     */
    private static class DesenvolvimentoInfantilIndicadoresDTO {
        private Long coFatCidadaoPec;
        private Date dt30DiasVida;
        private Date dt6MesesVida;
        private Date dtPrimeiraConsultaPresencial;
        private Date dtPrimeiraVisitaAcsTacs;
        private Date dtSegundaVisitaAcsTacs;
        /**
         * Ages, first dates and the latest supplementation date default to null, which marks the
         * absence of any matching event.
         */
        private Integer nuIdadePrimeiraConsultaAnos;
        private Integer nuIdadePrimeiraConsultaMeses;
        private Integer nuIdadePrimeiraConsultaDias;
        /**
         * Counts start at zero, so citizens without events get 0 instead of null in the table.
         */
        private Integer nuConsultasAte24m = 0;
        private Integer nuMedicoesPesoAlturaAte24m = 0;
        private Integer nuVisitasDomAte24m = 0;
        private Date dtUltimaSuplementacaoVitA;
        private Integer nuIdadeUltSuplVitAAnos;
        private Integer nuIdadeUltSuplVitAMeses;
        private Integer nuIdadeUltSuplVitADias;
        private Integer nuDosesVitA6a11m = 0;
        private Integer nuDosesVitA12a23m = 0;
        private Integer nuDosesVitA24a59m = 0;
        private Date dtProximaExpiracao;

        public Long getCoFatCidadaoPec() {
            return coFatCidadaoPec;
        }

        public Date getDt30DiasVida() {
            return dt30DiasVida;
        }

        public Date getDt6MesesVida() {
            return dt6MesesVida;
        }

        public Date getDtPrimeiraConsultaPresencial() {
            return dtPrimeiraConsultaPresencial;
        }

        public Date getDtPrimeiraVisitaAcsTacs() {
            return dtPrimeiraVisitaAcsTacs;
        }

        public Date getDtSegundaVisitaAcsTacs() {
            return dtSegundaVisitaAcsTacs;
        }

        public Integer getNuIdadePrimeiraConsultaAnos() {
            return nuIdadePrimeiraConsultaAnos;
        }

        public Integer getNuIdadePrimeiraConsultaMeses() {
            return nuIdadePrimeiraConsultaMeses;
        }

        public Integer getNuIdadePrimeiraConsultaDias() {
            return nuIdadePrimeiraConsultaDias;
        }

        public Integer getNuConsultasAte24m() {
            return nuConsultasAte24m;
        }

        public Integer getNuMedicoesPesoAlturaAte24m() {
            return nuMedicoesPesoAlturaAte24m;
        }

        public Integer getNuVisitasDomAte24m() {
            return nuVisitasDomAte24m;
        }

        public Date getDtUltimaSuplementacaoVitA() {
            return dtUltimaSuplementacaoVitA;
        }

        public Integer getNuIdadeUltSuplVitAAnos() {
            return nuIdadeUltSuplVitAAnos;
        }

        public Integer getNuIdadeUltSuplVitAMeses() {
            return nuIdadeUltSuplVitAMeses;
        }

        public Integer getNuIdadeUltSuplVitADias() {
            return nuIdadeUltSuplVitADias;
        }

        public Integer getNuDosesVitA6a11m() {
            return nuDosesVitA6a11m;
        }

        public Integer getNuDosesVitA12a23m() {
            return nuDosesVitA12a23m;
        }

        public Integer getNuDosesVitA24a59m() {
            return nuDosesVitA24a59m;
        }

        public Date getDtProximaExpiracao() {
            return dtProximaExpiracao;
        }

        public void setCoFatCidadaoPec(final Long coFatCidadaoPec) {
            this.coFatCidadaoPec = coFatCidadaoPec;
        }

        public void setDt30DiasVida(final Date dt30DiasVida) {
            this.dt30DiasVida = dt30DiasVida;
        }

        public void setDt6MesesVida(final Date dt6MesesVida) {
            this.dt6MesesVida = dt6MesesVida;
        }

        public void setDtPrimeiraConsultaPresencial(final Date dtPrimeiraConsultaPresencial) {
            this.dtPrimeiraConsultaPresencial = dtPrimeiraConsultaPresencial;
        }

        public void setDtPrimeiraVisitaAcsTacs(final Date dtPrimeiraVisitaAcsTacs) {
            this.dtPrimeiraVisitaAcsTacs = dtPrimeiraVisitaAcsTacs;
        }

        public void setDtSegundaVisitaAcsTacs(final Date dtSegundaVisitaAcsTacs) {
            this.dtSegundaVisitaAcsTacs = dtSegundaVisitaAcsTacs;
        }

        public void setNuIdadePrimeiraConsultaAnos(final Integer nuIdadePrimeiraConsultaAnos) {
            this.nuIdadePrimeiraConsultaAnos = nuIdadePrimeiraConsultaAnos;
        }

        public void setNuIdadePrimeiraConsultaMeses(final Integer nuIdadePrimeiraConsultaMeses) {
            this.nuIdadePrimeiraConsultaMeses = nuIdadePrimeiraConsultaMeses;
        }

        public void setNuIdadePrimeiraConsultaDias(final Integer nuIdadePrimeiraConsultaDias) {
            this.nuIdadePrimeiraConsultaDias = nuIdadePrimeiraConsultaDias;
        }

        public void setNuConsultasAte24m(final Integer nuConsultasAte24m) {
            this.nuConsultasAte24m = nuConsultasAte24m;
        }

        public void setNuMedicoesPesoAlturaAte24m(final Integer nuMedicoesPesoAlturaAte24m) {
            this.nuMedicoesPesoAlturaAte24m = nuMedicoesPesoAlturaAte24m;
        }

        public void setNuVisitasDomAte24m(final Integer nuVisitasDomAte24m) {
            this.nuVisitasDomAte24m = nuVisitasDomAte24m;
        }

        public void setDtUltimaSuplementacaoVitA(final Date dtUltimaSuplementacaoVitA) {
            this.dtUltimaSuplementacaoVitA = dtUltimaSuplementacaoVitA;
        }

        public void setNuIdadeUltSuplVitAAnos(final Integer nuIdadeUltSuplVitAAnos) {
            this.nuIdadeUltSuplVitAAnos = nuIdadeUltSuplVitAAnos;
        }

        public void setNuIdadeUltSuplVitAMeses(final Integer nuIdadeUltSuplVitAMeses) {
            this.nuIdadeUltSuplVitAMeses = nuIdadeUltSuplVitAMeses;
        }

        public void setNuIdadeUltSuplVitADias(final Integer nuIdadeUltSuplVitADias) {
            this.nuIdadeUltSuplVitADias = nuIdadeUltSuplVitADias;
        }

        public void setNuDosesVitA6a11m(final Integer nuDosesVitA6a11m) {
            this.nuDosesVitA6a11m = nuDosesVitA6a11m;
        }

        public void setNuDosesVitA12a23m(final Integer nuDosesVitA12a23m) {
            this.nuDosesVitA12a23m = nuDosesVitA12a23m;
        }

        public void setNuDosesVitA24a59m(final Integer nuDosesVitA24a59m) {
            this.nuDosesVitA24a59m = nuDosesVitA24a59m;
        }

        public void setDtProximaExpiracao(final Date dtProximaExpiracao) {
            this.dtProximaExpiracao = dtProximaExpiracao;
        }
    }
}
