/*
 * Checks proximaExpiracao, which adds the period to each date and returns the earliest resulting
 * expiry after the reference as a java.sql.Date.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Date;
import java.time.LocalDate;
import java.time.Period;
import java.util.List;

import org.junit.jupiter.api.Test;

class AcompanhamentoCondicaoHelperTest {

    private static final LocalDate REFERENCIA = LocalDate.of(2026, 12, 18);

    @Test
    void proximaExpiracaoEhAMenorExpiracaoFutura() {
        // 2024-01-10 + 36 months = 2027-01-10, which is earlier than 2025-06-01 + 36 months =
        // 2028-06-01, so it wins.
        assertEquals(Date.valueOf("2027-01-10"), AcompanhamentoCondicaoHelper.proximaExpiracao(
                List.of(LocalDate.of(2025, 6, 1), LocalDate.of(2024, 1, 10)), Period.ofMonths(36), REFERENCIA));
        // 2023-12-18 + 36 months lands exactly on the reference and is not counted as future. An
        // empty list also yields null.
        assertNull(AcompanhamentoCondicaoHelper.proximaExpiracao(
                List.of(LocalDate.of(2023, 12, 18), LocalDate.of(2020, 1, 1)), Period.ofMonths(36), REFERENCIA));
        assertNull(AcompanhamentoCondicaoHelper.proximaExpiracao(List.of(), Period.ofMonths(36), REFERENCIA));
    }
}
