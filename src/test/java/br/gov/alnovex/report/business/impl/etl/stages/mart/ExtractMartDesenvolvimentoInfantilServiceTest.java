/*
 * Runs the whole runner over two children and checks each child's development mart row. Child 1,
 * born 2025-06-10, has two in-person consultations by a CBO 223565 professional, two home visits
 * by a CBO 515105 professional, and procedure 0101040059 on 2026-01-05. Child 2, born 2026-10-01,
 * has only a newborn visit. Each expected count and date is derived from these birth dates and
 * fact dates.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.gov.alnovex.report.business.impl.etl.MartTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ExtractMartDesenvolvimentoInfantilServiceTest extends MartTestSupport {

    @Test
    void escreveIndicadoresDeDesenvolvimentoInfantil() throws Exception {
        insert("tb_dim_cbo", "co_seq_dim_cbo", 1, "nu_cbo", "223565");
        insert("tb_dim_cbo", "co_seq_dim_cbo", 2, "nu_cbo", "515105");
        // Identifier 2 is PRESENCIAL in TipoParticipacaoAtendimentoEnum, so both of child 1's
        // consultations are in person.
        insert("tb_dim_tipo_participacao_atend", "co_seq_dim_tp_particip_atend", 1, "nu_identificador", "2");
        insert("tb_dim_procedimento", "co_seq_dim_procedimento", 1, "co_proced", "0101040059");
        cidadao(1, "2025-06-10", "FEMININO");
        cidadao(2, "2026-10-01", "MASCULINO");
        insert("tb_fat_atendimento_individual", "co_fat_cidadao_pec", 1, "co_dim_tempo", tempo("2025-06-20"),
                "co_dim_cbo_1", 1, "co_dim_tp_particip_cidadao", 1);
        insert("tb_fat_atendimento_individual", "co_fat_cidadao_pec", 1, "co_dim_tempo", tempo("2025-09-01"),
                "co_dim_cbo_1", 1, "co_dim_tp_particip_cidadao", 1, "nu_peso", 6.2, "nu_altura", 0.62);
        for (String dia : new String[] {"2025-06-15", "2025-07-15"}) {
            insert("tb_fat_visita_domiciliar", "co_fat_cidadao_pec", 1, "co_dim_tempo", tempo(dia), "co_dim_cbo", 2,
                    "st_acomp_crianca", 1);
        }
        insert("tb_fat_proced_atend_proced", "co_fat_cidadao_pec", 1, "co_dim_tempo", tempo("2026-01-05"),
                "co_dim_procedimento", 1);
        insert("tb_fat_visita_domiciliar", "co_fat_cidadao_pec", 2, "co_dim_tempo", tempo("2026-10-05"), "co_dim_cbo", 2,
                "st_acomp_recem_nascido", 1);

        executarRunner();

        final Map<String, Object> linha = linha("tb_mrt_desenv_infantil", 1);
        // From birth on 2025-06-10 to the first consultation on 2025-06-20 is 10 days.
        assertEquals(10, linha.get("nu_idade_primeira_conslt_dias"));
        assertEquals(2, linha.get("nu_consultas_ate_24m"));
        // Only the 2025-09-01 consultation carries both weight and height, so one measurement is
        // counted.
        assertEquals(1, linha.get("nu_medicoes_peso_altura_24m"));
        assertEquals(2, linha.get("nu_visitas_dom_24m"));
        assertEquals(data("2025-06-15"), linha.get("dt_primeira_visita_acs_tacs"));
        assertEquals(data("2025-07-15"), linha.get("dt_segunda_visita_acs_tacs"));
        assertEquals(data("2025-06-20"), linha.get("dt_primeira_conslt_presencial"));
        // The procedure on 2026-01-05 falls after six months of age (2025-12-10) and before
        // twelve, so it counts as the one dose in this window.
        assertEquals(1, linha.get("nu_doses_vit_a_6a11m"));
        // Birth plus 30 days gives 2025-07-10, and plus six months gives 2025-12-10. For child 2,
        // the same steps give 2026-10-31 and 2027-04-01.
        assertEquals(data("2025-07-10"), linha.get("dt_30_dias_vida"));
        assertEquals(data("2025-12-10"), linha.get("dt_6_meses_vida"));
        assertNull(linha.get("dt_proxima_expiracao"));

        final Map<String, Object> recemNascido = linha("tb_mrt_desenv_infantil", 2);
        // Child 2 has no consultation, so the first-consultation age is null and the consultation
        // and dose counts are zero.
        assertNull(recemNascido.get("nu_idade_primeira_conslt_dias"));
        assertEquals(0, recemNascido.get("nu_consultas_ate_24m"));
        assertEquals(1, recemNascido.get("nu_visitas_dom_24m"));
        assertEquals(data("2026-10-05"), recemNascido.get("dt_primeira_visita_acs_tacs"));
        assertNull(recemNascido.get("dt_segunda_visita_acs_tacs"));
        assertEquals(0, recemNascido.get("nu_doses_vit_a_6a11m"));
        assertEquals(data("2026-10-31"), recemNascido.get("dt_30_dias_vida"));
        assertEquals(data("2027-04-01"), recemNascido.get("dt_6_meses_vida"));
        // Six months after the newborn visit on 2026-10-05 is 2027-04-05.
        assertEquals(data("2027-04-05"), recemNascido.get("dt_proxima_expiracao"));
    }
}
