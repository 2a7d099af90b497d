/*
 * Loads per-citizen procedure dates from the individual-care procedures (tb_fat_atd_ind_procedimentos,
 * "FAI", with a requested and an evaluated procedure per row) and from the procedure sheet
 * (tb_fat_proced_atend_proced, "FP"). Codes are tb_dim_procedimento.co_proced. Dates come from the
 * rows' dim-tempo keys. Every method returns an empty map for an empty batch without querying, and
 * skips rows with a null citizen or time key.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.query;

import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbDimProcedimento.tbDimProcedimento;
import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatAtdIndProcedimentos.tbFatAtdIndProcedimentos;
import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatProcedAtendProced.tbFatProcedAtendProced;
import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatVacinacao.tbFatVacinacao;
import static br.gov.bradebex.esus.sql.query.QueryDslSqlHelper.dimTempoToLocalDate;
import static br.gov.bradebex.esus.sql.query.QueryDslSqlHelper.dimTempoToSqlDate;
import static br.gov.bradebex.esus.sql.query.QueryDslSqlHelper.localDateToSqlDate;

import br.gov.bradebex.esus.sql.query.SQLContext;
import br.ufsc.bridge.pec.backend.common.util.DateUtils;

import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.SQLQuery;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * The three Fonte constants describe two fact tables through three procedure columns. fromFonte
 * builds the shared batch-and-code query, and loadMaxTempo, loadDatas and loadUltimoComDim each
 * add a projection to it. The public methods pick a source and turn time keys into dates. No state
 * is kept beyond the injected context.
 */
@Component
public class FatoProcedimentoUnificadoQuery {

    /** FAI rows by their requested procedure. */
    private static final Fonte FAI_SOLICITADO = new Fonte(tbFatAtdIndProcedimentos, tbFatAtdIndProcedimentos.coFatCidadaoPec,
            tbFatAtdIndProcedimentos.coDimTempo, tbFatAtdIndProcedimentos.coDimProcedimentoSolicitado);
    /** FAI rows by their evaluated procedure. */
    private static final Fonte FAI_AVALIADO = new Fonte(tbFatAtdIndProcedimentos, tbFatAtdIndProcedimentos.coFatCidadaoPec,
            tbFatAtdIndProcedimentos.coDimTempo, tbFatAtdIndProcedimentos.coDimProcedimentoAvaliado);
    /** Procedure-sheet rows. */
    private static final Fonte FP = new Fonte(tbFatProcedAtendProced, tbFatProcedAtendProced.coFatCidadaoPec,
            tbFatProcedAtendProced.coDimTempo, tbFatProcedAtendProced.coDimProcedimento);

    private final SQLContext sqlContext;

    public FatoProcedimentoUnificadoQuery(final SQLContext sqlContext) {
        this.sqlContext = sqlContext;
    }

