package br.gov.alnovex.report.business.impl.etl;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Base of the tests that run on PostgreSQL: the Spring context the runner builds (one per JVM), a
 * database emptied before each test, and short ways to seed facts and read mart rows.
 */
public abstract class MartTestSupport {

    protected static final LocalDate REFERENCIA = LocalDate.of(2026, 12, 18);

    protected static final AnnotationConfigApplicationContext CONTEXT = ReportEtlMartRunner.criarContexto();

    protected final JdbcTemplate jdbc = new JdbcTemplate(CONTEXT.getBean(DataSource.class));

    @BeforeEach
    void limparBanco() {
        ReportEtlMartRunner.prepararBanco(CONTEXT);
        final List<String> tabelas = jdbc.queryForList(
                "select tablename from pg_tables where schemaname = 'public'", String.class);
        jdbc.execute("truncate " + String.join(", ", tabelas) + " restart identity");
    }

    /** Runs the eight processors as the runner does. */
    protected void executarRunner() throws Exception {
        ReportEtlMartRunner.executar(CONTEXT, REFERENCIA, System.out);
    }

    /** Inserts one row: {@code insert("tb_x", "col_a", 1, "col_b", "v")}. */
    protected void insert(final String tabela, final Object... colunasEValores) {
        final List<Object> colunas = IntStream.range(0, colunasEValores.length / 2).mapToObj(i -> colunasEValores[2 * i]).toList();
        final Object[] valores = IntStream.range(0, colunasEValores.length / 2).mapToObj(i -> colunasEValores[2 * i + 1]).toArray();
        jdbc.update("insert into " + tabela + " (" + colunas.stream().map(String::valueOf).collect(Collectors.joining(", "))
                + ") values (" + String.join(", ", Collections.nCopies(colunas.size(), "?")) + ")", valores);
    }

    /** A linked citizen: fact id = citizen id. */
    protected void cidadao(final long id, final String nascimento, final String sexo) {
        insert("tb_fat_cidadao_pec", "co_seq_fat_cidadao_pec", id, "co_cidadao", id);
        insert("tb_ods_cidadaos_vinculados", "co_cidadao", id,
                "dt_nascimento", nascimento != null ? LocalDate.parse(nascimento) : null, "no_sexo", sexo);
    }

    /** The dim-tempo key of an ISO date. */
    protected static long tempo(final String data) {
        return Long.parseLong(data.replace("-", ""));
    }

    protected static java.sql.Date data(final String data) {
        return java.sql.Date.valueOf(data);
    }

    protected Map<String, Object> linha(final String mart, final long coFatCidadaoPec) {
        return jdbc.queryForMap("select * from " + mart + " where co_fat_cidadao_pec = ?", coFatCidadaoPec);
    }

    protected List<Map<String, Object>> linhas(final String sql, final Object... args) {
        return jdbc.queryForList(sql, args);
    }
}
