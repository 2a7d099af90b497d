/*
 * Checks how mergeVisita folds visit dates for one citizen into a VisitaConsolidadaDto.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoVisitaDomiciliarQuery.VisitaConsolidadaDto;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FatoVisitaDomiciliarQueryTest {

    private final FatoVisitaDomiciliarQuery query = new FatoVisitaDomiciliarQuery(null);

    @Test
    void penultimaVisitaPrecisaDeTrintaDiasDaUltima() {
        final LocalDate ultima = LocalDate.of(2026, 11, 30);
        final Map<Long, VisitaConsolidadaDto> result = new HashMap<>();
        query.mergeVisita(result, 1L, ultima);
        // A visit 29 days before the last is counted but not taken as second-last, while one 30
        // days before qualifies. The expected DTO therefore holds the last visit, the 30-day
        // visit, the 60-day visit and a count of 4.
        query.mergeVisita(result, 1L, ultima.minusDays(29));
        query.mergeVisita(result, 1L, ultima.minusDays(30));
        query.mergeVisita(result, 1L, ultima.minusDays(60));
        assertEquals(new VisitaConsolidadaDto(ultima, ultima.minusDays(30), ultima.minusDays(60), 4), result.get(1L));
    }
}
