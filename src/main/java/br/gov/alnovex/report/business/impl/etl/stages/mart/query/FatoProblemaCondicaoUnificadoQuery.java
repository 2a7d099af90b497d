/*
 * Loads per-citizen problems/conditions from the individual-care problem facts
 * (tb_fat_atd_ind_problemas, "FAI") and from the citizen's problem list (tb_fat_cidadao_problema,
 * "LPC"). A row matches when its CIAP is in ciaps or its ICD is in cids; both dimensions are left
 * joined, so a row needs only one of the two codes. A non-empty cbos set keeps only FAI rows whose
 * first CBO is in it; an empty set applies no CBO filter. Every method returns an empty map for an
 * empty batch without querying, and skips rows with a null citizen or time key.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.query;

import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbDimCbo.tbDimCbo;
import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbDimCiap.tbDimCiap;
import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbDimCid.tbDimCid;
import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatAtdIndProblemas.tbFatAtdIndProblemas;
import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatCidadaoProblema.tbFatCidadaoProblema;
import static br.gov.bradebex.esus.sql.query.QueryDslSqlHelper.dimTempoToLocalDate;

import br.gov.bradebex.esus.sql.query.SQLContext;

import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.sql.SQLQuery;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class FatoProblemaCondicaoUnificadoQuery {

    private final SQLContext sqlContext;

    public FatoProblemaCondicaoUnificadoQuery(final SQLContext sqlContext) {
        this.sqlContext = sqlContext;
    }

    /**
     * True for citizens with an active (st_ativo = 1) matching entry in their problem list;
     * other citizens are absent.
     */
    public Map<Long, Boolean> loadHasProblemaCondicaoAtivoLpcByFatCidadao(List<Long> coFatCidadaos,
                                                                         Set<String> ciaps, Set<String> cids) {
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }
        return loadCidadaosLpcAtivo(coFatCidadaos, ciaps, cids).stream()
                .collect(Collectors.toMap(cidadao -> cidadao, cidadao -> Boolean.TRUE));
    }

    /**
     * True for citizens with any matching FAI record (any CBO) or an active matching problem-list
     * entry; other citizens are absent.
     */
    public Map<Long, Boolean> loadHasProblemaCondicaoByFatCidadao(List<Long> coFatCidadaos,
                                                                 Set<String> ciaps, Set<String> cids) {
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }
        final Map<Long, Boolean> result = new HashMap<>();
        fromFai(coFatCidadaos, ciaps, cids, Collections.emptySet())
                .select(tbFatAtdIndProblemas.coFatCidadaoPec)
                .distinct()
                .fetch()
                .stream()
                .filter(Objects::nonNull)
                .forEach(cidadao -> result.put(cidadao, Boolean.TRUE));
        loadCidadaosLpcAtivo(coFatCidadaos, ciaps, cids).forEach(cidadao -> result.put(cidadao, Boolean.TRUE));
        return result;
    }

    /**
     * Latest dim-tempo key of a matching FAI record per citizen.
     */
    public Map<Long, Long> loadUltimaConsultaFatAtdIndByFatCidadao(List<Long> coFatCidadaos, Set<String> ciaps,
                                                                  Set<String> cids, Set<String> cbos) {
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }
        final var maxCoDimTempo = tbFatAtdIndProblemas.coDimTempo.max();
        return fromFai(coFatCidadaos, ciaps, cids, cbos)
                .select(tbFatAtdIndProblemas.coFatCidadaoPec, maxCoDimTempo)
                .groupBy(tbFatAtdIndProblemas.coFatCidadaoPec)
                .fetch()
                .stream()
                .filter(t -> t.get(tbFatAtdIndProblemas.coFatCidadaoPec) != null && t.get(maxCoDimTempo) != null)
                .collect(Collectors.toMap(
                        t -> t.get(tbFatAtdIndProblemas.coFatCidadaoPec),
                        t -> t.get(maxCoDimTempo)));
    }

    /**
     * Date of the latest matching FAI record per citizen.
     */
    public Map<Long, LocalDate> loadDataUltimoProblemaCondicaoFatAtdIndByFatCidadao(List<Long> coFatCidadaos,
                                                                                   Set<String> ciaps, Set<String> cids,
                                                                                   Set<String> cbos) {
        final Map<Long, LocalDate> result = new HashMap<>();
        loadUltimaConsultaFatAtdIndByFatCidadao(coFatCidadaos, ciaps, cids, cbos)
                .forEach((cidadao, tempo) -> result.put(cidadao, dimTempoToLocalDate(tempo)));
        return result;
    }

    /**
     * Every matching FAI record with a key on or after afterCoDimTempo, oldest first per citizen.
     * Two records on the same day give two entries.
     */
    public Map<Long, List<ConsultaRawDTO>> loadConsultasBrutas(List<Long> coFatCidadaos, Set<String> ciaps,
                                                              Set<String> cids, long afterCoDimTempo,
                                                              Set<String> cbos) {
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }
        final Map<Long, List<ConsultaRawDTO>> result = new HashMap<>();
        fromFai(coFatCidadaos, ciaps, cids, cbos)
                .select(tbFatAtdIndProblemas.coFatCidadaoPec, tbFatAtdIndProblemas.coDimTempo)
                .where(tbFatAtdIndProblemas.coDimTempo.goe(afterCoDimTempo))
                .orderBy(tbFatAtdIndProblemas.coFatCidadaoPec.asc(), tbFatAtdIndProblemas.coDimTempo.asc())
                .fetch()
                .forEach(t -> {
                    final Long cidadao = t.get(tbFatAtdIndProblemas.coFatCidadaoPec);
                    final Long tempo = t.get(tbFatAtdIndProblemas.coDimTempo);
                    if (cidadao != null && tempo != null) {
                        result.computeIfAbsent(cidadao, k -> new ArrayList<>())
                                .add(new ConsultaRawDTO(dimTempoToLocalDate(tempo)));
                    }
                });
        return result;
    }

    /**
     * One matching FAI record: its date.
     */
    public record ConsultaRawDTO(LocalDate data) {
    }

    /**
     * FAI problem rows of the batch that match the codes, joined to the CBO dimension only when a
     * CBO filter is given (so rows without a CBO still count when there is none). The caller sets
     * the projection.
     */
    private SQLQuery<?> fromFai(List<Long> coFatCidadaos, Set<String> ciaps, Set<String> cids, Set<String> cbos) {
        final SQLQuery<?> query = sqlContext.newQuery()
                .from(tbFatAtdIndProblemas)
                .leftJoin(tbDimCiap).on(tbFatAtdIndProblemas.coDimCiap.eq(tbDimCiap.coSeqDimCiap))
                .leftJoin(tbDimCid).on(tbFatAtdIndProblemas.coDimCid.eq(tbDimCid.coSeqDimCid));
        if (!cbos.isEmpty()) {
            query.join(tbDimCbo).on(tbFatAtdIndProblemas.coDimCbo1.eq(tbDimCbo.coSeqDimCbo))
                    .where(tbDimCbo.nuCbo.in(cbos));
        }
        return query.where(tbFatAtdIndProblemas.coFatCidadaoPec.in(coFatCidadaos), codigoMatches(ciaps, cids));
    }

    /**
     * Citizens of the batch with an active matching problem-list entry.
     */
    private List<Long> loadCidadaosLpcAtivo(List<Long> coFatCidadaos, Set<String> ciaps, Set<String> cids) {
        return sqlContext.newQuery()
                .select(tbFatCidadaoProblema.coFatCidadaoPec)
                .distinct()
                .from(tbFatCidadaoProblema)
                .leftJoin(tbDimCiap).on(tbFatCidadaoProblema.coDimCiap.eq(tbDimCiap.coSeqDimCiap))
                .leftJoin(tbDimCid).on(tbFatCidadaoProblema.coDimCid.eq(tbDimCid.coSeqDimCid))
                .where(tbFatCidadaoProblema.coFatCidadaoPec.in(coFatCidadaos),
                        tbFatCidadaoProblema.stAtivo.eq(1),
                        codigoMatches(ciaps, cids))
                .fetch()
                .stream()
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * CIAP in ciaps or ICD in cids, over the left-joined dimensions; an empty set matches nothing.
     */
    private static BooleanExpression codigoMatches(Set<String> ciaps, Set<String> cids) {
        return tbDimCiap.nuCiap.in(ciaps).or(tbDimCid.nuCid.in(cids));
    }
}
