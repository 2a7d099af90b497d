/*
 * Loads the vaccine doses applied to each citizen (tb_fat_vacinacao) for a set of
 * immunobiological ids. Returns an empty map for an empty batch or id set without querying.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.query;

import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatVacinacao.tbFatVacinacao;

import br.gov.bradebex.esus.sql.query.SQLContext;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class FatoVacinacaoQuery {

    private final SQLContext sqlContext;

    public FatoVacinacaoQuery(final SQLContext sqlContext) {
        this.sqlContext = sqlContext;
    }

    /**
     * Every dose whose nu_identificador_imuno is in imunobiologicos, oldest first per citizen.
     * Rows without a citizen are skipped; doses without a date are kept, since
     * ExtractMartVacinaService writes doses of immunobiologicals without a window rule whatever
     * their date.
     */
    public Map<Long, List<VacinaAplicadaEtlDto>> loadVacinasAplicadasByFatCidadao(List<Long> coFatCidadaos,
                                                                                 Set<String> imunobiologicos) {
        if (coFatCidadaos.isEmpty() || imunobiologicos.isEmpty()) {
            return Collections.emptyMap();
        }
        final Map<Long, List<VacinaAplicadaEtlDto>> result = new HashMap<>();
        sqlContext.newQuery()
                .select(
                        tbFatVacinacao.coFatCidadaoPec,
                        tbFatVacinacao.nuIdentificadorImuno,
                        tbFatVacinacao.sgDose,
                        tbFatVacinacao.nuOrdemDose,
                        tbFatVacinacao.dtVacinaAplicada,
                        tbFatVacinacao.noImunobiologico,
                        tbFatVacinacao.sgImunobiologico)
                .from(tbFatVacinacao)
                .where(tbFatVacinacao.coFatCidadaoPec.in(coFatCidadaos),
                        tbFatVacinacao.nuIdentificadorImuno.in(imunobiologicos))
                .orderBy(tbFatVacinacao.coFatCidadaoPec.asc(), tbFatVacinacao.dtVacinaAplicada.asc(),
                        tbFatVacinacao.coSeqFatVacinacao.asc())
                .fetch()
                .forEach(t -> {
                    final Long cidadao = t.get(tbFatVacinacao.coFatCidadaoPec);
                    if (cidadao != null) {
                        result.computeIfAbsent(cidadao, k -> new ArrayList<>()).add(new VacinaAplicadaEtlDto(
                                t.get(tbFatVacinacao.nuIdentificadorImuno),
                                t.get(tbFatVacinacao.sgDose),
                                t.get(tbFatVacinacao.nuOrdemDose),
                                t.get(tbFatVacinacao.dtVacinaAplicada),
                                t.get(tbFatVacinacao.noImunobiologico),
                                t.get(tbFatVacinacao.sgImunobiologico)));
                    }
                });
        return result;
    }

    /**
     * One applied dose.
     */
    public record VacinaAplicadaEtlDto(String nuIdentificadorImuno, String sgDose, Integer nuOrdemDose,
                                       Date dtVacinaAplicada, String noImunobiologico, String sgImunobiologico) {
    }
}
