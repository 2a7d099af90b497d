/*
 * Gathers weight, height and blood-pressure measurements for a batch of citizen keys from several
 * fact tables and reduces them in memory, keyed by coFatCidadaoPec. Each public method runs one
 * query per source table, each restricted to the given keys. It passes the fetched tuples to a
 * private merge helper that reads columns by position, so every select list must keep the column
 * order that helper expects. The two comparators decide which of two measurements is more recent.
 * An empty key list returns an empty map without touching the database.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.query;

import br.gov.alnovex.report.business.impl.etl.stages.mart.AcompanhamentoCondicoesSaudeConstants;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbDimProcedimento;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatAtendimentoIndividual;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatAtendimentoOdonto;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatAtvddColetivaPart;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatProcedAtend;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatProcedAtendProced;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatVisitaDomiciliar;
import br.gov.bradebex.esus.sql.query.QueryDslSqlHelper;
import br.gov.bradebex.esus.sql.query.SQLContext;

import com.querydsl.core.Tuple;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.CaseBuilder;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberExpression;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring manages a single instance; it keeps no mutable state between calls, and each call builds
 * its own result maps.
 */
@Component
public class FatoMedicaoUnificadoQuery {

    /**
     * Used only to warn about a home-visit pressure string whose parts are not valid short
     * numbers.
     */
    private static final Logger log = LoggerFactory.getLogger(FatoMedicaoUnificadoQuery.class);

    /**
     * Source of every top-level query and of the correlated subquery built in
     * fichaTemProcedimento.
     */
    private final SQLContext sqlContext;

    /**
     * Ordem das medições, da mais antiga para a mais recente:
     * <ol>
     *   <li>prioridade: a data da medição</li>
     *   <li>desempate: a data final do atendimento</li>
     *   <li>desempate: o turno do atendimento</li>
     * </ol>
     *
     * <p>Valores nulos vêm primeiro em cada critério.</p>
     */
    static final Comparator<MedicaoOrdenavel> MEDICAO_ORDENAVEL_COMPARATOR =
        Comparator
            .comparing(MedicaoOrdenavel::data, Comparator.nullsFirst(Comparator.<LocalDate> naturalOrder()))
            .thenComparing(MedicaoOrdenavel::dtFinalAtendimento, Comparator.nullsFirst(Comparator.<Timestamp> naturalOrder()))
            .thenComparing(MedicaoOrdenavel::coDimTurno, Comparator.nullsFirst(Comparator.<Long> naturalOrder()));

    /**
     * Idem a {@link #MEDICAO_ORDENAVEL_COMPARATOR}, para medições de pressão arterial.
     */
    static final Comparator<MedicaoPressaoArterialDTO> MEDICAO_PA_COMPARATOR =
        Comparator
            .comparing(MedicaoPressaoArterialDTO::dataMedicao, Comparator.nullsFirst(Comparator.<LocalDate> naturalOrder()))
            .thenComparing(MedicaoPressaoArterialDTO::dtFinalAtendimento, Comparator.nullsFirst(Comparator.<Timestamp> naturalOrder()))
            .thenComparing(MedicaoPressaoArterialDTO::coDimTurno, Comparator.nullsFirst(Comparator.<Long> naturalOrder()));

    /**
     * Para cada cidadão, retorna o peso mais recente e a altura mais recente das tabelas
     * fato de medição, conforme {@link #MEDICAO_ORDENAVEL_COMPARATOR}.
     */
    public Map<Long, MedicaoPesoAlturaDTO> loadUltimaMedicaoPesoAlturaByFatCidadao(List<Long> coFatCidadaos) {
        // Returns before any of the five queries is built, so an empty list never reaches an IN
        // clause.
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }

        // @formatter:off
        // FAI com peso ou altura.
        List<Tuple> indResults = sqlContext.newQuery()
                .select(
                    QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.coFatCidadaoPec,
                    QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.nuPeso,
                    QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.nuAltura,
                    QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.coDimTempo,
                    QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.dtFinalAtendimento,
                    QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.coDimTurno)
                .from(QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual)
                .where(
                    QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.coFatCidadaoPec.in(coFatCidadaos)
                        .and(
                            QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.nuPeso.isNotNull()
                                .or(QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.nuAltura.isNotNull())))
                .fetch();

