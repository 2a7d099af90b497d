/*
 * Loads the care practices recorded for each citizen (tb_fat_pratica_cuidado) up to a reference
 * date. Returns an empty map for an empty batch without querying.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.query;

import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatPraticaCuidado.tbFatPraticaCuidado;
import static br.gov.bradebex.esus.sql.query.QueryDslSqlHelper.dimTempoToSqlDate;

import br.gov.alnovex.report.business.impl.etl.stages.mart.PraticaCuidado;
import br.gov.alnovex.report.business.impl.etl.stages.mart.TipoPraticaCuidadoEnum;
import br.gov.bradebex.esus.sql.query.SQLContext;
import br.ufsc.bridge.pec.backend.common.util.DateUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Holds no state but the injected SQL context, so every call builds and returns its own map.
 */
@Component
public class FatoPraticaCuidadoQuery {

    private final SQLContext sqlContext;

    public FatoPraticaCuidadoQuery(final SQLContext sqlContext) {
        this.sqlContext = sqlContext;
    }

    /**
     * Every practice on or before the reference date, oldest first per citizen. Rows without a
     * citizen or date, or whose type is not a TipoPraticaCuidadoEnum name, are skipped.
     */
    public Map<Long, List<PraticaCuidado>> loadPraticasCuidadoByFatCidadao(List<Long> coFatCidadaos,
                                                                          LocalDate dataReferencia) {
        // The empty batch returns an immutable map, while a non-empty batch returns a new HashMap
        // even when no row matches, so callers must not add to the former.
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }
        // Filtering on the enum names in SQL keeps valueOf below from throwing, because a row
        // typed with any other string never reaches the loop.
        final List<String> tipos = Arrays.stream(TipoPraticaCuidadoEnum.values()).map(Enum::name).toList();
        final Map<Long, List<PraticaCuidado>> result = new HashMap<>();
        // Ordering by citizen then time key, and appending rows in fetch order, yields
        // oldest-first lists, and loe includes the reference day itself. Rows sharing a key keep
        // whatever order the database returns.
        sqlContext.newQuery()
                .select(tbFatPraticaCuidado.coFatCidadaoPec, tbFatPraticaCuidado.coDimTempo,
                        tbFatPraticaCuidado.tpPraticaCuidado)
                .from(tbFatPraticaCuidado)
                .where(tbFatPraticaCuidado.coFatCidadaoPec.in(coFatCidadaos),
                        tbFatPraticaCuidado.coDimTempo.loe(DateUtils.parseLocalDateToIdDimTempo(dataReferencia)),
                        tbFatPraticaCuidado.tpPraticaCuidado.in(tipos))
                .orderBy(tbFatPraticaCuidado.coFatCidadaoPec.asc(), tbFatPraticaCuidado.coDimTempo.asc())
                .fetch()
                .forEach(t -> {
                    final Long cidadao = t.get(tbFatPraticaCuidado.coFatCidadaoPec);
                    final Long tempo = t.get(tbFatPraticaCuidado.coDimTempo);
                    final String tipo = t.get(tbFatPraticaCuidado.tpPraticaCuidado);
                    // In SQL, IN and <= never match NULL, so the where clause already drops these
                    // nulls, and the check guards the conversion calls.
                    if (cidadao != null && tempo != null && tipo != null) {
                        // A list is created on a citizen's first row, so citizens without rows are
                        // absent instead of mapped to an empty list.
                        result.computeIfAbsent(cidadao, k -> new ArrayList<>())
                                .add(new PraticaCuidado(dimTempoToSqlDate(tempo), TipoPraticaCuidadoEnum.valueOf(tipo)));
                    }
                });
        return result;
    }
}
