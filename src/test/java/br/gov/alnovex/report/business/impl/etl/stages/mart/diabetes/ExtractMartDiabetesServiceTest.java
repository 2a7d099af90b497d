/*
 * Seeds dimensions and facts for two men, runs the pipeline and checks the diabetes mart row for
 * each. Citizen 1 has an exam with a numeric result, a procedure fact and two problem-list
 * consultations. Citizen 2 has only an active problem, so it still gets a row, but with null dates
 * and a zero consultation count.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.diabetes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.gov.alnovex.report.business.impl.etl.MartTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ExtractMartDiabetesServiceTest extends MartTestSupport {

    @Test
    void escreveIndicadoresDeDiabetes() throws Exception {
        insert("tb_dim_cbo", "co_seq_dim_cbo", 1, "nu_cbo", "223505");
        insert("tb_dim_ciap", "co_seq_dim_ciap", 1, "nu_ciap", "T90");
        insert("tb_dim_procedimento", "co_seq_dim_procedimento", 1, "co_proced", "0202010503");
        insert("tb_dim_procedimento", "co_seq_dim_procedimento", 2, "co_proced", "0301040095");
        cidadao(1, "1965-05-05", "MASCULINO");
        cidadao(2, "1975-07-07", "MASCULINO");
        // The evaluation date is expected in dt_exame_hemoglobina_glicada and the request date in
        // dt_solicitacao_hemoglobin_glcd. The result 7.2 is expected unchanged.
        insert("tb_fat_exame", "co_fat_cidadao_pec", 1, "co_dim_procedimento", 1,
                "dt_solicitacao", data("2026-08-01"), "dt_avaliacao", data("2026-08-20"), "vl_resultado", 7.2);
        insert("tb_fat_proced_atend_proced", "co_fat_cidadao_pec", 1, "co_dim_procedimento", 2, "co_dim_tempo", tempo("2026-09-15"));
        for (String dia : new String[] {"2026-06-01", "2026-11-02"}) {
            insert("tb_fat_atd_ind_problemas", "co_fat_cidadao_pec", 1, "co_dim_tempo", tempo(dia), "co_dim_cbo_1", 1, "co_dim_ciap", 1);
        }
        // Citizen 2 reaches the mart only through this active problem; there are no attendance
        // facts for it.
        insert("tb_fat_cidadao_problema", "co_fat_cidadao_pec", 2, "co_dim_ciap", 1, "st_ativo", 1);

        executarRunner();

        final Map<String, Object> linha = linha("tb_mrt_diabetes", 1);
        assertEquals(7.2, linha.get("vl_hemoglobina_glicada"));
        assertEquals(data("2026-08-20"), linha.get("dt_exame_hemoglobina_glicada"));
        assertEquals(data("2026-08-01"), linha.get("dt_solicitacao_hemoglobin_glcd"));
        assertEquals(data("2026-09-15"), linha.get("dt_avaliacao_pes"));
        // Both consultations, on 2026-06-01 and 2026-11-02, count toward the 36-month total, and
        // the later one is the last consultation.
        assertEquals(2, linha.get("nu_consultas_diabetes_36_meses"));
        assertEquals(data("2026-11-02"), linha.get("dt_ultima_consulta_diabetes"));
        // This equals the earlier consultation, 2026-06-01, plus 36 months. The later facts would
        // expire after it.
        assertEquals(data("2029-06-01"), linha.get("dt_proxima_expiracao"));

        final Map<String, Object> semFatos = linha("tb_mrt_diabetes", 2);
        assertNull(semFatos.get("vl_hemoglobina_glicada"));
        assertNull(semFatos.get("dt_exame_hemoglobina_glicada"));
        assertNull(semFatos.get("dt_solicitacao_hemoglobin_glcd"));
        assertNull(semFatos.get("dt_avaliacao_pes"));
        // With no consultations the count is 0, not null, while every date stays null.
        assertEquals(0, semFatos.get("nu_consultas_diabetes_36_meses"));
        assertNull(semFatos.get("dt_ultima_consulta_diabetes"));
        assertNull(semFatos.get("dt_proxima_expiracao"));
    }
}
