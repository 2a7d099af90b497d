/*
 * Runs the pipeline over a pregnant woman and an older man, then checks both the condition flags
 * and the vaccination mart. Citizen 1 has five vaccination records but only three rows are
 * expected: the earlier imuno 33 dose and the imuno 15 dose are absent. Rows are read in
 * application-date order to check the one-year expiry of the imuno 33 dose and the gestational age
 * of the imuno 57 dose.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.gov.alnovex.report.business.impl.etl.MartTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExtractMartVacinaServiceTest extends MartTestSupport {

    @Test
    void escreveUmaLinhaPorDoseMantida() throws Exception {
        cidadao(1, "1995-06-15", "FEMININO");
        cidadao(2, "1950-01-01", "MASCULINO");
        // The prenatal row with a DUM source plus the attendance carrying co_dim_tempo_dum is what
        // makes citizen 1 count as pregnant, asserted below through st_gestante_puerpera.
        insert("tb_pre_natal", "co_fat_cidadao_pec", 1, "tp_fonte_idade_gestacional", "DUM");
        insert("tb_fat_atendimento_individual", "co_fat_cidadao_pec", 1, "co_dim_tempo", tempo("2026-05-20"),
                "co_dim_tempo_dum", tempo("2026-05-01"));
        vacina(1, "33", "2025-11-01");
        vacina(1, "33", "2026-04-10");
        vacina(1, "57", "2026-10-09");
        vacina(1, "67", "2015-01-01");
        vacina(1, "15", "2026-06-01");

        executarRunner();

        final Map<String, Object> condicoes = linha("tb_mrt_condicoes_saude", 1);
        assertEquals(1, condicoes.get("st_saude_mulher"));
        assertEquals(1, condicoes.get("st_gestante_puerpera"));
        assertEquals(1, linha("tb_mrt_condicoes_saude", 2).get("st_idoso"));

        // Ordering by dt_vacina_aplicada gives a fixed index for each dose: 2015 first, then April
        // 2026, then October 2026.
        final List<Map<String, Object>> linhas = linhas("select * from tb_mrt_vacina order by dt_vacina_aplicada");
        assertEquals(3, linhas.size());
        assertEquals(67, linhas.get(0).get("nu_identificador_imuno"));
        assertEquals(data("2015-01-01"), linhas.get(0).get("dt_vacina_aplicada"));
        assertNull(linhas.get(0).get("dt_proxima_expiracao"));
        assertEquals(33, linhas.get(1).get("nu_identificador_imuno"));
        assertEquals(data("2026-04-10"), linhas.get(1).get("dt_vacina_aplicada"));
        // 2026-04-10 plus one year gives 2027-04-10. The 2015 dose has no expiry at all.
        assertEquals(data("2027-04-10"), linhas.get(1).get("dt_proxima_expiracao"));
        assertEquals(57, linhas.get(2).get("nu_identificador_imuno"));
        assertEquals(data("2026-10-09"), linhas.get(2).get("dt_vacina_aplicada"));
        // 2026-05-01 to 2026-10-09 is 161 days, and 161 / 7 = 23 whole weeks.
        assertEquals(23, linhas.get(2).get("nu_idade_gestacional_semanas"));
        // co_fat_cidadao_pec comes back as a Long, so it is compared with Long.valueOf(1) rather
        // than an int literal.
        assertTrue(linhas.stream().allMatch(l -> Long.valueOf(1).equals(l.get("co_fat_cidadao_pec"))));
        // Three distinct surrogate keys show that each kept dose got its own sequence value.
        assertEquals(3, linhas.stream().map(l -> l.get("co_seq_mrt_vacina")).distinct().count());
    }

    /**
     * Inserts one vaccination fact for a citizen, with the imuno code as a string and the day
     * converted by data.
     */
    private void vacina(final long cidadao, final String imuno, final String dia) {
        insert("tb_fat_vacinacao", "co_fat_cidadao_pec", cidadao, "nu_identificador_imuno", imuno,
                "dt_vacina_aplicada", data(dia));
    }
}
