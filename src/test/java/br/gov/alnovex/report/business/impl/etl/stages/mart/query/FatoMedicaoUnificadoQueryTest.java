/*
 * Unit-checks two pure steps of FatoMedicaoUnificadoQuery. The query is built with a null argument
 * because neither step touches it.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoMedicaoUnificadoQuery.MedicaoOrdenavel;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoMedicaoUnificadoQuery.MedicaoPressaoArterialDTO;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FatoMedicaoUnificadoQueryTest {

    private final FatoMedicaoUnificadoQuery query = new FatoMedicaoUnificadoQuery(null);

    @Test
    void pressaoDaVisitaMalFormadaEhIgnorada() {
        final Map<Long, List<MedicaoPressaoArterialDTO>> result = new HashMap<>();
        // Every string except "120 / 80" is rejected without throwing: a single value, three
        // parts, non-digits, an empty diastolic, and 99999, which exceeds the short range. Spaces
        // around the slash are tolerated, and 20261001 becomes 2026-10-01.
        for (String pressao : new String[] {"120", "120/80/1", "abc/80", "120/", "99999/80", "120 / 80"}) {
            query.parseMergePressaoArterialVisita(result, 1L, pressao, 20261001L, 2L);
        }
        assertEquals(List.of(new MedicaoPressaoArterialDTO((short) 120, (short) 80, LocalDate.of(2026, 10, 1), null, 2L)), result.get(1L));
    }

    @Test
    void maisRecenteOrdenaPorDataAtendimentoETurnoEEmpateFicaComANova() {
        final LocalDate dia = LocalDate.of(2026, 10, 1);
        final MedicaoOrdenavel atual = new MedicaoOrdenavel(70.0, dia, Timestamp.valueOf("2026-10-01 10:00:00"), 1L);
        // An older day loses even though the newer candidate has a null timestamp. On the same
        // day, a null end-of-attendance timestamp loses to a set one.
        assertSame(atual, FatoMedicaoUnificadoQuery.maisRecente(atual, new MedicaoOrdenavel(71.0, dia.minusDays(1), null, 3L)));
        assertSame(atual, FatoMedicaoUnificadoQuery.maisRecente(atual, new MedicaoOrdenavel(71.0, dia, null, 3L)));
        // With the same day and timestamp, a higher last field wins. When all fields tie, the
        // second argument is returned.
        final MedicaoOrdenavel turnoSeguinte = new MedicaoOrdenavel(71.0, dia, atual.dtFinalAtendimento(), 2L);
        assertSame(turnoSeguinte, FatoMedicaoUnificadoQuery.maisRecente(atual, turnoSeguinte));
        final MedicaoOrdenavel empate = new MedicaoOrdenavel(72.0, dia, atual.dtFinalAtendimento(), 1L);
        assertSame(empate, FatoMedicaoUnificadoQuery.maisRecente(atual, empate));
    }
}
