/*
 * Loads the uterine-height measurement dates of each citizen (tb_pre_natal_altura_uterina).
 */
package br.gov.alnovex.report.etl.loader.api.prenatal;

import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbPreNatalAlturaUterina.tbPreNatalAlturaUterina;

import br.gov.bradebex.esus.sql.query.SQLContext;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Spring bean whose only field is the SQLContext it is given; it keeps no state between calls, so
 * one instance can serve every batch.
 */
@Component
public class AlturaUterinaEtlLoader {

    private final SQLContext sqlContext;

    public AlturaUterinaEtlLoader(final SQLContext sqlContext) {
        this.sqlContext = sqlContext;
    }

    /**
     * Every measurement date per citizen, oldest first; rows without a citizen or date are skipped.
     * Returns an empty map for an empty batch without querying.
     */
    public Map<Long, List<LocalDate>> loadByCoFatCidadaos(List<Long> coFatCidadaos) {
        // The early return avoids running a query with an empty IN list; the empty map from
        // Collections.emptyMap is immutable, so callers must not add to it.
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }
        final Map<Long, List<LocalDate>> result = new HashMap<>();
        // The query sorts by citizen and then by date ascending, so appending rows in fetch order
        // keeps each list oldest first: dates 2026-03-01 and 2026-01-10 for one citizen give
        // [2026-01-10, 2026-03-01].
        sqlContext.newQuery()
                .select(tbPreNatalAlturaUterina.coFatCidadaoPec, tbPreNatalAlturaUterina.dtMedicao)
                .from(tbPreNatalAlturaUterina)
                .where(tbPreNatalAlturaUterina.coFatCidadaoPec.in(coFatCidadaos))
                .orderBy(tbPreNatalAlturaUterina.coFatCidadaoPec.asc(), tbPreNatalAlturaUterina.dtMedicao.asc())
                .fetch()
                .forEach(t -> {
                    final Long cidadao = t.get(tbPreNatalAlturaUterina.coFatCidadaoPec);
                    final Date dtMedicao = t.get(tbPreNatalAlturaUterina.dtMedicao);
                    if (cidadao != null && dtMedicao != null) {
                        // computeIfAbsent creates the list on a citizen's first kept row, and
                        // repeated dates stay as separate entries. A citizen with no kept rows is
                        // absent from the map, not mapped to an empty list.
                        result.computeIfAbsent(cidadao, k -> new ArrayList<>()).add(dtMedicao.toLocalDate());
                    }
                });
        return result;
    }
}
