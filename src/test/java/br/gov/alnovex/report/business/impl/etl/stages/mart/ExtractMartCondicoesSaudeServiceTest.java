/*
 * Seeds three citizens and runs the health-conditions processor page by page, checking which
 * citizens it pages and the flags, last weight and expiry dates it writes. Citizen 1 has an active
 * K86 problem and a consultation with weight by a CBO 225142 professional. Citizen 2 is a child
 * with only a home visit. Citizen 3 already has a mart row and no facts.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.gov.alnovex.report.business.impl.etl.MartTestSupport;
import br.gov.alnovex.report.business.impl.etl.context.ReportEtlChannelContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExtractMartCondicoesSaudeServiceTest extends MartTestSupport {

    @Test
    void escreveCondicoesSaude() throws Exception {
        insert("tb_dim_cbo", "co_seq_dim_cbo", 1, "nu_cbo", "225142");
        insert("tb_dim_ciap", "co_seq_dim_ciap", 1, "nu_ciap", "K86");
        cidadao(1, "1970-05-10", "FEMININO");
        cidadao(2, "2025-01-01", "MASCULINO");
        cidadao(3, "1980-01-01", "MASCULINO");
        insert("tb_fat_cidadao_problema", "co_fat_cidadao_pec", 1, "co_dim_ciap", 1, "st_ativo", 1);
        insert("tb_fat_atendimento_individual", "co_fat_cidadao_pec", 1, "co_dim_tempo", tempo("2026-03-01"), "co_dim_cbo_1", 1,
                "nu_peso", 70.5);
        insert("tb_fat_visita_domiciliar", "co_fat_cidadao_pec", 2);
        insert("tb_mrt_condicoes_saude", "co_fat_cidadao_pec", 3);

        final ExtractMartCondicoesSaudeService processador = CONTEXT.getBean(ExtractMartCondicoesSaudeService.class);
        final ReportEtlChannelContext channelContext = new ReportEtlChannelContext(REFERENCIA, CONTEXT.getEnvironment());
        final Collection<List<Long>> paginas = processador.pages(channelContext);
        // Citizen 3 has only a pre-existing mart row and is not expected among the pages, so only
        // 1 and 2 come back.
        assertEquals(List.of(1L, 2L), paginas.stream().flatMap(List::stream).toList());
        for (List<Long> pagina : paginas) {
            processador.process(channelContext, pagina);
        }

        final Map<String, Object> mulher = linha("tb_mrt_condicoes_saude", 1);
        assertEquals(1, mulher.get("st_hipertensao"));
        assertEquals(1, mulher.get("st_saude_mulher"));
        assertEquals(0, mulher.get("st_idoso"));
        // The weight 70.5 is expected back as the text "70.5".
        assertEquals("70.5", mulher.get("nu_ultimo_peso"));
        assertEquals(data("2026-03-01"), mulher.get("dt_ultima_medicao_peso"));
        // 2030-05-10 is the 60th birthday of a woman born 1970-05-10. For the child born
        // 2025-01-01, 2030-01-01 below is the fifth birthday.
        assertEquals(data("2030-05-10"), mulher.get("dt_proxima_expiracao"));

        final Map<String, Object> crianca = linha("tb_mrt_condicoes_saude", 2);
        assertEquals(1, crianca.get("st_desenvolvimento_infantil"));
        assertEquals(data("2030-01-01"), crianca.get("dt_proxima_expiracao"));
        // The child's only visit was seeded without a co_dim_tempo, so no last-visit date is
        // expected.
        assertNull(crianca.get("dt_ultima_visita"));
    }
}
