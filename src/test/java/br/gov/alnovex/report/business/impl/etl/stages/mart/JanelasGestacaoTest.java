/*
 * Checks two static date-window helpers against a fixed reference day, without a database.
 * intervaloDtpa of ExtractMartVacinaService gives the range from pregnancy start to the outcome
 * date, or to the reference day when there is no outcome. fimPuerperioFuturo of
 * ExtractMartCondicoesSaudeService gives the day after the puerperium end only while that end is
 * not before the reference.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.gov.alnovex.report.business.impl.etl.stages.mart.gestantepuerpera.GestantePuerperaUnificadoDto;
import br.gov.bradebex.esus.model.res.prenatal.FonteIdadeGestacionalEnum;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class JanelasGestacaoTest {

    private static final LocalDate REFERENCIA = LocalDate.of(2026, 12, 18);
    private static final LocalDate INICIO = LocalDate.of(2026, 5, 1);

    /**
     * Builds a DTO with DUM as the source and inicio passed in two positions. Only the start,
     * outcome and puerperium-end dates vary between cases.
     */
    private static GestantePuerperaUnificadoDto gestante(LocalDate inicio, LocalDate desfecho, LocalDate fimPuerperio) {
        return new GestantePuerperaUnificadoDto(1L, inicio, FonteIdadeGestacionalEnum.DUM, inicio, null, null, null, desfecho, fimPuerperio);
    }

    @Test
    void intervaloDtpaVaiDoInicioDaGestacaoAoDesfechoOuAReferencia() {
        assertNull(ExtractMartVacinaService.intervaloDtpa(null, REFERENCIA));
        // A pregnancy with no start still yields a non-null range, but that range must not contain
        // the reference day.
        assertFalse(ExtractMartVacinaService.intervaloDtpa(gestante(null, null, null), REFERENCIA).contains(REFERENCIA));
        assertEquals(new ExtractMartVacinaService.LocalDateRange(INICIO, REFERENCIA),
                ExtractMartVacinaService.intervaloDtpa(gestante(INICIO, null, null), REFERENCIA));
        // With an outcome on 2026-11-01 the range ends there, even though the puerperium runs 42
        // days further.
        final LocalDate desfecho = LocalDate.of(2026, 11, 1);
        assertEquals(new ExtractMartVacinaService.LocalDateRange(INICIO, desfecho),
                ExtractMartVacinaService.intervaloDtpa(gestante(INICIO, desfecho, desfecho.plusDays(42)), REFERENCIA));
    }

    @Test
    void fimPuerperioFuturoEhODiaSeguinteAoFimQuandoAindaVem() {
        // An end equal to the reference still counts as ahead, so the result is 2026-12-19. An end
        // one day earlier, no outcome, or no DTO all give null.
        assertEquals(REFERENCIA.plusDays(1), ExtractMartCondicoesSaudeService.fimPuerperioFuturo(gestante(INICIO, INICIO, REFERENCIA), REFERENCIA));
        assertNull(ExtractMartCondicoesSaudeService.fimPuerperioFuturo(gestante(INICIO, INICIO, REFERENCIA.minusDays(1)), REFERENCIA));
        assertNull(ExtractMartCondicoesSaudeService.fimPuerperioFuturo(gestante(INICIO, null, null), REFERENCIA));
        assertNull(ExtractMartCondicoesSaudeService.fimPuerperioFuturo(null, REFERENCIA));
    }
}
