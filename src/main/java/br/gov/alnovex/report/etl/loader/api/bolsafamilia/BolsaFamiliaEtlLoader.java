/*
 * Loads each citizen's Bolsa Família term text (tb_fat_bolsa_familia.ds_vigencia).
 */
package br.gov.alnovex.report.etl.loader.api.bolsafamilia;

import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatBolsaFamilia.tbFatBolsaFamilia;

import br.gov.bradebex.esus.sql.query.SQLContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class BolsaFamiliaEtlLoader {

    private final SQLContext sqlContext;

    public BolsaFamiliaEtlLoader(final SQLContext sqlContext) {
        this.sqlContext = sqlContext;
    }

    /**
     * The term text per citizen; with several rows, the latest one (highest key) with a text wins.
     * Returns an empty map for an empty batch without querying.
     */
    public Map<Long, String> loadByCoFatCidadaos(List<Long> coFatCidadaos) {
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }
        final Map<Long, String> result = new HashMap<>();
        sqlContext.newQuery()
                .select(tbFatBolsaFamilia.coFatCidadaoPec, tbFatBolsaFamilia.dsVigencia)
                .from(tbFatBolsaFamilia)
                .where(tbFatBolsaFamilia.coFatCidadaoPec.in(coFatCidadaos), tbFatBolsaFamilia.dsVigencia.isNotNull())
                .orderBy(tbFatBolsaFamilia.coFatCidadaoPec.asc(), tbFatBolsaFamilia.coSeqFatBolsaFamilia.desc())
                .fetch()
                .forEach(t -> {
                    final Long cidadao = t.get(tbFatBolsaFamilia.coFatCidadaoPec);
                    if (cidadao != null) {
                        result.putIfAbsent(cidadao, t.get(tbFatBolsaFamilia.dsVigencia));
                    }
                });
        return result;
    }
}
