/*
 * Checks two static calculators of ExtractMartGestantePuerperaService directly with dates, without
 * a database.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.gestantepuerpera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class TrimestresGestacaoTest {

    private static final LocalDate INICIO_3_TRI = LocalDate.of(2026, 11, 13);

    @Test
    void exameDoTerceiroTrimestre() {
        final List<LocalDate> exames = List.of(LocalDate.of(2026, 11, 20));
        // The result is 2 when the reference is before the third-trimester start. It is 0 when no
        // exam falls between that start and the reference, as with a reference equal to the start
        // and an exam on 2026-11-20. It is 1 when an exam falls in that span. A null list gives 0.
        assertEquals(2, ExtractMartGestantePuerperaService.verificarExame3Tri(exames, INICIO_3_TRI, INICIO_3_TRI.minusDays(1)));
        assertEquals(0, ExtractMartGestantePuerperaService.verificarExame3Tri(exames, INICIO_3_TRI, INICIO_3_TRI));
        assertEquals(1, ExtractMartGestantePuerperaService.verificarExame3Tri(exames, INICIO_3_TRI, LocalDate.of(2026, 12, 18)));
        assertEquals(0, ExtractMartGestantePuerperaService.verificarExame3Tri(null, INICIO_3_TRI, LocalDate.of(2026, 12, 18)));
    }

    @Test
    void idadeGestacionalNoDesfechoEmDias() {
        final LocalDate inicio = LocalDate.of(2026, 5, 1);
        // The age at outcome is the day count from start to outcome, and 0 on the same day. It is
        // null when the outcome is before the start or the start is missing.
        assertEquals(280, ExtractMartGestantePuerperaService.calcularIdadeGestacionalDesfecho(inicio, inicio.plusDays(280)));
        assertEquals(0, ExtractMartGestantePuerperaService.calcularIdadeGestacionalDesfecho(inicio, inicio));
        assertNull(ExtractMartGestantePuerperaService.calcularIdadeGestacionalDesfecho(inicio, inicio.minusDays(1)));
        assertNull(ExtractMartGestantePuerperaService.calcularIdadeGestacionalDesfecho(null, inicio));
    }
}
