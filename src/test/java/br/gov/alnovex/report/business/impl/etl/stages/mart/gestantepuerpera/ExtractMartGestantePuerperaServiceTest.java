/*
 * Runs the pipeline over pregnancy scenarios and checks tb_mrt_gestante_puerpera. In the first
 * test two women share identical attendances and problem records, but only citizen 1 has a
 * prenatal row with a DUM source. Citizen 2 ends with st_gestante_puerpera 0 and no mart row at
 * all. The second test shows that a later problem record carrying a CID closes the pregnancy and
 * sets the puerperium end.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.gestantepuerpera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.gov.alnovex.report.business.impl.etl.MartTestSupport;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExtractMartGestantePuerperaServiceTest extends MartTestSupport {

    @Test
    void escreveIndicadoresDeGestantePuerpera() throws Exception {
        insert("tb_dim_cbo", "co_seq_dim_cbo", 1, "nu_cbo", "223505");
        insert("tb_dim_ciap", "co_seq_dim_ciap", 1, "nu_ciap", "W78");
        insert("tb_dim_procedimento", "co_seq_dim_procedimento", 1, "co_proced", "0214010082");
        cidadao(1, "1995-03-03", "FEMININO");
        cidadao(2, "1996-04-04", "FEMININO");
        insert("tb_pre_natal", "co_fat_cidadao_pec", 1, "tp_fonte_idade_gestacional", "DUM");
        // Both citizens get the same attendance and two problem records, so the prenatal row is
        // the only difference between them.
        for (long cidadao : new long[] {1, 2}) {
            insert("tb_fat_atendimento_individual", "co_fat_cidadao_pec", cidadao, "co_dim_tempo", tempo("2026-06-10"),
                    "co_dim_tempo_dum", tempo("2026-05-01"), "co_dim_cbo_1", 1,
                    "dt_final_atendimento", Timestamp.valueOf("2026-06-10 10:00:00"));
            for (String dia : new String[] {"2026-06-10", "2026-09-20"}) {
                insert("tb_fat_atd_ind_problemas", "co_fat_cidadao_pec", cidadao, "co_dim_tempo", tempo(dia),
                        "co_dim_cbo_1", 1, "co_dim_ciap", 1);
            }
        }
        insert("tb_fat_exame", "co_fat_cidadao_pec", 1, "co_dim_procedimento", 1, "dt_avaliacao", data("2026-06-15"));

        executarRunner();

        final Map<String, Object> linha = linha("tb_mrt_gestante_puerpera", 1);
        assertEquals(data("2026-05-01"), linha.get("dt_ultima_dum"));
        // The DPP is the DUM plus 280 days: 2026-05-01 + 280 = 2027-02-05.
        assertEquals(data("2027-02-05"), linha.get("dt_dpp_cronologica"));
        assertEquals("DUM", linha.get("tp_fonte_idade_gestacional"));
        assertEquals(2, linha.get("nu_consultas_pre_natal"));
        // 12 weeks after 2026-05-01 is 2026-07-24. So only the 2026-06-10 consultation is early,
        // while both consultations count in the total.
        assertEquals(1, linha.get("nu_consultas_prim_12_sem"));
        assertEquals(data("2026-09-20"), linha.get("dt_ult_consulta_pre_natal"));
        // The 2026-06-15 exam with the seeded procedure sets the first-trimester syphilis flag.
        // There is no HIV exam, so st_hiv_1_tri is 0.
        assertEquals(1, linha.get("st_sifilis_1_tri"));
        assertEquals(0, linha.get("st_hiv_1_tri"));
        assertEquals(0, linha.get("st_sifilis_3_tri"));

        // The condition flag and the missing mart row together show that matching attendances
        // alone do not make citizen 2 pregnant.
        assertEquals(0, linha("tb_mrt_condicoes_saude", 2).get("st_gestante_puerpera"));
        assertTrue(linhas("select 1 from tb_mrt_gestante_puerpera where co_fat_cidadao_pec = 2").isEmpty());
    }

    @Test
    void encerraGestacaoPeloCidDeAbortoIncompleto() throws Exception {
        insert("tb_dim_cbo", "co_seq_dim_cbo", 1, "nu_cbo", "223505");
        insert("tb_dim_ciap", "co_seq_dim_ciap", 1, "nu_ciap", "W78");
        insert("tb_dim_cid", "co_seq_dim_cid", 1, "nu_cid", "O034");
        cidadao(1, "1995-03-03", "FEMININO");
        insert("tb_pre_natal", "co_fat_cidadao_pec", 1, "tp_fonte_idade_gestacional", "DUM");
        insert("tb_fat_atendimento_individual", "co_fat_cidadao_pec", 1, "co_dim_tempo", tempo("2026-10-01"),
                "co_dim_tempo_dum", tempo("2026-09-01"), "co_dim_cbo_1", 1,
                "dt_final_atendimento", Timestamp.valueOf("2026-10-01 10:00:00"));
        insert("tb_fat_atd_ind_problemas", "co_fat_cidadao_pec", 1, "co_dim_tempo", tempo("2026-10-01"),
                "co_dim_cbo_1", 1, "co_dim_ciap", 1);
        // This second record on 2026-12-01 carries a CID instead of a CIAP, and its day becomes
        // dt_desfecho_gestacao.
        insert("tb_fat_atd_ind_problemas", "co_fat_cidadao_pec", 1, "co_dim_tempo", tempo("2026-12-01"),
                "co_dim_cbo_1", 1, "co_dim_cid", 1);

        executarRunner();

        final Map<String, Object> linha = linha("tb_mrt_gestante_puerpera", 1);
        assertEquals(data("2026-12-01"), linha.get("dt_desfecho_gestacao"));
        // The puerperium ends 42 days after the outcome: 2026-12-01 + 42 = 2027-01-12.
        assertEquals(data("2027-01-12"), linha.get("dt_fim_puerperio"));
    }
}