        // FAO com peso ou altura.
        List<Tuple> odontoResults = sqlContext.newQuery()
                .select(
                    QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.coFatCidadaoPec,
                    QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.nuPeso,
                    QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.nuAltura,
                    QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.coDimTempo,
                    QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.dtFinalAtendimento,
                    QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.coDimTurno)
                .from(QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto)
                .where(
                    QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.coFatCidadaoPec.in(coFatCidadaos)
                        .and(
                            QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.nuPeso.isNotNull()
                                .or(QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.nuAltura.isNotNull())))
                .fetch();

        // Procedimentos de atendimento com peso ou altura.
        List<Tuple> procedResults = sqlContext.newQuery()
                .select(
                    QTbFatProcedAtend.tbFatProcedAtend.coFatCidadaoPec,
                    QTbFatProcedAtend.tbFatProcedAtend.nuPeso,
                    QTbFatProcedAtend.tbFatProcedAtend.nuAltura,
                    QTbFatProcedAtend.tbFatProcedAtend.coDimTempo,
                    QTbFatProcedAtend.tbFatProcedAtend.dtFinalAtendimento,
                    QTbFatProcedAtend.tbFatProcedAtend.coDimTurno)
                .from(QTbFatProcedAtend.tbFatProcedAtend)
                .where(
                    QTbFatProcedAtend.tbFatProcedAtend.coFatCidadaoPec.in(coFatCidadaos)
                        .and(
                            QTbFatProcedAtend.tbFatProcedAtend.nuPeso.isNotNull()
                                .or(QTbFatProcedAtend.tbFatProcedAtend.nuAltura.isNotNull())))
                .fetch();

        // Visita domiciliar com peso ou altura.
        List<Tuple> visitaResults = sqlContext.newQuery()
                .select(
                    QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coFatCidadaoPec,
                    QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.nuPeso,
                    QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.nuAltura,
                    QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coDimTempo,
                    Expressions.nullExpression(Timestamp.class),
                    QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coDimTurno)
                .from(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar)
                .where(
                    QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coFatCidadaoPec.in(coFatCidadaos)
                        .and(
                            QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.nuPeso.isNotNull()
                                .or(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.nuAltura.isNotNull())))
                .fetch();

        // Participantes em atividades coletivas com peso ou altura.
        List<Tuple> coletivaResults = sqlContext.newQuery()
                .select(
                    QTbFatAtvddColetivaPart.tbFatAtvddColetivaPart.coFatCidadaoPec,
                    QTbFatAtvddColetivaPart.tbFatAtvddColetivaPart.nuParticipantePeso,
                    QTbFatAtvddColetivaPart.tbFatAtvddColetivaPart.nuParticipanteAltura,
                    QTbFatAtvddColetivaPart.tbFatAtvddColetivaPart.coDimTempo,
                    Expressions.nullExpression(Timestamp.class),
                    QTbFatAtvddColetivaPart.tbFatAtvddColetivaPart.coDimTurno)
                .from(QTbFatAtvddColetivaPart.tbFatAtvddColetivaPart)
                .where(
                    QTbFatAtvddColetivaPart.tbFatAtvddColetivaPart.coFatCidadaoPec.in(coFatCidadaos)
                        .and(
                            QTbFatAtvddColetivaPart.tbFatAtvddColetivaPart.nuParticipantePeso.isNotNull()
                                .or(QTbFatAtvddColetivaPart.tbFatAtvddColetivaPart.nuParticipanteAltura.isNotNull())))
                .fetch();
        // @formatter:on

        Map<Long, MedicaoOrdenavel> pesos = new HashMap<>();
        // Weight and height are tracked in separate maps, so a citizen's latest weight and latest
        // height may come from different records and dates; a row with only one of them non-null
        // updates only that map.
        Map<Long, MedicaoOrdenavel> alturas = new HashMap<>();

        // Merge order matters only on full ties. maisRecente keeps the newer argument when the
        // comparator returns 0, so among measurements equal on date, dtFinalAtendimento and
        // coDimTurno, the table merged later wins: collective activity over visit, over procedure,
        // over dental, over individual.
        mergeMedicao(pesos, alturas, indResults);
        mergeMedicao(pesos, alturas, odontoResults);
        mergeMedicao(pesos, alturas, procedResults);
        // Visit and collective-activity rows carry a null dtFinalAtendimento, which the comparator
        // puts first. Example: an individual measurement on date D with a timestamp and a visit on
        // D in a later turno tie on date, the null sorts first, and the individual value stays.
        mergeMedicao(pesos, alturas, visitaResults);
        mergeMedicao(pesos, alturas, coletivaResults);

