/*
 * Finds the most recent QTbFatIvcf row for each citizen key in a batch and returns its selected
 * columns keyed by citizen. A window subquery numbers each citizen's rows by result date, newest
 * first with undated rows last, and it is exposed under an alias that the three path fields
 * describe. The outer query joins that subquery back to the table on the row key and keeps only
 * rows numbered 1, so each citizen yields at most one entry.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.query;

import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatIvcf;
import br.gov.bradebex.esus.sql.query.SQLContext;

import com.querydsl.core.Tuple;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimpleExpression;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class UltimoFatoIvcfQuery {

    /**
     * Alias of the ranked subquery. The two paths below address its columns by the names given in
     * subQuery, so these strings must match those aliases.
     */
    private final SimplePath<Void> path = Expressions.path(Void.class, "subUltimoFatoIvcf");
    private final NumberPath<Long> coSeqFatIvcf = Expressions.numberPath(Long.class, path, "coFatIvcf");
    private final NumberPath<Long> rowNumber = Expressions.numberPath(Long.class, path, "rn");

    private final SQLContext sqlContext;

    /**
     * Ranks the given citizens' rows, with row_number restarting at 1 for each citizen and
     * ordering by result date descending with nulls last. A dated result therefore ranks ahead of
     * undated ones, and an undated row gets rank 1 only when the citizen has no dated row.
     */
    private SQLQuery<Tuple> subQuery(List<Long> coFatCidadaoIds) {

        final QTbFatIvcf qTbFatIvcf = new QTbFatIvcf("tbFatIvcf");

        final SimpleExpression<Long> colRowNumber = SQLExpressions.rowNumber().over()
                .partitionBy(qTbFatIvcf.coFatCidadaoPec)
                .orderBy(qTbFatIvcf.dtResultado.desc().nullsLast())
                .as(rowNumber);

        return sqlContext.subQuery()
                .from(qTbFatIvcf)
                .where(qTbFatIvcf.coFatCidadaoPec.in(coFatCidadaoIds))
                .select(
                        qTbFatIvcf.coSeqFatIvcf.as(coSeqFatIvcf),
                        colRowNumber);
    }

    /**
     * Holds the columns selected from the chosen row, built in the same order they are read from
     * each tuple.
     */
    public record IvcfDTO(
            Long coSeqFatIvcf,
            Integer nuResultado,
            Timestamp dtResultado,
            Integer stSgIdade,
            Integer stSgPercepcaoSaude,
            Integer stSgAvdInstrumental,
            Integer stSgAvdBasica,
            Integer stSgCognicao,
            Integer stSgHumor,
            Integer stSgAlcancePreensaoPinca,
            Integer stSgCapAerobicaMuscular,
            Integer stSgMarcha,
            Integer stSgContinencia,
            Integer stSgVisao,
            Integer stSgAudicao,
            Integer stSgComorbidade) {
    }

    /**
     * An empty key list returns an immutable empty map, and no query runs.
     */
    public Map<Long, IvcfDTO> loadUltimoIvcfByFatCidadao(List<Long> coFatCidadaos) {

        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }

        final var results = sqlContext.newQuery()
                .from(subQuery(coFatCidadaos), path)
                .join(QTbFatIvcf.tbFatIvcf)
                .on(QTbFatIvcf.tbFatIvcf.coSeqFatIvcf.eq(coSeqFatIvcf))
                .where(rowNumber.eq(1L))
                .select(
                        QTbFatIvcf.tbFatIvcf.coFatCidadaoPec,
                        QTbFatIvcf.tbFatIvcf.coSeqFatIvcf,
                        QTbFatIvcf.tbFatIvcf.nuResultado,
                        QTbFatIvcf.tbFatIvcf.dtResultado,
                        QTbFatIvcf.tbFatIvcf.stSgIdade,
                        QTbFatIvcf.tbFatIvcf.stSgPercepcaoSaude,
                        QTbFatIvcf.tbFatIvcf.stSgAvdInstrumental,
                        QTbFatIvcf.tbFatIvcf.stSgAvdBasica,
                        QTbFatIvcf.tbFatIvcf.stSgCognicao,
                        QTbFatIvcf.tbFatIvcf.stSgHumor,
                        QTbFatIvcf.tbFatIvcf.stSgAlcancePreensaoPinca,
                        QTbFatIvcf.tbFatIvcf.stSgCapAerobicaMuscular,
                        QTbFatIvcf.tbFatIvcf.stSgMarcha,
                        QTbFatIvcf.tbFatIvcf.stSgContinencia,
                        QTbFatIvcf.tbFatIvcf.stSgVisao,
                        QTbFatIvcf.tbFatIvcf.stSgAudicao,
                        QTbFatIvcf.tbFatIvcf.stSgComorbidade)
                .fetch();

        final Map<Long, IvcfDTO> result = new HashMap<>();

        // After the rank filter each citizen appears at most once, so put never replaces an
        // earlier entry.
        for (Tuple tuple : results) {
            Long coFatCidadaoPec = tuple.get(QTbFatIvcf.tbFatIvcf.coFatCidadaoPec);
            result.put(coFatCidadaoPec, new IvcfDTO(
                    tuple.get(QTbFatIvcf.tbFatIvcf.coSeqFatIvcf),
                    tuple.get(QTbFatIvcf.tbFatIvcf.nuResultado),
                    tuple.get(QTbFatIvcf.tbFatIvcf.dtResultado),
                    tuple.get(QTbFatIvcf.tbFatIvcf.stSgIdade),
                    tuple.get(QTbFatIvcf.tbFatIvcf.stSgPercepcaoSaude),
                    tuple.get(QTbFatIvcf.tbFatIvcf.stSgAvdInstrumental),
                    tuple.get(QTbFatIvcf.tbFatIvcf.stSgAvdBasica),
                    tuple.get(QTbFatIvcf.tbFatIvcf.stSgCognicao),
                    tuple.get(QTbFatIvcf.tbFatIvcf.stSgHumor),
                    tuple.get(QTbFatIvcf.tbFatIvcf.stSgAlcancePreensaoPinca),
                    tuple.get(QTbFatIvcf.tbFatIvcf.stSgCapAerobicaMuscular),
                    tuple.get(QTbFatIvcf.tbFatIvcf.stSgMarcha),
                    tuple.get(QTbFatIvcf.tbFatIvcf.stSgContinencia),
                    tuple.get(QTbFatIvcf.tbFatIvcf.stSgVisao),
                    tuple.get(QTbFatIvcf.tbFatIvcf.stSgAudicao),
                    tuple.get(QTbFatIvcf.tbFatIvcf.stSgComorbidade)));
        }

        return result;
    }

    /**
     * The injected context supplies both the outer query and the subquery.
     */
    public UltimoFatoIvcfQuery(final SQLContext sqlContext) {
        this.sqlContext = sqlContext;
    }
}
