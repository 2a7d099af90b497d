/*
 * Reads household visit facts for a batch of citizen keys and returns them grouped per citizen,
 * either as a list of dates or as a consolidated summary. One private loader builds every filtered
 * query. It joins visits to the occupation dimension, keeps rows for the given occupation codes at
 * or after a time key, can require at least one follow-up flag to equal 1, and sorts each
 * citizen's visits newest first. The public per-condition methods differ only in the flags and
 * lower bound they pass, and the consolidated ones feed the newest-first lists into mergeVisita,
 * which depends on that order.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.query;

import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbDimCbo;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatVisitaDomiciliar;
import br.gov.bradebex.esus.sql.query.QueryDslSqlHelper;
import br.gov.bradebex.esus.sql.query.SQLContext;

import com.querydsl.core.Tuple;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.sql.SQLQuery;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class FatoVisitaDomiciliarQuery {

    /**
     * Minimum gap in days between the latest visit and the visit kept as second-latest in the
     * summary.
     */
    private static final int INTERVALO_MINIMO_VISITAS_DIAS = 30;

    private final SQLContext sqlContext;

    public record VisitaDto(LocalDate dataVisita) {
    }

    /**
     * Per-citizen summary holding the latest visit, the first earlier visit at least the minimum
     * interval before it (null if none), the oldest visit seen, and the visit count.
     */
    public record VisitaConsolidadaDto(
            LocalDate ultimaVisitaTempo,
            LocalDate penultimaVisitaTempo,
            LocalDate maisAntigaVisitaTempo,
            int quantidade) {
    }

    /**
     * Returns the matching visits per citizen key, newest first, and leaves out citizens with no
     * match; an empty key list returns an immutable empty map without querying.
     */
    @SafeVarargs
    private Map<Long, List<VisitaDto>> loadVisitasDomiciliaresByCondicao(List<Long> coFatCidadaos,
                                                                         long afterCoDimTempo,
                                                                         Set<String> cbos,
                                                                         NumberPath<Integer>... motivosAcompanhamento) {

        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }

        // Sorting by citizen and then by time key descending makes each per-citizen list arrive
        // newest first, which the consolidation relies on.
        final SQLQuery<Tuple> query = sqlContext.newQuery()
                .select(
                        QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coFatCidadaoPec,
                        QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coDimTempo)
                .from(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar)
                .join(QTbDimCbo.tbDimCbo)
                .on(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coDimCbo.eq(QTbDimCbo.tbDimCbo.coSeqDimCbo))
                .where(
                        QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coFatCidadaoPec.in(coFatCidadaos),
                        QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coDimTempo.goe(afterCoDimTempo),
                        QTbDimCbo.tbDimCbo.nuCbo.in(cbos))
                .orderBy(
                        QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coFatCidadaoPec.asc(),
                        QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coDimTempo.desc());

        // A second where call is ANDed with the first filters, and the flags inside it are ORed,
        // so with two flags a visit passes if either equals 1; with no flags, follow-up reason is
        // not checked.
        if (motivosAcompanhamento.length > 0) {
            query.where(Expressions.anyOf(Arrays.stream(motivosAcompanhamento)
                    .map(ma -> ma.eq(1))
                    .toArray(BooleanExpression[]::new)));
        }

        final Map<Long, List<VisitaDto>> result = new HashMap<>();

        query.fetch()
                .forEach(tuple -> {
                    final Long cidadao = tuple.get(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coFatCidadaoPec);
                    final Long tempo = tuple.get(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coDimTempo);
                    // Rows missing a citizen or time key are dropped instead of being stored under
                    // a null key or turned into a date.
                    if (cidadao != null && tempo != null) {
                        result.computeIfAbsent(cidadao, k -> new ArrayList<>())
                                .add(new VisitaDto(QueryDslSqlHelper.dimTempoToLocalDate(tempo)));
                    }
                });

        return result;
    }

    @SafeVarargs
    private Map<Long, VisitaConsolidadaDto> loadVisitasDomiciliaresConsolidadasByCondicao(
            List<Long> coFatCidadaos,
            long afterCoDimTempo,
            Set<String> cbos,
            NumberPath<Integer>... motivoAcompanhamento) {

        final Map<Long, List<VisitaDto>> visitas = loadVisitasDomiciliaresByCondicao(coFatCidadaos, afterCoDimTempo,
                cbos, motivoAcompanhamento);

        final Map<Long, VisitaConsolidadaDto> result = new HashMap<>();

        // The lists are already newest first, so the first merge for a citizen seeds the latest
        // visit and each later merge moves the oldest visit further back.
        visitas.forEach((cidadao, lista) -> {
            for (VisitaDto dto : lista) {
                mergeVisita(result, cidadao, dto.dataVisita());
            }
        });

        return result;
    }

    public Map<Long, VisitaConsolidadaDto> loadVisitasDomiciliaresDiabetesByFatCidadao(List<Long> coFatCidadaos,
            long afterCoDimTempo, Set<String> cbos) {
        return loadVisitasDomiciliaresConsolidadasByCondicao(coFatCidadaos, afterCoDimTempo,
                cbos, QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.stAcompPessoaDiabetes);
    }

    public Map<Long, VisitaConsolidadaDto> loadVisitasDomiciliaresHipertensaoByFatCidadao(List<Long> coFatCidadaos,
            long afterCoDimTempo, Set<String> cbos) {
        return loadVisitasDomiciliaresConsolidadasByCondicao(coFatCidadaos, afterCoDimTempo,
                cbos, QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.stAcompPessoaHipertensao);
    }

    /**
     * No flags are passed, so every visit by the given occupations from the time key onward
     * counts, whatever the follow-up reason.
     */
    public Map<Long, VisitaConsolidadaDto> loadVisitasDomiciliaresIdosoByFatCidadao(List<Long> coFatCidadaos,
            long afterCoDimTempo, Set<String> cbos) {
        return loadVisitasDomiciliaresConsolidadasByCondicao(coFatCidadaos, afterCoDimTempo,
                cbos);
    }

    /**
     * A lower bound of 0 on the time key admits every visit whose key is not negative, so the full
     * history is returned without consolidation.
     */
    public Map<Long, List<VisitaDto>> loadAllVisitasDomiciliaresGestanteByFatCidadao(List<Long> coFatCidadaos,
            Set<String> cbos) {
        return loadVisitasDomiciliaresByCondicao(coFatCidadaos, 0L,
                cbos, QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.stAcompGestante);
    }

    public Map<Long, List<VisitaDto>> loadAllVisitasDomiciliaresPuerperaByFatCidadao(List<Long> coFatCidadaos,
            Set<String> cbos) {
        return loadVisitasDomiciliaresByCondicao(coFatCidadaos, 0L,
                cbos, QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.stAcompPuerpera);
    }

    /**
     * Must receive each citizen's dates from newest to oldest. The first call stores the date as
     * both latest and oldest with count 1, and each later call keeps the latest, sets the oldest
     * to the current date and adds one.
     */
    protected void mergeVisita(Map<Long, VisitaConsolidadaDto> result, Long coFatCidadaoPec, LocalDate data) {

        result.merge(coFatCidadaoPec, new VisitaConsolidadaDto(data, null, data, 1),
                (existing, visita) -> {
                    // Compara com a última visita sabendo que vem da mais recente para a mais antiga
                    // Só substitui a penúltima se tiver o mínimo de dias de diferença
                    final LocalDate penultima;
                    // Only an empty second-latest slot is filled, and only by a date at least 30
                    // days before the latest: with the latest on day 100, a visit on day 75 is
                    // skipped, one on day 70 fills the slot, and a later day 40 changes only the
                    // oldest date.
                    if (existing.penultimaVisitaTempo() == null &&
                            !data.isAfter(existing.ultimaVisitaTempo().minusDays(INTERVALO_MINIMO_VISITAS_DIAS))) {
                        penultima = data;
                    } else {
                        penultima = existing.penultimaVisitaTempo();
                    }

                    return new VisitaConsolidadaDto(
                            existing.ultimaVisitaTempo(),
                            penultima,
                            data,
                            existing.quantidade() + 1);
                });
    }

    /**
     * A visit qualifies if either child follow-up flag is set, across the full history.
     */
    public Map<Long, List<VisitaDto>> loadVisitasDomiciliaresDesenvolvimentoInfantilByFatCidadao(
            List<Long> coFatCidadaos,
            Set<String> cbos) {
        return loadVisitasDomiciliaresByCondicao(
                coFatCidadaos,
                0L,
                cbos,
                QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.stAcompCrianca,
                QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.stAcompRecemNascido);
    }

    /**
     * Returns the latest visit date per citizen with no occupation or reason filter, and an empty
     * input returns an empty map without querying. Grouping by citizen yields one row per key, so
     * the keep-first merge function never changes the outcome. Rows with a null maximum are
     * removed because Collectors.toMap rejects null values.
     */
    public Map<Long, Date> loadDataUltimaVisita(List<Long> coFatCidadaos) {

        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }

        return sqlContext.newQuery()
                .select(
                        QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coFatCidadaoPec,
                        QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coDimTempo.max())
                .from(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar)
                .where(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coFatCidadaoPec.in(coFatCidadaos))
                .groupBy(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coFatCidadaoPec)
                .fetch()
                .stream()
                .filter(t -> t.get(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coDimTempo.max()) != null)
                .collect(Collectors.toMap(
                        t -> t.get(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coFatCidadaoPec),
                        t -> QueryDslSqlHelper.dimTempoToSqlDate(
                                t.get(QTbFatVisitaDomiciliar.tbFatVisitaDomiciliar.coDimTempo.max())),
                        (o1, o2) -> o1));
    }

    /**
     * The injected context builds every query in this class.
     */
    public FatoVisitaDomiciliarQuery(final SQLContext sqlContext) {
        this.sqlContext = sqlContext;
    }
}
