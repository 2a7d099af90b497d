/*
 * Loads the demographic data of linked citizens (tb_ods_cidadaos_vinculados), reached from the
 * citizen fact row through co_cidadao and keyed by co_seq_fat_cidadao_pec.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.query;

import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatCidadaoPec.tbFatCidadaoPec;
import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbOdsCidadaosVinculados.tbOdsCidadaosVinculados;

import br.gov.bradebex.esus.sql.query.SQLContext;

import java.sql.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Reads through an inner join from the citizen fact table, so a batch id with no linked row is
 * absent from both results rather than mapped to nulls.
 */
@Component
public class OdsCidadaosVinculadosQuery {

    private final SQLContext sqlContext;

    public OdsCidadaosVinculadosQuery(final SQLContext sqlContext) {
        this.sqlContext = sqlContext;
    }

    /**
     * Birth date, sex and gender identity per citizen; the fields may be null.
     */
    public Map<Long, CidadaoVinculadoDTO> loadByFatCidadao(List<Long> coFatCidadaos) {
        // An empty batch gets the immutable empty map, which loadDtNascimentoByFatCidadao still
        // copies into a new HashMap.
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }

        final Map<Long, CidadaoVinculadoDTO> result = new HashMap<>();
        // The citizen id comes from the fact table's own key, and the join condition is delegated
        // to FatCidadaoPecVinculado.doCidadao.
        sqlContext.newQuery()
                .select(
                        tbFatCidadaoPec.coSeqFatCidadaoPec,
                        tbOdsCidadaosVinculados.dtNascimento,
                        tbOdsCidadaosVinculados.noSexo,
                        tbOdsCidadaosVinculados.tpIdentidadeGenero)
                .from(tbFatCidadaoPec)
                .join(tbOdsCidadaosVinculados)
                .on(FatCidadaoPecVinculado.doCidadao(tbFatCidadaoPec, tbOdsCidadaosVinculados.coCidadao))
                .where(tbFatCidadaoPec.coSeqFatCidadaoPec.in(coFatCidadaos))
                .fetch()
                .forEach(t -> {
                    final Long cidadao = t.get(tbFatCidadaoPec.coSeqFatCidadaoPec);
                    if (cidadao != null) {
                        // If the join yields several linked rows for one citizen, put overwrites,
                        // so the last row fetched wins, and the query sets no order.
                        result.put(cidadao, new CidadaoVinculadoDTO(
                                t.get(tbOdsCidadaosVinculados.dtNascimento),
                                t.get(tbOdsCidadaosVinculados.noSexo),
                                t.get(tbOdsCidadaosVinculados.tpIdentidadeGenero)));
                    }
                });
        return result;
    }

    /**
     * Birth date per citizen; citizens without one are absent.
     */
    public Map<Long, Date> loadDtNascimentoByFatCidadao(List<Long> coFatCidadaos) {
        final Map<Long, Date> result = new HashMap<>();
        // Derived from the full load rather than from a separate query. Dropping null dates here
        // is what leaves a citizen without one absent.
        loadByFatCidadao(coFatCidadaos).forEach((cidadao, dto) -> {
            if (dto.dtNascimento() != null) {
                result.put(cidadao, dto.dtNascimento());
            }
        });
        // A new HashMap in every case, including an empty batch.
        return result;
    }

    /**
     * Demographic data of one linked citizen.
     */
    public record CidadaoVinculadoDTO(Date dtNascimento, String noSexo, String tpIdentidadeGenero) {
    }
}
