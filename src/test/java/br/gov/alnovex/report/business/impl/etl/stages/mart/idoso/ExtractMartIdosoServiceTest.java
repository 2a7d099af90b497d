/*
 * Runs the pipeline for two older citizens and checks tb_mrt_idoso: IVCF result, weight and height
 * measurements, home visits, last consultation and expiry. Citizen 2 has no IVCF facts, giving
 * st_ivcf 0 and null result fields.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.idoso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.gov.alnovex.report.business.impl.etl.MartTestSupport;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExtractMartIdosoServiceTest extends MartTestSupport {

    @Test
    void escreveIndicadoresDeIdoso() throws Exception {
        insert("tb_dim_cbo", "co_seq_dim_cbo", 1, "nu_cbo", "225142");
        insert("tb_dim_cbo", "co_seq_dim_cbo", 2, "nu_cbo", "515105");
        cidadao(1, "1950-03-03", "FEMININO");
        cidadao(2, "1955-04-04", "MASCULINO");
        // Of three IVCF rows, the 2026-07-01 row with result 20 is expected. The row with no
        // dt_resultado and result 5 does not win.
        insert("tb_fat_ivcf", "co_fat_cidadao_pec", 1, "dt_resultado", Timestamp.valueOf("2025-03-01 10:00:00"), "nu_resultado", 12);
        insert("tb_fat_ivcf", "co_fat_cidadao_pec", 1, "dt_resultado", Timestamp.valueOf("2026-07-01 10:00:00"), "nu_resultado", 20);
        insert("tb_fat_ivcf", "co_fat_cidadao_pec", 1, "nu_resultado", 5);
        // Only the 2026-05-05 attendance has both weight and height; the next one has weight
        // alone. So the 12-month count is 1.
        insert("tb_fat_atendimento_individual", "co_fat_cidadao_pec", 1, "co_dim_tempo", tempo("2026-05-05"), "co_dim_cbo_1", 1,
                "nu_peso", 70.0, "nu_altura", 1.60);
        insert("tb_fat_atendimento_individual", "co_fat_cidadao_pec", 1, "co_dim_tempo", tempo("2026-06-06"), "co_dim_cbo_1", 1,
                "nu_peso", 71.0);
        // This attendance has no measurements, but its day is still the last consultation.
        insert("tb_fat_atendimento_individual", "co_fat_cidadao_pec", 1, "co_dim_tempo", tempo("2026-11-20"), "co_dim_cbo_1", 1);
        // Both visits count within 36 months. The 2025-01-15 visit is far more than 30 days before
        // 2026-10-01, so it becomes the second-last.
        for (String dia : new String[] {"2026-10-01", "2025-01-15"}) {
            insert("tb_fat_visita_domiciliar", "co_fat_cidadao_pec", 1, "co_dim_tempo", tempo(dia), "co_dim_cbo", 2);
        }

        executarRunner();

        final Map<String, Object> linha = linha("tb_mrt_idoso", 1);
        assertEquals(1, linha.get("st_ivcf"));
        assertEquals(20, linha.get("nu_ivcf_resultado"));
        assertEquals(1, linha.get("nu_medicoes_peso_altura_12m"));
        assertEquals(2, linha.get("nu_visitas_dom_idoso_36_meses"));
        assertEquals(data("2026-10-01"), linha.get("dt_ultima_visita_dom_idoso"));
        assertEquals(data("2025-01-15"), linha.get("dt_penultima_visita_dom_idoso"));
        assertEquals(data("2026-11-20"), linha.get("dt_ultima_consulta"));
        // This equals the 2026-05-05 full measurement plus 12 months.
        assertEquals(data("2027-05-05"), linha.get("dt_proxima_expiracao"));

        final Map<String, Object> semIvcf = linha("tb_mrt_idoso", 2);
        assertEquals(0, semIvcf.get("st_ivcf"));
        assertNull(semIvcf.get("nu_ivcf_resultado"));
        assertNull(semIvcf.get("dt_ivcf_resultado"));
    }
}
