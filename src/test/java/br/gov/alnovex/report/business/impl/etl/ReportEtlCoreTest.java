/*
 * Checks three core behaviours of the ETL on the shared PostgreSQL context. A failed query inside
 * a page aborts that page before any mart row is written. Page sizes come from per-processor
 * environment properties. A flushed record writes its null columns, and a second flush adds no
 * row. Each test starts from the database the base class empties.
 */
package br.gov.alnovex.report.business.impl.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.gov.alnovex.report.business.api.etl.ETLException;
import br.gov.alnovex.report.business.api.etl.context.ReportEtlContext;
import br.gov.alnovex.report.business.impl.etl.context.ReportEtlChannelContext;
import br.gov.alnovex.report.business.impl.etl.context.ReportEtlContextFactory;
import br.gov.alnovex.report.business.impl.etl.stages.mart.ExtractMartCondicoesSaudeService;
import br.gov.alnovex.report.business.impl.etl.stages.mart.ExtractMartVacinaService;
import br.gov.alnovex.report.business.impl.etl.stages.mart.idoso.ExtractMartIdosoService;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbMrtHipertensao;
import br.gov.bradebex.esus.sql.q4.util.Record;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

class ReportEtlCoreTest extends MartTestSupport {

    /**
     * Built on the context's own environment, so paging uses whatever sizes that environment sets
     * unless a test builds another channel.
     */
    private final ReportEtlChannelContext channel = new ReportEtlChannelContext(REFERENCIA, CONTEXT.getEnvironment());

    @Test
    void falhaDeUmaQueryAbortaAPaginaSemEscreverLinhas() throws Exception {
        cidadao(1, "1950-01-01", "FEMININO");
        final ExtractMartCondicoesSaudeService service = CONTEXT.getBean(ExtractMartCondicoesSaudeService.class);
        // The page is taken before the table is dropped, so paging succeeds and only processing
        // meets the missing table.
        final List<Long> pagina = service.pages(channel).iterator().next();
        jdbc.execute("drop table tb_fat_bolsa_familia");

        final ETLException erro = assertThrows(ETLException.class, () -> service.process(channel, pagina));

        // An ExecutionException cause means the failure came back through a Future and was wrapped
        // in ETLException. The zero count shows the page wrote no partial rows.
        assertInstanceOf(ExecutionException.class, erro.getCause());
        assertEquals(0, jdbc.queryForObject("select count(*) from tb_mrt_condicoes_saude", Integer.class));
    }

    @Test
    void tamanhoDePaginaConfiguradoPorProcessador() throws Exception {
        // Seeds 250 mart rows directly with generate_series. The test expects both processors to
        // page this population, and a size of 100 splits it into 100, 100 and the remaining 50.
        jdbc.update("insert into tb_mrt_condicoes_saude (co_fat_cidadao_pec, st_idoso) select id, 1 from generate_series(1, 250) id");
        final StandardEnvironment ambiente = new StandardEnvironment();
        // addFirst puts the test source ahead of the others, so its keys win. Each key is
        // etl.page-size. followed by the processor's simple class name.
        ambiente.getPropertySources().addFirst(new MapPropertySource("teste", Map.of(
                "etl.page-size.ExtractMartIdosoService", "100", "etl.page-size.ExtractMartVacinaService", "100")));
        final ReportEtlChannelContext configurado = new ReportEtlChannelContext(REFERENCIA, ambiente);

        assertEquals(List.of(100, 100, 50), tamanhos(CONTEXT.getBean(ExtractMartIdosoService.class).pages(configurado)));
        assertEquals(List.of(100, 100, 50), tamanhos(CONTEXT.getBean(ExtractMartVacinaService.class).pages(configurado)));
        // The default channel sets no size for the vaccine processor, and it returns all 250 ids
        // in one page.
        assertEquals(List.of(250), tamanhos(CONTEXT.getBean(ExtractMartVacinaService.class).pages(channel)));
    }

    @Test
    void flushGravaNulosEUmSegundoFlushNaoRepete() {
        final ReportEtlContext etlContext = CONTEXT.getBean(ReportEtlContextFactory.class).create();
        final Record record = new Record(QTbMrtHipertensao.tbMrtHipertensao);
        record.set(QTbMrtHipertensao.tbMrtHipertensao.coFatCidadaoPec, 7L);
        record.set(QTbMrtHipertensao.tbMrtHipertensao.nuConsultasHipert36Meses, 2);
        // The column is set explicitly to null, so the flush must write it as null rather than
        // leave it out.
        record.set(QTbMrtHipertensao.tbMrtHipertensao.dtProximaExpiracao, null);
        etlContext.insertBatch(record);

        etlContext.flush();
        // The second flush must find nothing left to write, which the row count of one below
        // confirms.
        etlContext.flush();

        final Map<String, Object> linha = linha("tb_mrt_hipertensao", 7);
        assertEquals(2, linha.get("nu_consultas_hipert_36_meses"));
        assertNull(linha.get("dt_proxima_expiracao"));
        assertEquals(1, jdbc.queryForObject("select count(*) from tb_mrt_hipertensao", Integer.class));
    }

    private static List<Integer> tamanhos(final java.util.Collection<List<Long>> paginas) {
        return paginas.stream().map(List::size).toList();
    }
}
