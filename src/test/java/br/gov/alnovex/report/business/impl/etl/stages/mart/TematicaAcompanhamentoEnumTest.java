/*
 * Table-checks the eligibility rules and the age-boundary lookup of TematicaAcompanhamentoEnum.
 * The DadosElegibilidadeTematica builder sets only the fields each case needs. elegiveis maps age
 * in years and months, sex, gender identity and problem flags to a set of themes.
 * proximaTransicaoEtaria returns the first birthday-based boundary after the reference date, or
 * null when none is ahead.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart;

import static br.gov.alnovex.report.business.impl.etl.stages.mart.TematicaAcompanhamentoEnum.DESENVOLVIMENTO_INFANTIL;
import static br.gov.alnovex.report.business.impl.etl.stages.mart.TematicaAcompanhamentoEnum.HIPERTENSAO;
import static br.gov.alnovex.report.business.impl.etl.stages.mart.TematicaAcompanhamentoEnum.IDOSO;
import static br.gov.alnovex.report.business.impl.etl.stages.mart.TematicaAcompanhamentoEnum.SAUDE_MULHER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.gov.alnovex.report.business.impl.etl.stages.mart.TematicaAcompanhamentoEnum.DadosElegibilidadeTematica;

import java.time.LocalDate;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TematicaAcompanhamentoEnumTest {

    private static final LocalDate REFERENCIA = LocalDate.of(2026, 12, 18);

    @Test
    void elegiveisSegueIdadeSexoEProblemas() {
        // A 56-year-old woman with hypertension gets both HIPERTENSAO and SAUDE_MULHER. A
        // 70-year-old woman gets only IDOSO, so SAUDE_MULHER has an upper age.
        assertEquals(Set.of(HIPERTENSAO, SAUDE_MULHER), TematicaAcompanhamentoEnum.elegiveis(
                DadosElegibilidadeTematica.builder().idadeAnos(56).idadeMeses(672L).sexo("FEMININO").problemaHipertensao(true).build()));
        assertEquals(Set.of(IDOSO), TematicaAcompanhamentoEnum.elegiveis(
                DadosElegibilidadeTematica.builder().idadeAnos(60).idadeMeses(720L).sexo("MASCULINO").build()));
        // Sex MASCULINO with identidadeGenero HOMEM_TRANS still yields SAUDE_MULHER, so gender
        // identity is weighed alongside sex.
        assertEquals(Set.of(SAUDE_MULHER), TematicaAcompanhamentoEnum.elegiveis(
                DadosElegibilidadeTematica.builder().idadeAnos(25).idadeMeses(300L).sexo("MASCULINO").identidadeGenero("HOMEM_TRANS").build()));
        assertEquals(Set.of(IDOSO), TematicaAcompanhamentoEnum.elegiveis(
                DadosElegibilidadeTematica.builder().idadeAnos(70).idadeMeses(840L).sexo("FEMININO").build()));
        // 59 months is still DESENVOLVIMENTO_INFANTIL, while 60 months gives an empty set. A
        // record with sex but no age is eligible for nothing.
        assertEquals(Set.of(DESENVOLVIMENTO_INFANTIL), TematicaAcompanhamentoEnum.elegiveis(
                DadosElegibilidadeTematica.builder().idadeAnos(4).idadeMeses(59L).build()));
        assertEquals(Set.of(), TematicaAcompanhamentoEnum.elegiveis(
                DadosElegibilidadeTematica.builder().idadeAnos(5).idadeMeses(60L).build()));
        assertEquals(Set.of(), TematicaAcompanhamentoEnum.elegiveis(
                DadosElegibilidadeTematica.builder().sexo("FEMININO").build()));
    }

    @Test
    void proximaTransicaoEtariaEhAPrimeiraFronteiraAFrente() {
        // Someone born 1970-05-10 is 56 on the reference day, so the next boundary is the 60th
        // birthday, 2030-05-10. A child born 2025-01-01 next crosses at 5 years, on 2030-01-01.
        assertEquals(LocalDate.of(2030, 5, 10), TematicaAcompanhamentoEnum.proximaTransicaoEtaria(LocalDate.of(1970, 5, 10), REFERENCIA));
        assertEquals(LocalDate.of(2030, 1, 1), TematicaAcompanhamentoEnum.proximaTransicaoEtaria(LocalDate.of(2025, 1, 1), REFERENCIA));
        // Someone turning 70 the day after the reference gets that day. Someone turning 70 on the
        // reference day gets null, so a boundary on the reference day is not ahead and 70 is the
        // last boundary.
        assertEquals(LocalDate.of(2026, 12, 19), TematicaAcompanhamentoEnum.proximaTransicaoEtaria(LocalDate.of(1956, 12, 19), REFERENCIA));
        assertNull(TematicaAcompanhamentoEnum.proximaTransicaoEtaria(LocalDate.of(1956, 12, 18), REFERENCIA));
        assertNull(TematicaAcompanhamentoEnum.proximaTransicaoEtaria(null, REFERENCIA));
    }
}
