/*
 * Loads per-citizen facts for a batch of citizen fact ids from the individual-care, procedure and
 * dental-care fact tables. Each public method returns an empty map at once for an empty batch.
 * Otherwise it runs one or two queries through the shared SQLContext and skips rows whose citizen
 * id or time key is null. It converts time-dimension keys to dates with the static helpers.
 * Occupation filters join the CBO dimension and match its nuCbo against the given set. No method
 * keeps state between calls; each builds and returns its own map, so callers may use them in any
 * order.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.query;

import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbDimCbo.tbDimCbo;
import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbDimTipoParticipacaoAtend.tbDimTipoParticipacaoAtend;
import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatAtendimentoIndividual.tbFatAtendimentoIndividual;
import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatAtendimentoOdonto.tbFatAtendimentoOdonto;
import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatProcedAtend.tbFatProcedAtend;
import static br.gov.bradebex.esus.sql.query.QueryDslSqlHelper.dimTempoToLocalDate;
import static br.gov.bradebex.esus.sql.query.QueryDslSqlHelper.dimTempoToSqlDate;

import br.gov.bradebex.esus.sql.ReportQueryDslSqlHelper;
import br.gov.bradebex.esus.sql.query.SQLContext;
import br.ufsc.bridge.pec.backend.integration.enums.TipoParticipacaoAtendimentoEnum;

import com.querydsl.core.Tuple;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.sql.SQLQuery;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class FatoAtendimentoUnificadoQuery {

    /**
     * Participation identifiers treated as in-person: the literal "-" and the PRESENCIAL enum code
     * rendered as a string, since nuIdentificador is read as a String.
     */
    private static final Set<String> PARTICIPACAO_PRESENCIAL = Set.of(
            "-", String.valueOf(TipoParticipacaoAtendimentoEnum.PRESENCIAL.getCodigo())
    );

    /**
     * Every method asks this context for a fresh query, so no query object is shared between
     * calls.
     */
    private final SQLContext sqlContext;

    public FatoAtendimentoUnificadoQuery(final SQLContext sqlContext) {
        this.sqlContext = sqlContext;
    }

    /**
     * Gives each citizen the latest individual-care date among rows whose first CBO is in cbos.
     * Grouping by citizen yields at most one row per key, so toMap never meets a duplicate.
     * Citizens with no matching row are simply absent from the map.
     */
    public Map<Long, Date> loadUltimaConsultaFAIByFatCidadao(List<Long> coFatCidadaos, Set<String> cbos) {
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }

        // The same max expression instance is used in the select and to read the value back from
        // each Tuple, so it is held in a variable.
        final var maxCoDimTempoFAI = tbFatAtendimentoIndividual.coDimTempo.max();
        return sqlContext.newQuery()
                .select(tbFatAtendimentoIndividual.coFatCidadaoPec, maxCoDimTempoFAI)
                .from(tbFatAtendimentoIndividual)
                .join(tbDimCbo).on(tbFatAtendimentoIndividual.coDimCbo1.eq(tbDimCbo.coSeqDimCbo))
                .where(tbFatAtendimentoIndividual.coFatCidadaoPec.in(coFatCidadaos).and(tbDimCbo.nuCbo.in(cbos)))
                .groupBy(tbFatAtendimentoIndividual.coFatCidadaoPec)
                .fetch()
                .stream()
                .filter(t -> t.get(tbFatAtendimentoIndividual.coFatCidadaoPec) != null && t.get(maxCoDimTempoFAI) != null)
                .collect(Collectors.toMap(
                        t -> t.get(tbFatAtendimentoIndividual.coFatCidadaoPec),
                        t -> dimTempoToSqlDate(t.get(maxCoDimTempoFAI))
                ));
    }

    /**
     * Starts from the latest individual-care date, then raises it with the latest procedure row
     * whose stEscutaInicial is 1 under the same CBO filter. A citizen found in only one source
     * still gets an entry.
     */
    public Map<Long, Date> loadUltimoAtendimentoIndividualByFatCidadao(List<Long> coFatCidadaos, Set<String> cbos) {
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }

        // Copied into a HashMap so that merge below can add and replace entries whatever kind of
        // map the first load returns.
        final Map<Long, Date> result = new HashMap<>(loadUltimaConsultaFAIByFatCidadao(coFatCidadaos, cbos));

        final var maxCoDimTempoEscutaInicial = tbFatProcedAtend.coDimTempo.max();
        sqlContext.newQuery()
                .select(tbFatProcedAtend.coFatCidadaoPec, maxCoDimTempoEscutaInicial)
                .from(tbFatProcedAtend)
                .join(tbDimCbo).on(tbFatProcedAtend.coDimCbo.eq(tbDimCbo.coSeqDimCbo))
                .where(tbFatProcedAtend.coFatCidadaoPec.in(coFatCidadaos)
                        .and(tbDimCbo.nuCbo.in(cbos))
                        .and(tbFatProcedAtend.stEscutaInicial.eq(1)))
                .groupBy(tbFatProcedAtend.coFatCidadaoPec)
                .fetch()
                .forEach(t -> {
                    final Long cidadao = t.get(tbFatProcedAtend.coFatCidadaoPec);
                    final Long tempo = t.get(maxCoDimTempoEscutaInicial);
                    if (cidadao != null && tempo != null) {
                        final Date dataEscutaInicial = dimTempoToSqlDate(tempo);
                        // Keeps the later of the two dates. If the individual-care date is before
                        // the procedure date, the procedure date wins. On equal dates the existing
                        // value stays.
                        result.merge(cidadao, dataEscutaInicial, (existing, novo) -> existing.before(novo) ? novo : existing);
                    }
                });

        return result;
    }

    /**
     * For each citizen, picks the individual-care row with the latest dtFinalAtendimento and
     * returns that row's coDimTempoDum as a LocalDate. All rows are fetched unaggregated, because
     * the winner is chosen by one column and the result is read from another.
     */
    public Map<Long, LocalDate> loadUltimaDumFAIByFatCidadao(List<Long> coFatCidadaos) {
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }

        final Map<Long, UltimaDumDto> ultimaDumByCidadao = new HashMap<>();
        sqlContext.newQuery()
                .select(tbFatAtendimentoIndividual.coFatCidadaoPec, tbFatAtendimentoIndividual.dtFinalAtendimento, tbFatAtendimentoIndividual.coDimTempoDum)
                .from(tbFatAtendimentoIndividual)
                .where(tbFatAtendimentoIndividual.coFatCidadaoPec.in(coFatCidadaos))
                .fetch()
                .forEach(t -> {
                    final Long cidadao = t.get(tbFatAtendimentoIndividual.coFatCidadaoPec);
                    final Timestamp dtFinalAtendimento = t.get(tbFatAtendimentoIndividual.dtFinalAtendimento);
                    final Long tempoDum = t.get(tbFatAtendimentoIndividual.coDimTempoDum);

                    // Rows with no DUM key, or whose key equals MAX_DATE_LONG, are skipped, so
                    // they never become a citizen's winner.
                    if (cidadao != null && tempoDum != null && !tempoDum.equals(ReportQueryDslSqlHelper.MAX_DATE_LONG)) {
                        // A new row replaces the stored one only when the comparator ranks it
                        // strictly higher. On equal timestamps the row met first is kept. A stored
                        // row with a null timestamp loses to any row that has one, because nulls
                        // sort first.
                        ultimaDumByCidadao.merge(cidadao, new UltimaDumDto(dtFinalAtendimento, tempoDum),
                                (existing, novo) -> ULTIMA_DUM_DTO_COMPARATOR.compare(novo, existing) > 0 ? novo : existing);
                    }
                });

        // Converts only each citizen's winning DUM key, after all rows have been compared.
        final Map<Long, LocalDate> result = new HashMap<>();
        ultimaDumByCidadao.forEach((cidadao, dto) ->
                result.put(cidadao, dimTempoToLocalDate(dto.coDimTempoDum))
        );

        return result;
    }

    /**
     * Lists every individual-care row per citizen under the CBO filter, without aggregation. The
     * lists follow the order in which the database returns rows, since the query has no orderBy.
     * The inner join drops rows whose participation type has no dimension row.
     */
    public Map<Long, List<ConsultaDTO>> loadConsultasFAIByFatCidadao(List<Long> coFatCidadaos, Set<String> cbos) {
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }

        final Map<Long, List<ConsultaDTO>> result = new HashMap<>();
        sqlContext.newQuery()
                .select(
                        tbFatAtendimentoIndividual.coFatCidadaoPec,
                        tbFatAtendimentoIndividual.coDimTempo,
                        tbDimTipoParticipacaoAtend.nuIdentificador)
                .from(tbFatAtendimentoIndividual)
                .join(tbDimCbo).on(tbFatAtendimentoIndividual.coDimCbo1.eq(tbDimCbo.coSeqDimCbo))
                .join(tbDimTipoParticipacaoAtend).on(tbFatAtendimentoIndividual.coDimTpParticipCidadao.eq(tbDimTipoParticipacaoAtend.coSeqDimTpParticipAtend))
                .where(tbFatAtendimentoIndividual.coFatCidadaoPec.in(coFatCidadaos).and(tbDimCbo.nuCbo.in(cbos)))
                .fetch()
                .forEach(t -> {
                    final Long cidadao = t.get(tbFatAtendimentoIndividual.coFatCidadaoPec);
                    final Long tempo = t.get(tbFatAtendimentoIndividual.coDimTempo);
                    if (cidadao != null && tempo != null) {
                        // presencial is true only when the identifier is "-" or the PRESENCIAL
                        // code; any other identifier counts as not in person.
                        final boolean presencial = PARTICIPACAO_PRESENCIAL.contains(
                                t.get(tbDimTipoParticipacaoAtend.nuIdentificador));

                        result.computeIfAbsent(cidadao, k -> new ArrayList<>())
                                .add(new ConsultaDTO(dimTempoToLocalDate(tempo), presencial));
                    }
                });

        return result;
    }

    /**
     * One individual-care row: its date and whether participation was in person.
     */
    public record ConsultaDTO(LocalDate data, boolean presencial) {
    }

    /**
     * Lists every dental-care row per citizen with no CBO filter. The left join keeps rows whose
     * first CBO has no dimension row, and those entries carry a null nuCbo.
     */
    public Map<Long, List<ConsultaOdontoDTO>> loadConsultasFAOByFatCidadao(List<Long> coFatCidadaos) {
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }

        final Map<Long, List<ConsultaOdontoDTO>> result = new HashMap<>();
        sqlContext.newQuery()
                .select(
                        tbFatAtendimentoOdonto.coFatCidadaoPec,
                        tbFatAtendimentoOdonto.coDimTempo,
                        tbDimCbo.nuCbo)
                .from(tbFatAtendimentoOdonto)
                .leftJoin(tbDimCbo).on(tbFatAtendimentoOdonto.coDimCbo1.eq(tbDimCbo.coSeqDimCbo))
                .where(tbFatAtendimentoOdonto.coFatCidadaoPec.in(coFatCidadaos))
                .fetch()
                .forEach(t -> {
                    final Long cidadao = t.get(tbFatAtendimentoOdonto.coFatCidadaoPec);
                    final Long tempo = t.get(tbFatAtendimentoOdonto.coDimTempo);
                    if (cidadao != null && tempo != null) {
                        result.computeIfAbsent(cidadao, k -> new ArrayList<>())
                                .add(new ConsultaOdontoDTO(dimTempoToLocalDate(tempo), t.get(tbDimCbo.nuCbo)));
                    }
                });

        return result;
    }

    /**
     * One dental-care row: its date and the first CBO code, which is null when the left join found
     * no match.
     */
    public record ConsultaOdontoDTO(LocalDate data, String nuCbo) {
    }

    /**
     * Latest dental-care date per citizen among rows with stCondutaTratamentoConcluid equal to 1
     * and a first CBO in cbos. Grouping gives one row per citizen for toMap.
     */
    public Map<Long, Date> loadUltimaConsultaFAOTratamentoConcluidoByFatCidadao(List<Long> coFatCidadaos, Set<String> cbos) {
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }

        final var maxCoDimTempo = tbFatAtendimentoOdonto.coDimTempo.max();
        return sqlContext.newQuery()
                .select(tbFatAtendimentoOdonto.coFatCidadaoPec, maxCoDimTempo)
                .from(tbFatAtendimentoOdonto)
                .join(tbDimCbo).on(tbFatAtendimentoOdonto.coDimCbo1.eq(tbDimCbo.coSeqDimCbo))
                .where(tbFatAtendimentoOdonto.coFatCidadaoPec.in(coFatCidadaos)
                        .and(tbFatAtendimentoOdonto.stCondutaTratamentoConcluid.eq(1))
                        .and(tbDimCbo.nuCbo.in(cbos)))
                .groupBy(tbFatAtendimentoOdonto.coFatCidadaoPec)
                .fetch()
                .stream()
                .filter(t -> t.get(tbFatAtendimentoOdonto.coFatCidadaoPec) != null && t.get(maxCoDimTempo) != null)
                .collect(Collectors.toMap(
                        t -> t.get(tbFatAtendimentoOdonto.coFatCidadaoPec),
                        t -> dimTempoToSqlDate(t.get(maxCoDimTempo))
                ));
    }

    /**
     * Latest dental-care date restricted to the given CBO codes.
     */
    public Map<Long, Date> loadUltimaConsultaFAOByFatCidadao(List<Long> coFatCidadaos, Set<String> cbos) {
        return loadUltimaConsultaFAO(coFatCidadaos, cbos);
    }

    /**
     * Latest dental-care date over all occupations; the null set tells the shared loader to skip
     * the CBO join entirely.
     */
    public Map<Long, Date> loadUltimaConsultaFAOByFatCidadao(List<Long> coFatCidadaos) {
        return loadUltimaConsultaFAO(coFatCidadaos, null);
    }

    /**
     * Both overloads use this method. A null cbos means no CBO join and no CBO condition, so
     * dental rows whose first CBO has no dimension row still count.
     */
    private Map<Long, Date> loadUltimaConsultaFAO(List<Long> coFatCidadaos, Set<String> cbos) {
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }

        final var maxCoDimTempo = tbFatAtendimentoOdonto.coDimTempo.max();
        // Built in steps so the join and the extra condition can be added only when a CBO set is
        // given.
        SQLQuery<Tuple> query = sqlContext.newQuery()
                .select(tbFatAtendimentoOdonto.coFatCidadaoPec, maxCoDimTempo)
                .from(tbFatAtendimentoOdonto);

        // The citizen filter always applies; the CBO condition is appended to it when needed.
        BooleanExpression where = tbFatAtendimentoOdonto.coFatCidadaoPec.in(coFatCidadaos);
        // Without a CBO filter the CBO dimension is not joined
        if (cbos != null) {
            // Querydsl's join mutates this query in place, so the returned value need not be
            // reassigned.
            query.join(tbDimCbo).on(tbFatAtendimentoOdonto.coDimCbo1.eq(tbDimCbo.coSeqDimCbo));
            where = where.and(tbDimCbo.nuCbo.in(cbos));
        }

        return query
                .where(where)
                .groupBy(tbFatAtendimentoOdonto.coFatCidadaoPec)
                .fetch()
                .stream()
                .filter(t -> t.get(tbFatAtendimentoOdonto.coFatCidadaoPec) != null && t.get(maxCoDimTempo) != null)
                .collect(Collectors.toMap(
                        t -> t.get(tbFatAtendimentoOdonto.coFatCidadaoPec),
                        t -> dimTempoToSqlDate(t.get(maxCoDimTempo))
                ));
    }

    /**
     * Orders DUM candidates by dtFinalAtendimento alone, with null timestamps before any real one;
     * coDimTempoDum plays no part in the ordering.
     */
    protected static final Comparator<UltimaDumDto> ULTIMA_DUM_DTO_COMPARATOR = Comparator.comparing(
            UltimaDumDto::dtFinalAtendimento, Comparator.nullsFirst(Comparator.naturalOrder()));

    /**
     * Pairs a row's care end timestamp with its DUM time key while the latest row per citizen is
     * being chosen.
     */
    protected record UltimaDumDto(Timestamp dtFinalAtendimento, Long coDimTempoDum) {}
}
