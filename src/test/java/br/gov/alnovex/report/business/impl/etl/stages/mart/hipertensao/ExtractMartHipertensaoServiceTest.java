/*
 * Runs the pipeline for two men and checks the hypertension mart. Citizen 1 has problem records
 * under two CBOs, three flagged home visits, and one attendance with blood pressure, weight and
 * height. Citizen 2 has only an active problem and must get a row with zero counts and null dates.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.hipertensao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.gov.alnovex.report.business.impl.etl.MartTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ExtractMartHipertensaoServiceTest extends MartTestSupport {

    @Test
    void escreveIndicadoresDeHipertensao() throws Exception {
        insert("tb_dim_cbo", "co_seq_dim_cbo", 1, "nu_cbo", "225142");
        insert("tb_dim_cbo", "co_seq_dim_cbo", 2, "nu_cbo", "515105");
        insert("tb_dim_ciap", "co_seq_dim_ciap", 1, "nu_ciap", "K86");
        cidadao(1, "1960-03-03", "MASCULINO");
        cidadao(2, "1970-04-04", "MASCULINO");
        for (String dia : new String[] {"2024-02-01", "2026-10-05"}) {
            insert("tb_fat_atd_ind_problemas", "co_fat_cidadao_pec", 1, "co_dim_tempo", tempo(dia), "co_dim_cbo_1", 1, "co_dim_ciap", 1);
        }
        // Three problem records exist but the expected count is 2. This one, under CBO 2, is left
        // out, while both CBO 1 records count.
        insert("tb_fat_atd_ind_problemas", "co_fat_cidadao_pec", 1, "co_dim_tempo", tempo("2026-11-01"), "co_dim_cbo_1", 2, "co_dim_ciap", 1);
        // The days are inserted out of order. 2026-11-30 must still be the last visit, and
        // 2026-09-01 the second-last, because 2026-11-10 is only 20 days before the last.
        for (String dia : new String[] {"2026-11-30", "2026-11-10", "2026-09-01"}) {
            insert("tb_fat_visita_domiciliar", "co_fat_cidadao_pec", 1, "co_dim_tempo", tempo(dia), "co_dim_cbo", 2,
                    "st_acomp_pessoa_hipertensao", 1);
        }
        // One attendance with both pressures gives one measurement. The same attendance's weight
        // and height give the measurement date.
        insert("tb_fat_atendimento_individual", "co_fat_cidadao_pec", 1, "co_dim_tempo", tempo("2026-10-05"), "co_dim_cbo_1", 1,
                "nu_pressao_sistolica", 130, "nu_pressao_diastolica", 85, "nu_peso", 80.0, "nu_altura", 1.75);
        insert("tb_fat_cidadao_problema", "co_fat_cidadao_pec", 2, "co_dim_ciap", 1, "st_ativo", 1);

        executarRunner();

        final Map<String, Object> linha = linha("tb_mrt_hipertensao", 1);
        assertEquals(2, linha.get("nu_consultas_hipert_36_meses"));
        assertEquals(data("2026-10-05"), linha.get("dt_ultima_consulta_hipertensao"));
        assertEquals(3, linha.get("nu_visitas_dom_hipert_36_meses"));
        assertEquals(data("2026-11-30"), linha.get("dt_ultima_visita_dom_hipert"));
        assertEquals(data("2026-09-01"), linha.get("dt_penultima_visita_dom_hipert"));
        assertEquals(1, linha.get("nu_medicoes_pa_36_meses"));
        assertEquals(data("2026-10-05"), linha.get("dt_ultima_medicao_peso_altura"));
        // This equals 2024-02-01 + 36 months = 2027-02-01.
        assertEquals(data("2027-02-01"), linha.get("dt_proxima_expiracao"));

        final Map<String, Object> semFatos = linha("tb_mrt_hipertensao", 2);
        // The active problem alone puts citizen 2 in the mart, with 0 for each count.
        assertEquals(1, semFatos.get("st_problema_ativo"));
        assertEquals(0, semFatos.get("nu_consultas_hipert_36_meses"));
        assertEquals(0, semFatos.get("nu_visitas_dom_hipert_36_meses"));
        assertEquals(0, semFatos.get("nu_medicoes_pa_36_meses"));
        assertNull(semFatos.get("dt_ultima_consulta_hipertensao"));
        assertNull(semFatos.get("dt_ultima_medicao_peso_altura"));
        assertNull(semFatos.get("dt_proxima_expiracao"));
    }
}