    /**
     * Latest date over FAI evaluated procedures and FP procedures of the codes.
     */
    public Map<Long, Date> loadUltimaDataProcedimentoUnificadoByFatCidadao(List<Long> coFatCidadaos,
                                                                          Collection<String> codigos) {
        // This guard returns the immutable empty map, while the single-source methods below return
        // a new, empty HashMap from toSqlDates for an empty batch.
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }
        // Copied into a HashMap because loadMaxTempo may hand back the immutable empty map and
        // Collectors.toMap does not promise a mutable result, while merge below writes into it.
        final Map<Long, Long> maxTempo = new HashMap<>(loadMaxTempo(FAI_AVALIADO, coFatCidadaos, codigos));
        // Two separate queries, merged by keeping the larger key per citizen: FAI key 15 and FP
        // key 22 give 22, and a citizen found only in FP is added with its FP key. FAI requested
        // procedures are not part of this union.
        loadMaxTempo(FP, coFatCidadaos, codigos).forEach((cidadao, tempo) -> maxTempo.merge(cidadao, tempo, Math::max));
        return toSqlDates(maxTempo);
    }

    /**
     * Latest key among FAI requested procedures of the codes, as a date; the next two methods do
     * the same over FAI evaluated rows and FP rows.
     */
    public Map<Long, Date> loadUltimaDataProcedimentoSolicitadoFAIByFatCidadao(List<Long> coFatCidadaos,
                                                                              Collection<String> codigos) {
        return toSqlDates(loadMaxTempo(FAI_SOLICITADO, coFatCidadaos, codigos));
    }

    public Map<Long, Date> loadUltimaDataProcedimentoAvaliadoFAIByFatCidadao(List<Long> coFatCidadaos,
                                                                            Collection<String> codigos) {
        return toSqlDates(loadMaxTempo(FAI_AVALIADO, coFatCidadaos, codigos));
    }

    public Map<Long, Date> loadUltimaDataProcedimentoFPByFatCidadao(List<Long> coFatCidadaos,
                                                                   Collection<String> codigos) {
        return toSqlDates(loadMaxTempo(FP, coFatCidadaos, codigos));
    }

    /**
     * Latest FAI requested procedure of the codes with its description; loadUltimoComDim sets the
     * rule for rows on the same date.
     */
    public Map<Long, ProcedimentoComDimDTO> loadUltimoProcedimentoSolicitadoFAIComDimByFatCidadao(
            List<Long> coFatCidadaos, Collection<String> codigos) {
        return loadUltimoComDim(FAI_SOLICITADO, coFatCidadaos, codigos);
    }

    /**
     * Same as above, over the evaluated-procedure column.
     */
    public Map<Long, ProcedimentoComDimDTO> loadUltimoProcedimentoAvaliadoFAIComDimByFatCidadao(
            List<Long> coFatCidadaos, Collection<String> codigos) {
        return loadUltimoComDim(FAI_AVALIADO, coFatCidadaos, codigos);
    }

    /**
     * Every date of a FAI evaluated (performed) procedure of the codes, oldest first.
     */
    public Map<Long, List<LocalDate>> loadDatasProcedimentoFAIByFatCidadao(List<Long> coFatCidadaos,
                                                                          Collection<String> codigos) {
        // Uses the evaluated column only, so a procedure that was requested but not evaluated adds
        // no date here.
        return loadDatas(FAI_AVALIADO, coFatCidadaos, codigos);
    }

    /**
     * Every date of an FP procedure of the codes, oldest first.
     */
    public Map<Long, List<LocalDate>> loadDatasProcedimentoFPByFatCidadao(List<Long> coFatCidadaos,
                                                                         Collection<String> codigos) {
        return loadDatas(FP, coFatCidadaos, codigos);
    }

    /**
     * Latest FP procedure of any code on or before the reference date.
     */
    public Map<Long, Date> loadUltimaDataProcedimentoAvulsoByFatCidadao(List<Long> coFatCidadaos,
                                                                       LocalDate dataReferencia) {
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }
        // The MAX expression is kept in a variable so the select and the tuple lookups use the
        // same expression.
        final var maxCoDimTempo = tbFatProcedAtendProced.coDimTempo.max();
        // No procedure join and no code filter apply here, so any FP row of the batch counts. The
        // reference date is turned into a dim-tempo key and included by loe. Grouping by citizen
        // gives one tuple per citizen, so toMap never meets a duplicate key, which would throw
        // IllegalStateException.
        return sqlContext.newQuery()
                .select(tbFatProcedAtendProced.coFatCidadaoPec, maxCoDimTempo)
                .from(tbFatProcedAtendProced)
                .where(tbFatProcedAtendProced.coFatCidadaoPec.in(coFatCidadaos),
                        tbFatProcedAtendProced.coDimTempo.loe(DateUtils.parseLocalDateToIdDimTempo(dataReferencia)))
                .groupBy(tbFatProcedAtendProced.coFatCidadaoPec)
                .fetch()
                .stream()
                .filter(t -> t.get(tbFatProcedAtendProced.coFatCidadaoPec) != null && t.get(maxCoDimTempo) != null)
                .collect(Collectors.toMap(
                        t -> t.get(tbFatProcedAtendProced.coFatCidadaoPec),
                        t -> dimTempoToSqlDate(t.get(maxCoDimTempo))));
    }

    /**
     * Latest vaccination (tb_fat_vacinacao.dt_vacina_aplicada) on or before the reference date.
     */
    public Map<Long, Date> loadUltimaDataVacinacaoAvulsaByFatCidadao(List<Long> coFatCidadaos,
                                                                    LocalDate dataReferencia) {
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }
        // The cut-off compares the applied-vaccine date column with the reference date as a SQL
        // date, and the MAX value is returned as it is, with no dim-tempo conversion.
        final var maxDtVacina = tbFatVacinacao.dtVacinaAplicada.max();
        // A citizen whose doses all lack a date is absent, because NULL never satisfies loe.
        return sqlContext.newQuery()
                .select(tbFatVacinacao.coFatCidadaoPec, maxDtVacina)
                .from(tbFatVacinacao)
                .where(tbFatVacinacao.coFatCidadaoPec.in(coFatCidadaos),
                        tbFatVacinacao.dtVacinaAplicada.loe(localDateToSqlDate(dataReferencia)))
                .groupBy(tbFatVacinacao.coFatCidadaoPec)
                .fetch()
                .stream()
                .filter(t -> t.get(tbFatVacinacao.coFatCidadaoPec) != null && t.get(maxDtVacina) != null)
                .collect(Collectors.toMap(
                        t -> t.get(tbFatVacinacao.coFatCidadaoPec),
                        t -> t.get(maxDtVacina)));
    }

    /**
     * Date of a procedure and its tb_dim_procedimento.ds_proced.
     */
    public record ProcedimentoComDimDTO(Date date, String descricaoProcedimento) {
    }

    /**
     * A procedure fact table seen through one of its procedure columns.
     */
    private record Fonte(RelationalPath<?> tabela, NumberPath<Long> cidadao, NumberPath<Long> tempo,
                         NumberPath<Long> procedimento) {
    }

    /**
     * Rows of the source in the batch whose procedure code is in codigos; the caller sets the
     * projection.
     */
    private SQLQuery<?> fromFonte(Fonte fonte, List<Long> coFatCidadaos, Collection<String> codigos) {
        // The inner join drops rows whose procedure column is null or has no dimension row.
        // codigos is matched against co_proced, not against the surrogate key the fact column
        // holds.
        return sqlContext.newQuery()
                .from(fonte.tabela())
                .join(tbDimProcedimento).on(fonte.procedimento().eq(tbDimProcedimento.coSeqDimProcedimento))
                .where(fonte.cidadao().in(coFatCidadaos), tbDimProcedimento.coProced.in(codigos));
    }

    /**
     * Latest dim-tempo key per citizen.
     */
    private Map<Long, Long> loadMaxTempo(Fonte fonte, List<Long> coFatCidadaos, Collection<String> codigos) {
        // Repeated here because the single-source public methods call this directly, with no guard
        // of their own.
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }
        final var maxCoDimTempo = fonte.tempo().max();
        // Grouping leaves one tuple per citizen, so toMap meets no duplicate key.
        return fromFonte(fonte, coFatCidadaos, codigos)
                .select(fonte.cidadao(), maxCoDimTempo)
                .groupBy(fonte.cidadao())
                .fetch()
                .stream()
                .filter(t -> t.get(fonte.cidadao()) != null && t.get(maxCoDimTempo) != null)
                .collect(Collectors.toMap(t -> t.get(fonte.cidadao()), t -> t.get(maxCoDimTempo)));
    }

    /**
     * Every date per citizen, oldest first.
     */
    private Map<Long, List<LocalDate>> loadDatas(Fonte fonte, List<Long> coFatCidadaos, Collection<String> codigos) {
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }
        final Map<Long, List<LocalDate>> result = new HashMap<>();
        // Ordering by citizen then key, and appending in fetch order, gives oldest-first lists.
        // Every row is kept, so two procedures on one day yield the same date twice.
        fromFonte(fonte, coFatCidadaos, codigos)
                .select(fonte.cidadao(), fonte.tempo())
                .orderBy(fonte.cidadao().asc(), fonte.tempo().asc())
                .fetch()
                .forEach(t -> {
                    final Long cidadao = t.get(fonte.cidadao());
                    final Long tempo = t.get(fonte.tempo());
                    // SQL already excludes a null citizen through IN, and the time check skips
                    // rows whose key is null, which no filter removes.
                    if (cidadao != null && tempo != null) {
                        // Each key becomes a LocalDate through dimTempoToLocalDate, while the
                        // max-based methods build java.sql.Date values.
                        result.computeIfAbsent(cidadao, k -> new ArrayList<>()).add(dimTempoToLocalDate(tempo));
                    }
                });
        return result;
    }

    /**
     * The latest row per citizen with its procedure description. On the same date the description
     * that sorts first wins, so the choice does not depend on row order.
     */
    private Map<Long, ProcedimentoComDimDTO> loadUltimoComDim(Fonte fonte, List<Long> coFatCidadaos,
                                                             Collection<String> codigos) {
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }
        final Map<Long, ProcedimentoComDimDTO> result = new HashMap<>();
        // Sorting by citizen, key descending, then description ascending puts each citizen's
        // chosen row first. Example: rows (30, "B"), (30, "A"), (12, "C") arrive as (30, A), (30,
        // B), (12, C), so A, dated from key 30, is kept.
        fromFonte(fonte, coFatCidadaos, codigos)
                .select(fonte.cidadao(), fonte.tempo(), tbDimProcedimento.dsProced)
                .orderBy(fonte.cidadao().asc(), fonte.tempo().desc(), tbDimProcedimento.dsProced.asc())
                .fetch()
                .forEach(t -> {
                    final Long cidadao = t.get(fonte.cidadao());
                    final Long tempo = t.get(fonte.tempo());
                    if (cidadao != null && tempo != null) {
                        // putIfAbsent keeps only that first row, and the later, older rows of the
                        // same citizen are ignored.
                        result.putIfAbsent(cidadao,
                                new ProcedimentoComDimDTO(dimTempoToSqlDate(tempo), t.get(tbDimProcedimento.dsProced)));
                    }
                });
        return result;
    }

    /**
     * Always returns a new HashMap, so even an empty input yields a mutable map.
     */
    private static Map<Long, Date> toSqlDates(Map<Long, Long> tempoByCidadao) {
        final Map<Long, Date> result = new HashMap<>();
        tempoByCidadao.forEach((cidadao, tempo) -> result.put(cidadao, dimTempoToSqlDate(tempo)));
        return result;
    }
}
