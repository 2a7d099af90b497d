/*
 * Reads the follow-up themes written by ExtractMartCondicoesSaudeService: the citizens whose theme
 * column of tb_mrt_condicoes_saude holds 1, in ascending id order.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.query;

import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbMrtCondicoesSaude.tbMrtCondicoesSaude;

import br.gov.alnovex.report.business.impl.etl.stages.mart.TematicaAcompanhamentoEnum;
import br.gov.bradebex.esus.sql.query.SQLContext;

import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class MartCondicoesSaudeQuery {

    private final SQLContext sqlContext;

    public MartCondicoesSaudeQuery(final SQLContext sqlContext) {
        this.sqlContext = sqlContext;
    }

    /**
     * Citizens whose column for the theme is 1, ascending.
     */
    public List<Long> loadCidadaosByTematica(TematicaAcompanhamentoEnum tematica) {
        return loadCidadaos(tematica.getColuna().eq(1));
    }

    /**
     * Citizens with any of the themes, each once (the mart has one row per citizen), ascending.
     */
    public List<Long> loadCidadaosByTematicas(Set<TematicaAcompanhamentoEnum> tematicas) {
        if (tematicas.isEmpty()) {
            return Collections.emptyList();
        }
        return loadCidadaos(Expressions.anyOf(tematicas.stream()
                .map(tematica -> tematica.getColuna().eq(1))
                .toArray(BooleanExpression[]::new)));
    }

    private List<Long> loadCidadaos(BooleanExpression condicao) {
        return sqlContext.newQuery()
                .select(tbMrtCondicoesSaude.coFatCidadaoPec)
                .from(tbMrtCondicoesSaude)
                .where(condicao)
                .orderBy(tbMrtCondicoesSaude.coFatCidadaoPec.asc())
                .fetch()
                .stream()
                .filter(Objects::nonNull)
                .toList();
    }
}
