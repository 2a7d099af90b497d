/*
 * Seeds procedure dimension rows and two women, runs the whole mart pipeline through
 * executarRunner, and checks each woman's row in tb_mrt_saude_mulher. Citizen 1 gets a requested
 * and an evaluated cytology procedure, an HIV rapid test and a requested mammography. Each of
 * those lands in its own date column, and columns with no matching fact stay null. Citizen 2 has
 * no facts and must come out with every column null apart from its key and update timestamp.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.gov.alnovex.report.business.impl.etl.MartTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ExtractMartSaudeMulherServiceTest extends MartTestSupport {

    /**
     * Used both to seed the procedure description and to check that ds_proc_solic_colo_ut holds
     * this description text rather than the procedure code.
     */
    private static final String CITOPATOLOGICO = "EXAME CITOPATOLOGICO CERVICO-VAGINAL/MICROFLORA";

    @Test
    void escreveIndicadoresDeSaudeDaMulher() throws Exception {
        insert("tb_dim_procedimento", "co_seq_dim_procedimento", 1, "co_proced", "0203010086", "ds_proced", CITOPATOLOGICO);
        insert("tb_dim_procedimento", "co_seq_dim_procedimento", 2, "co_proced", "0214010040", "ds_proced", "TESTE RAPIDO PARA HIV");
        insert("tb_dim_procedimento", "co_seq_dim_procedimento", 3, "co_proced", "0204030188", "ds_proced", "MAMOGRAFIA BILATERAL");
        cidadao(1, "1980-05-05", "FEMININO");
        cidadao(2, "1990-06-06", "FEMININO");
        // The same procedure id 1 is requested on 2026-02-02 and evaluated on 2026-03-03. The
        // solicitado and avaliado columns feed different mart dates, so the two days must not be
        // mixed up.
        insert("tb_fat_atd_ind_procedimentos", "co_fat_cidadao_pec", 1, "co_dim_tempo", tempo("2026-02-02"),
                "co_dim_procedimento_solicitado", 1);
        insert("tb_fat_atd_ind_procedimentos", "co_fat_cidadao_pec", 1, "co_dim_tempo", tempo("2026-03-03"),
                "co_dim_procedimento_avaliado", 1);
        // The HIV date comes from tb_fat_proced_atend_proced, keyed by co_dim_procedimento, not
        // from the individual-procedure table. A 2025 date still fills dt_hiv.
        insert("tb_fat_proced_atend_proced", "co_fat_cidadao_pec", 1, "co_dim_tempo", tempo("2025-08-08"), "co_dim_procedimento", 2);
        insert("tb_fat_atd_ind_procedimentos", "co_fat_cidadao_pec", 1, "co_dim_tempo", tempo("2026-04-04"),
                "co_dim_procedimento_solicitado", 3);

        executarRunner();

        final Map<String, Object> linha = linha("tb_mrt_saude_mulher", 1);
        assertEquals(data("2026-02-02"), linha.get("dt_ult_solic_ca_colo_ut"));
        assertEquals(CITOPATOLOGICO, linha.get("ds_proc_solic_colo_ut"));
        assertEquals(data("2026-03-03"), linha.get("dt_ult_aval_ca_colo_ut"));
        assertEquals(data("2025-08-08"), linha.get("dt_hiv"));
        assertEquals(data("2026-04-04"), linha.get("dt_ult_solic_ca_mama"));
        // These indicators have no seeded fact for citizen 1, so each must stay null. The column
        // name is passed as the failure message.
        for (String coluna : new String[] {"dt_ultima_consulta", "dt_sifilis", "dt_hepatite_b", "dt_hepatite_c",
                "dt_ult_solic_hpv_colo_ut", "dt_ult_aval_hpv_colo_ut", "dt_ult_aval_ca_mama"}) {
            assertNull(linha.get(coluna), coluna);
        }

        // Walks every column of citizen 2's row, so any mart column that gets a non-null value for
        // a citizen without facts fails here. The key and update timestamp are exempt.
        linha("tb_mrt_saude_mulher", 2).forEach((coluna, valor) -> {
            if (!coluna.equals("co_fat_cidadao_pec") && !coluna.equals("dt_atualizacao")) {
                assertNull(valor, coluna);
            }
        });
    }
}