        Map<Long, MedicaoPesoAlturaDTO> result = new HashMap<>();
        // The output holds every citizen that had at least one weight or one height; citizens with
        // neither are absent rather than mapped to an all-null DTO.
        Set<Long> cidadaos = new HashSet<>(pesos.keySet());
        cidadaos.addAll(alturas.keySet());
        for (Long cidadao : cidadaos) {
            MedicaoOrdenavel peso = pesos.get(cidadao);
            MedicaoOrdenavel altura = alturas.get(cidadao);
            // The missing half stays null: a citizen with only a height gets null peso and null
            // dataMedicaoPeso. Only value and date are copied; dtFinalAtendimento and coDimTurno
            // served only for ordering.
            result.put(
                cidadao,
                new MedicaoPesoAlturaDTO(
                    peso != null ? peso.valor() : null,
                    peso != null ? peso.data() : null,
                    altura != null ? altura.valor() : null,
                    altura != null ? altura.data() : null));
        }

        return result;
    }

    /**
     * Lê uma lista de tuplas (coFatCidadaoPec, peso, altura, coDimTempo, dtFinalAtendimento, coDimTurno)
     * e acumula as medições ({@link MedicaoOrdenavel}) não nulas mais recentes em cada mapa.
     */
    private void mergeMedicao(
        Map<Long, MedicaoOrdenavel> pesos,
        Map<Long, MedicaoOrdenavel> alturas,
        List<Tuple> tuples) {

        // Columns are read by index, so every query feeding this method must select citizen,
        // weight, height, coDimTempo, dtFinalAtendimento and coDimTurno in exactly that order.
        for (Tuple tuple : tuples) {
            Long coFatCidadaoPec = tuple.get(0, Long.class);
            Double peso = tuple.get(1, Double.class);
            Double altura = tuple.get(2, Double.class);
            Long coDimTempo = tuple.get(3, Long.class);
            Timestamp dtFinalAtendimento = tuple.get(4, Timestamp.class);
            Long coDimTurno = tuple.get(5, Long.class);
            // The date is derived once per row and shared by the weight and the height built from
            // that row.
            LocalDate data = QueryDslSqlHelper.dimTempoToLocalDate(coDimTempo);
            if (peso != null) {
                // Map.merge stores the first measurement for a citizen as is and, for later ones,
                // keeps whichever one maisRecente returns.
                pesos.merge(coFatCidadaoPec, new MedicaoOrdenavel(peso, data, dtFinalAtendimento, coDimTurno), FatoMedicaoUnificadoQuery::maisRecente);
            }
            if (altura != null) {
                alturas.merge(coFatCidadaoPec, new MedicaoOrdenavel(altura, data, dtFinalAtendimento, coDimTurno), FatoMedicaoUnificadoQuery::maisRecente);
            }
        }
    }

    /**
     * Retorna a medição mais recente das duas conforme a
     * ordem estabelecida em {@link #MEDICAO_ORDENAVEL_COMPARATOR}.
     */
    static MedicaoOrdenavel maisRecente(MedicaoOrdenavel atual, MedicaoOrdenavel nova) {
        // A tie (comparator result 0) returns nova, the later-merged measurement; with a strict >
        // 0 the earlier one would be kept and a different table would win full ties.
        return MEDICAO_ORDENAVEL_COMPARATOR.compare(nova, atual) >= 0 ? nova : atual;
    }

    /**
     * Encontra a última medição de pressão diastólica e sistólica dos cidadãos informados.
     * Para cada cidadão, é retornada a pressão arterial do atendimento mais recente considerando, em ordem de prioridade:
     * a data da medição (com valor não nulo), a dtFinalAtendimento do atendimento e o coDimTurno do atendimento.
     * As consultas são realizadas em FatAtendimentoIndividual, FatAtendimentoOdonto, FatProcedAtend e em FatVisitaDomiciliar.
     */
    public Map<Long, MedicaoPressaoArterialDTO> loadUltimaMedicaoPAByFatCidadao(List<Long> coFatCidadaos) {
        // Passing 0 keeps every row with coDimTempo >= 0. The full lists are built and then
        // reduced to one measurement per citizen, and a citizen whose list has no complete pair
        // gets no entry.
        Map<Long, MedicaoPressaoArterialDTO> result = new HashMap<>();
        loadMedicoesPA(coFatCidadaos, 0).forEach(
            (cidadao, medicoes) -> ultimaMedicaoComValor(medicoes)
                .ifPresent(max -> result.put(cidadao, max)));
        return result;
    }

    /**
     * Retorna a medição mais recente com valores (sistólica e diastólica) não nulos, conforme
     * {@link #MEDICAO_PA_COMPARATOR}.
     */
    protected static Optional<MedicaoPressaoArterialDTO> ultimaMedicaoComValor(List<MedicaoPressaoArterialDTO> medicoes) {
        // Procedure rows selected only for a pressure procedure code can carry null sistolica or
        // diastolica, and they are dropped here before max is taken. An empty or fully filtered
        // list yields Optional.empty.
        return medicoes.stream()
            .filter(medicao -> medicao.sistolica() != null && medicao.diastolica() != null)
            .max(MEDICAO_PA_COMPARATOR);
    }

    /**
     * Retorna as medições de pressão arterial dos cidadãos informados, realizadas a partir da
     * {@code afterCoDimTempo} (inclusive), com uma lista por cidadão encontrada.
     * As consultas são realizadas em FatAtendimentoIndividual, FatAtendimentoOdonto, FatProcedAtend e FatVisitaDomiciliar.
     */
    public Map<Long, List<MedicaoPressaoArterialDTO>> loadMedicoesPA(
        List<Long> coFatCidadaos,
        long afterCoDimTempo) {
        // Returns the immutable empty map before any query runs, so callers must not add to it.
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }

        // Shared accumulator: each table's rows are appended in turn, so a citizen's list follows
        // table order, not date order; use MEDICAO_PA_COMPARATOR when order matters.
        Map<Long, List<MedicaoPressaoArterialDTO>> result = new HashMap<>();

        // FAI com pressão sistólica e diastólica não nulas.
        // @formatter:off
        List<Tuple> medicoesFai = sqlContext.newQuery()
            .select(QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.coFatCidadaoPec,
                QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.nuPressaoSistolica,
                QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.nuPressaoDiastolica,
                QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.coDimTempo,
                QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.dtFinalAtendimento,
                QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.coDimTurno,
                QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.nuUuidFicha)
            .from(QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual)
            .where(QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.coFatCidadaoPec.in(coFatCidadaos)
                .and(QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.coDimTempo.goe(afterCoDimTempo))
                .and(QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.nuPressaoSistolica.isNotNull())
                .and(QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.nuPressaoDiastolica.isNotNull()))
            .fetch();
        // These tuples carry a seventh column, nuUuidFicha, that mergeMedicaoPA ignores.
        // medicoesFai is reused below by semAtendimentoNaFai, so this query must run before the
        // procedure rows are merged.
        mergeMedicaoPA(result, medicoesFai);

        // FAO com pressão sistólica e diastólica não nulas.
        List<Tuple> medicoesFao = sqlContext.newQuery()
            .select(QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.coFatCidadaoPec,
                QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.nuPressaoSistolica,
                QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.nuPressaoDiastolica,
                QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.coDimTempo,
                QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.dtFinalAtendimento,
                QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.coDimTurno)
            .from(QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto)
            .where(QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.coFatCidadaoPec.in(coFatCidadaos)
                .and(QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.coDimTempo.goe(afterCoDimTempo))
                .and(QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.nuPressaoSistolica.isNotNull())
                .and(QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.nuPressaoDiastolica.isNotNull()))
            .fetch();
        // Dental rows have no uuid column and take no part in the de-duplication against procedure
        // rows.
        mergeMedicaoPA(result, medicoesFao);
        // @formatter:on

        // Procedimentos de atendimento com pressão sistólica e diastólica não nulas no registro, ou com procedimento de pressão arterial na ficha.
        BooleanExpression procedAtendCondition = QTbFatProcedAtend.tbFatProcedAtend.nuPressaoSistolica.isNotNull()
            .and(QTbFatProcedAtend.tbFatProcedAtend.nuPressaoDiastolica.isNotNull())
            .or(fichaTemProcedimento(AcompanhamentoCondicoesSaudeConstants.PROCEDIMENTOS_PRESSAO_ARTERIAL, afterCoDimTempo));

        // @formatter:off
        List<Tuple> medicoesProcedAtend =
            sqlContext.newQuery()
            .select(QTbFatProcedAtend.tbFatProcedAtend.coFatCidadaoPec,
                QTbFatProcedAtend.tbFatProcedAtend.nuPressaoSistolica,
                QTbFatProcedAtend.tbFatProcedAtend.nuPressaoDiastolica,
                QTbFatProcedAtend.tbFatProcedAtend.coDimTempo,
                QTbFatProcedAtend.tbFatProcedAtend.dtFinalAtendimento,
                QTbFatProcedAtend.tbFatProcedAtend.coDimTurno,
                QTbFatProcedAtend.tbFatProcedAtend.nuUuidFicha)
            .from(QTbFatProcedAtend.tbFatProcedAtend)
            .where(QTbFatProcedAtend.tbFatProcedAtend.coFatCidadaoPec.in(coFatCidadaos)
                .and(QTbFatProcedAtend.tbFatProcedAtend.coDimTempo.goe(afterCoDimTempo))
                .and(procedAtendCondition))
            .fetch();

        // Procedure rows whose ficha (citizen plus nuUuidFicha) already appears among the
        // individual-care pressure rows are dropped, so the same ficha is not counted twice. Rows
        // kept only for a procedure code may add entries with null sistolica and diastolica.
        mergeMedicaoPA(result, semAtendimentoNaFai(medicoesFai, medicoesProcedAtend));

        // Visitas domiciliares com pressão arterial não nula (formato string).
        sqlContext.newQuery()
            .select(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coFatCidadaoPec,
                QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.nuMedicaoPressaoArterial,
                QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coDimTempo,
                QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coDimTurno)
            .from(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar)
            .where(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coFatCidadaoPec.in(coFatCidadaos)
                .and(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coDimTempo.goe(afterCoDimTempo))
                .and(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.nuMedicaoPressaoArterial.isNotNull()))
            .fetch()
            .forEach(t -> parseMergePressaoArterialVisita(
                result,
                t.get(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coFatCidadaoPec),
                t.get(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.nuMedicaoPressaoArterial),
                t.get(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coDimTempo),
                t.get(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coDimTurno)));
        // @formatter:on

        return result;
    }

    /**
     * Lê uma lista tuplas (coFatCidadaoPec, sistólica, diastólica, coDimTempo, dtFinalAtendimento, coDimTurno)
     * e acumula em mapa de listas coFatCidadaoPec -> MedicaoPressaoArterialDTO.
     */
    private void mergeMedicaoPA(Map<Long, List<MedicaoPressaoArterialDTO>> result, List<Tuple> tuples) {
        // Reads columns 0 to 5 by position; the extra nuUuidFicha column of individual and
        // procedure tuples is ignored.
        for (Tuple tuple : tuples) {
            Long coFatCidadaoPec = tuple.get(0, Long.class);
            Short sistolica = tuple.get(1, Short.class);
            Short diastolica = tuple.get(2, Short.class);
            Long coDimTempo = tuple.get(3, Long.class);
            Timestamp dtFinalAtendimento = tuple.get(4, Timestamp.class);
            Long coDimTurno = tuple.get(5, Long.class);
            // Rows without a citizen key or a coDimTempo are skipped, since neither a map key nor
            // a measurement date can be formed. Null pressure values are not skipped here.
            if (coFatCidadaoPec == null || coDimTempo == null) {
                continue;
            }
            result.computeIfAbsent(coFatCidadaoPec, k -> new ArrayList<>())
                .add(new MedicaoPressaoArterialDTO(sistolica, diastolica, QueryDslSqlHelper.dimTempoToLocalDate(coDimTempo), dtFinalAtendimento, coDimTurno));
        }
    }

    /**
     * Analisa o campo {@code nuMedicaoPressaoArterial} (formato: "{@code sistolica/diastolica}") da
     * FatVisitaDomiciliar, e acumula no mapa coFatCidadaoPec -> MedicaoPressaoArterialDTO.
     */
    protected void parseMergePressaoArterialVisita(
        Map<Long, List<MedicaoPressaoArterialDTO>> result,
        Long coFatCidadaoPec,
        String pressaoArterial,
        Long coDimTempo,
        Long coDimTurno) {
        // Same guard as mergeMedicaoPA. The query already excludes a null pressaoArterial, which
        // split below depends on.
        if (coFatCidadaoPec == null || coDimTempo == null) {
            return;
        }
        // split drops trailing empty strings, so "120/" yields one part and is rejected by the
        // next check.
        String[] partes = pressaoArterial.split("/");
        // Exactly two parts are required: "120/80" passes, while "120" or "120/80/1" returns
        // silently without a log entry.
        if (partes.length != 2) {
            return;
        }
        try {
            // trim accepts spaces around the slash, so "120 / 80" gives 120 and 80. A non-numeric
            // part or a value outside the short range throws NumberFormatException.
            Short sistolica = Short.parseShort(partes[0].trim());
            Short diastolica = Short.parseShort(partes[1].trim());
            // Visit measurements get a null dtFinalAtendimento, so they sort before same-date
            // measurements that have one.
            result.computeIfAbsent(coFatCidadaoPec, k -> new ArrayList<>())
                .add(new MedicaoPressaoArterialDTO(sistolica, diastolica, QueryDslSqlHelper.dimTempoToLocalDate(coDimTempo), null, coDimTurno));
        } catch (NumberFormatException e) {
            // Only this row is skipped; the remaining visit rows are still processed.
            log.warn("Valor de pressao arterial invalido para cidadao {}: '{}'. Ignorando registro.", coFatCidadaoPec, pressaoArterial);
        }
    }

    /**
     * Retorna, para cada cidadão, as datas a partir de {@code afterCoDimTempo} (inclusive) em que houve
     * medição de peso e as datas em que houve medição de altura, nas tabelas fato de medição
     * ({@code FatAtendimentoIndividual}, {@code FatAtendimentoOdonto}, {@code FatProcedAtend},
     * {@code FatVisitaDomiciliar} e {@code FatAtvddColetivaPart}).
     */
    public Map<Long, DiasPesoAltura> loadDiasPesoAltura(List<Long> coFatCidadaos, long afterCoDimTempo) {
        // Returns before any query is built, so an empty list never reaches an IN clause.
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }
        // Every query below requires at least one of its two measurement columns to be non-null,
        // so every citizen entry created here receives at least one date.
        Map<Long, DiasPesoAltura> result = new HashMap<>();

        // Atendimentos individuais com Peso ou Altura não nulos.
        // @formatter:off
        mergeDiasPesoAltura(result, sqlContext.newQuery()
            .select(QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.coFatCidadaoPec,
                QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.coDimTempo,
                QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.nuPeso,
                QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.nuAltura)
            .from(QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual)
            .where(QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.coFatCidadaoPec.in(coFatCidadaos)
                .and(QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.coDimTempo.goe(afterCoDimTempo))
                .and(QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.nuPeso.isNotNull()
                    .or(QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.nuAltura.isNotNull())))
            .fetch());

        // Atendimentos de saúde bucal com Peso ou Altura não nulos.
        mergeDiasPesoAltura(result, sqlContext.newQuery()
            .select(QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.coFatCidadaoPec,
                QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.coDimTempo,
                QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.nuPeso,
                QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.nuAltura)
            .from(QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto)
            .where(QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.coFatCidadaoPec.in(coFatCidadaos)
                .and(QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.coDimTempo.goe(afterCoDimTempo))
                .and(QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.nuPeso.isNotNull()
                    .or(QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto.nuAltura.isNotNull())))
            .fetch());

        // Procedimentos de atendimento com Peso ou Altura não nulos no próprio atendimento,
        // ou com procedimento de peso, altura ou antropometria na ficha.
        BooleanExpression antropometria = fichaTemProcedimento(AcompanhamentoCondicoesSaudeConstants.PROCEDIMENTOS_ANTROPOMETRIA, afterCoDimTempo);
        // A procedure row counts as a weight day if it stores a weight or its ficha has a weight
        // or anthropometry procedure code. The anthropometry expression is shared with height, so
        // one such code marks the date for both.
        BooleanExpression procedComPeso = QTbFatProcedAtend.tbFatProcedAtend.nuPeso.isNotNull()
            .or(fichaTemProcedimento(AcompanhamentoCondicoesSaudeConstants.PROCEDIMENTOS_PESO, afterCoDimTempo))
            .or(antropometria);
        // Height counterpart of procedComPeso: a row whose only evidence is a height procedure
        // code counts as a height day and not as a weight day.
        BooleanExpression procedComAltura = QTbFatProcedAtend.tbFatProcedAtend.nuAltura.isNotNull()
            .or(fichaTemProcedimento(AcompanhamentoCondicoesSaudeConstants.PROCEDIMENTOS_ALTURA, afterCoDimTempo))
            .or(antropometria);
        // The two CASE columns stand in for the weight and height values, so mergeDiasPesoAltura
        // can apply the same non-null test. The WHERE repeats both conditions so that only rows
        // counting for at least one measure are fetched.
        mergeDiasPesoAltura(result, sqlContext.newQuery()
            .select(QTbFatProcedAtend.tbFatProcedAtend.coFatCidadaoPec,
                QTbFatProcedAtend.tbFatProcedAtend.coDimTempo,
                umQuando(procedComPeso),
                umQuando(procedComAltura))
            .from(QTbFatProcedAtend.tbFatProcedAtend)
            .where(QTbFatProcedAtend.tbFatProcedAtend.coFatCidadaoPec.in(coFatCidadaos)
                .and(QTbFatProcedAtend.tbFatProcedAtend.coDimTempo.goe(afterCoDimTempo))
                .and(procedComPeso.or(procedComAltura)))
            .fetch());

        // Visitas Domiciliares com Peso ou Altura não nulos.
        mergeDiasPesoAltura(result, sqlContext.newQuery()
            .select(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coFatCidadaoPec,
                QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coDimTempo,
                QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.nuPeso,
                QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.nuAltura)
            .from(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar)
            .where(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coFatCidadaoPec.in(coFatCidadaos)
                .and(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coDimTempo.goe(afterCoDimTempo))
                .and(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.nuPeso.isNotNull()
                    .or(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.nuAltura.isNotNull())))
            .fetch());

        // Participantes de atividades Coletivas com Peso ou Altura não nulos.
        mergeDiasPesoAltura(result, sqlContext.newQuery()
            .select(QTbFatAtvddColetivaPart.tbFatAtvddColetivaPart.coFatCidadaoPec,
                QTbFatAtvddColetivaPart.tbFatAtvddColetivaPart.coDimTempo,
                QTbFatAtvddColetivaPart.tbFatAtvddColetivaPart.nuParticipantePeso,
                QTbFatAtvddColetivaPart.tbFatAtvddColetivaPart.nuParticipanteAltura)
            .from(QTbFatAtvddColetivaPart.tbFatAtvddColetivaPart)
            .where(QTbFatAtvddColetivaPart.tbFatAtvddColetivaPart.coFatCidadaoPec.in(coFatCidadaos)
                .and(QTbFatAtvddColetivaPart.tbFatAtvddColetivaPart.coDimTempo.goe(afterCoDimTempo))
                .and(QTbFatAtvddColetivaPart.tbFatAtvddColetivaPart.nuParticipantePeso.isNotNull()
                    .or(QTbFatAtvddColetivaPart.tbFatAtvddColetivaPart.nuParticipanteAltura.isNotNull())))
            .fetch());
        // @formatter:on
        return result;
    }

    /** Expressão que vale 1 quando a medida foi registrada e nulo caso contrário. */
    private static NumberExpression<Integer> umQuando(BooleanExpression registrouMedida) {
        // Yields 1 or SQL NULL so the column fits mergeDiasPesoAltura's non-null test. Example: a
        // row with no stored weight whose ficha has a weight code gets 1 in the weight column, and
        // its date is added to peso.
        return new CaseBuilder()
            .when(registrouMedida)
            .then(1)
            .otherwise(Expressions.nullExpression(Integer.class));
    }

    /**
     * Lê uma lista de tuplas (coFatCidadaoPec, coDimTempo, peso, altura) e acumula em {@code result}
     * os dias de peso ou altura, conforme os valores de medição sejam não nulos.
     */
    private static void mergeDiasPesoAltura(Map<Long, DiasPesoAltura> result, List<Tuple> tuples) {
        for (Tuple tuple : tuples) {
            // The first row for a citizen creates both sets, so a citizen with only heights still
            // has a non-null, empty peso set.
            DiasPesoAltura dias = result.computeIfAbsent(
                tuple.get(0, Long.class), k -> new DiasPesoAltura(new HashSet<>(), new HashSet<>()));
            // Column 1 is coDimTempo in every query feeding this method; the order must stay
            // citizen, coDimTempo, weight, height.
            LocalDate data = QueryDslSqlHelper.dimTempoToLocalDate(tuple.get(1, Long.class));
            // Read as Object because only nullness matters, whether the column is a stored
            // measurement or the Integer from umQuando. The sets absorb duplicates, so two weights
            // on the same day add one date.
            if (tuple.get(2, Object.class) != null) {
                dias.peso().add(data);
            }
            if (tuple.get(3, Object.class) != null) {
                dias.altura().add(data);
            }
        }
    }

    /**
     * Filtra os registros de {@code QTbFatProcedAtend} cuja ficha (cidadão e uuid) não consta entre as
     * medições de {@code QTbFatAtendimentoIndividual}.
     */
    private static List<Tuple> semAtendimentoNaFai(List<Tuple> medicoesFai, List<Tuple> medicoesProcedAtend) {
        // Only individual-care rows with a non-null uuid enter the set, so a procedure row with a
        // null nuUuidFicha never matches and is always kept. Record equality makes contains
        // compare both citizen and uuid.
        Set<FichaDoCidadao> fichasFai = medicoesFai.stream()
            .filter(t -> t.get(QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.nuUuidFicha) != null)
            .map(t -> new FichaDoCidadao(
                t.get(QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.coFatCidadaoPec),
                t.get(QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual.nuUuidFicha)))
            .collect(Collectors.toSet());
        // Example: an individual row (7, "a") and procedure rows (7, "a") and (7, "b") leave only
        // (7, "b"). Stream.toList returns an unmodifiable list.
        return medicoesProcedAtend.stream()
            .filter(t -> !fichasFai.contains(new FichaDoCidadao(
                t.get(QTbFatProcedAtend.tbFatProcedAtend.coFatCidadaoPec),
                t.get(QTbFatProcedAtend.tbFatProcedAtend.nuUuidFicha))))
            .toList();
    }

    /**
     * Constrói uma subquery booleana que indica a existência, na {@code QTbFatProcedAtendProced}, de
     * registros correspondentes ao registro da {@code QTbFatProcedAtend} no FROM, a partir de
     * {@code afterCoDimTempo} (inclusive), com algum procedimento cujo código consta em
     * {@code codigosProcedimentos}.
     *
     * @param codigosProcedimentos códigos de procedimentos que indicam a medição
     * @param afterCoDimTempo data mínima dos procedimentos
     * @return {@link BooleanExpression} que indica a existência de pelo menos um registro de
     * {@link QTbFatProcedAtendProced} correspondente a um registro de {@link QTbFatProcedAtend},
     * e que o {@link QTbDimProcedimento#coProced} está na lista {@code codigosProcedimentos}.
     */
    private BooleanExpression fichaTemProcedimento(Collection<String> codigosProcedimentos, long afterCoDimTempo) {
        // Correlated subquery that refers to the outer tbFatProcedAtend through coFatProcedimento
        // and nuAtendimento. It only has meaning inside a query whose FROM is tbFatProcedAtend.
        // The coDimTempo bound applies to the linked procedure rows, separately from the outer
        // row's own date filter.
        return sqlContext.subQuery()
                .from(QTbFatProcedAtendProced.tbFatProcedAtendProced)
                .join(QTbDimProcedimento.tbDimProcedimento)
                .on(QTbFatProcedAtendProced.tbFatProcedAtendProced.coDimProcedimento.eq(QTbDimProcedimento.tbDimProcedimento.coSeqDimProcedimento))
                .where(QTbFatProcedAtendProced.tbFatProcedAtendProced.coFatProcedimento.eq(QTbFatProcedAtend.tbFatProcedAtend.coFatProcedimento)
                    .and(QTbFatProcedAtendProced.tbFatProcedAtendProced.nuAtendimento.eq(QTbFatProcedAtend.tbFatProcedAtend.nuAtendimento))
                    .and(QTbFatProcedAtendProced.tbFatProcedAtendProced.coDimTempo.goe(afterCoDimTempo))
                    .and(QTbDimProcedimento.tbDimProcedimento.coProced.in(codigosProcedimentos)))
                .exists();
    }

    /**
     * The only constructor, so Spring uses it to inject the SQLContext.
     */
    public FatoMedicaoUnificadoQuery(final SQLContext sqlContext) {
        this.sqlContext = sqlContext;
    }

    /** Datas com registro de peso e de altura de um cidadão. */
    public record DiasPesoAltura(Set<LocalDate> peso, Set<LocalDate> altura) {
        /**
         * Dates that have both a weight and a height, taken from the weight set. The order follows
         * HashSet iteration and is not sorted, and the list is unmodifiable.
         */
        public List<LocalDate> pesoEAltura() {
            return peso.stream().filter(altura::contains).toList();
        }
    }

    /**
     * Either pair may be null when the citizen had only the other measurement; each date belongs
     * to the value beside it.
     */
    public record MedicaoPesoAlturaDTO(Double peso, LocalDate dataMedicaoPeso, Double altura, LocalDate dataMedicaoAltura) {
    }

    /**
     * One weight or height plus the three ordering keys used by MEDICAO_ORDENAVEL_COMPARATOR;
     * mergeMedicao builds it only from a non-null valor.
     */
    record MedicaoOrdenavel(Double valor, LocalDate data, Timestamp dtFinalAtendimento, Long coDimTurno) {
    }

    /**
     * Value equality on both fields lets it act as the set key in semAtendimentoNaFai.
     */
    private record FichaDoCidadao(Long coFatCidadaoPec, String nuUuidFicha) {
    }

    /**
     * sistolica and diastolica may be null for procedure rows kept only for their procedure code;
     * dtFinalAtendimento is always null for home-visit rows.
     */
    public record MedicaoPressaoArterialDTO(Short sistolica, Short diastolica, LocalDate dataMedicao, Timestamp dtFinalAtendimento, Long coDimTurno) {
    }

}
