/*
 * Checks the date-range filters and counters of DateCollectionUtils on three month-start dates.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class DateCollectionUtilsTest {

    private static final LocalDate D1 = LocalDate.of(2026, 1, 1);
    private static final LocalDate D2 = LocalDate.of(2026, 2, 1);
    private static final LocalDate D3 = LocalDate.of(2026, 3, 1);
    private static final List<LocalDate> DATAS = List.of(D1, D2, D3);

    @Test
    void periodoIncluiOsDoisExtremosENuloNaoLimita() {
        // Both bounds are inclusive and a null bound leaves that side open. With start null and
        // end D2, countInPeriodo counts D1 and D2. A null list makes anyInPeriodo false.
        assertEquals(List.of(D1, D2), DateCollectionUtils.filterDatesByPeriodo(DATAS, D1, D2));
        assertEquals(DATAS, DateCollectionUtils.filterDatesByPeriodo(DATAS, null, null));
        assertEquals(List.of(D2, D3), DateCollectionUtils.filterDatesByPeriodo(DATAS, D2, null));
        assertEquals(2, DateCollectionUtils.countInPeriodo(DATAS, null, D2));
        assertEquals(false, DateCollectionUtils.anyInPeriodo(null, D1, D3));
    }

    @Test
    void periodoExclusivoNoInicio() {
        // A date equal to the start is dropped, a date equal to the end is kept, and a null end
        // leaves the range open.
        assertEquals(List.of(D2), DateCollectionUtils.filterByPeriodoExclusivoInicio(DATAS, D1, D2));
        assertEquals(List.of(D2, D3), DateCollectionUtils.filterByPeriodoExclusivoInicio(DATAS, D1, null));
    }
}
