package br.gov.alnovex.report.business.impl.etl.stages.mart.query;

import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatCidadaoPec;

import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.NumberPath;

/**
 * Join predicate between a citizen fact row and a table keyed by the PEC citizen id (co_cidadao).
 */
public final class FatCidadaoPecVinculado {

    private FatCidadaoPecVinculado() {
    }

    /**
     * tb_fat_cidadao_pec.co_cidadao = coCidadao.
     */
    public static BooleanExpression doCidadao(QTbFatCidadaoPec fatCidadaoPec, NumberPath<Long> coCidadao) {
        return fatCidadaoPec.coCidadao.eq(coCidadao);
    }
}
