/*
 * Loads each citizen's latest prenatal record from PEC (tb_pre_natal): the source of the
 * gestational age and the pregnancy-outcome date.
 */
package br.gov.alnovex.report.etl.loader.api.prenatal;

import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbPreNatal.tbPreNatal;

import br.gov.bradebex.esus.model.res.prenatal.FonteIdadeGestacionalEnum;
import br.gov.bradebex.esus.sql.query.SQLContext;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class GestantePuerperaEtlLoader {

    private final SQLContext sqlContext;

    public GestantePuerperaEtlLoader(final SQLContext sqlContext) {
        this.sqlContext = sqlContext;
    }

    /**
     * The citizen's latest tb_pre_natal row (highest co_seq_pre_natal). Citizens without one are
     * absent. Returns an empty map for an empty batch without querying.
     */
    public Map<Long, GestantePuerperaEtlDto> loadByCoFatCidadaos(List<Long> coFatCidadaos) {
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }
        final Map<Long, GestantePuerperaEtlDto> result = new HashMap<>();
        sqlContext.newQuery()
                .select(tbPreNatal.coFatCidadaoPec, tbPreNatal.tpFonteIdadeGestacional, tbPreNatal.dtDesfecho)
                .from(tbPreNatal)
                .where(tbPreNatal.coFatCidadaoPec.in(coFatCidadaos))
                .orderBy(tbPreNatal.coFatCidadaoPec.asc(), tbPreNatal.coSeqPreNatal.desc())
                .fetch()
                .forEach(t -> {
                    final Long cidadao = t.get(tbPreNatal.coFatCidadaoPec);
                    if (cidadao != null && !result.containsKey(cidadao)) {
                        // The source is stored by enum name.
                        final String fonte = t.get(tbPreNatal.tpFonteIdadeGestacional);
                        final Date dtDesfecho = t.get(tbPreNatal.dtDesfecho);
                        result.put(cidadao, new GestantePuerperaEtlDto(
                                fonte != null ? FonteIdadeGestacionalEnum.valueOf(fonte) : null,
                                dtDesfecho != null ? dtDesfecho.toLocalDate() : null));
                    }
                });
        return result;
    }

    /**
     * Source of the gestational age and pregnancy-outcome date (null while the pregnancy is
     * ongoing).
     */
    public record GestantePuerperaEtlDto(FonteIdadeGestacionalEnum fonteIdadeGestacional, LocalDate dataDesfecho) {
    }
}
