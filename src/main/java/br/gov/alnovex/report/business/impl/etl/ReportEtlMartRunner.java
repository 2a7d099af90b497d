/*
 * This is the command-line entry of the mart stage. main parses the optional date and builds the
 * Spring context from ReportEtlConfiguration. It then calls prepararBanco and executar, in that
 * order, so every mart is empty before any processor runs. executar takes each bean listed in
 * PROCESSADORES, in list order, and runs all of its pages. It prints one line per processor with
 * the number of pages. An ETLException ends the run with exit status 1. Other exceptions leave
 * main uncaught.
 */
package br.gov.alnovex.report.business.impl.etl;

import br.gov.alnovex.report.business.api.etl.ETLException;
import br.gov.alnovex.report.business.impl.etl.context.ReportEtlChannelContext;
import br.gov.alnovex.report.business.impl.etl.core.CollectionPagedProcessor;
import br.gov.alnovex.report.business.impl.etl.stages.mart.ExtractMartCondicoesSaudeService;
import br.gov.alnovex.report.business.impl.etl.stages.mart.ExtractMartDesenvolvimentoInfantilService;
import br.gov.alnovex.report.business.impl.etl.stages.mart.ExtractMartSaudeMulherService;
import br.gov.alnovex.report.business.impl.etl.stages.mart.ExtractMartVacinaService;
import br.gov.alnovex.report.business.impl.etl.stages.mart.diabetes.ExtractMartDiabetesService;
import br.gov.alnovex.report.business.impl.etl.stages.mart.gestantepuerpera.ExtractMartGestantePuerperaService;
import br.gov.alnovex.report.business.impl.etl.stages.mart.hipertensao.ExtractMartHipertensaoService;
import br.gov.alnovex.report.business.impl.etl.stages.mart.idoso.ExtractMartIdosoService;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbMrtCondicoesSaude;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbMrtDesenvInfantil;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbMrtDiabetes;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbMrtGestantePuerpera;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbMrtHipertensao;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbMrtIdoso;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbMrtSaudeMulher;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbMrtVacina;
import br.gov.bradebex.esus.sql.query.SQLContext;

import com.querydsl.sql.RelationalPath;

import java.io.PrintStream;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Starts the mart stage: {@code args[0]} is the reference date (ISO, default today). Applies
 * {@code schema.sql}, empties the marts and runs the eight processors in order.
 */
public final class ReportEtlMartRunner {

    /** The health-conditions mart goes first: the others read the themes it writes. */
    static final List<Class<? extends CollectionPagedProcessor<?>>> PROCESSADORES = List.of(
            ExtractMartCondicoesSaudeService.class,
            ExtractMartHipertensaoService.class,
            ExtractMartDiabetesService.class,
            ExtractMartIdosoService.class,
            ExtractMartSaudeMulherService.class,
            ExtractMartDesenvolvimentoInfantilService.class,
            ExtractMartGestantePuerperaService.class,
            ExtractMartVacinaService.class);

    /**
     * These are the tables that prepararBanco empties, one per entry of PROCESSADORES and in the
     * same order.
     */
    private static final List<RelationalPath<?>> MARTS = List.of(
            QTbMrtCondicoesSaude.tbMrtCondicoesSaude,
            QTbMrtHipertensao.tbMrtHipertensao,
            QTbMrtDiabetes.tbMrtDiabetes,
            QTbMrtIdoso.tbMrtIdoso,
            QTbMrtSaudeMulher.tbMrtSaudeMulher,
            QTbMrtDesenvInfantil.tbMrtDesenvInfantil,
            QTbMrtGestantePuerpera.tbMrtGestantePuerpera,
            QTbMrtVacina.tbMrtVacina);

    /**
     * The class holds only static entry points, so no instance is created.
     */
    private ReportEtlMartRunner() {
    }

    public static void main(final String[] args) {
        // A malformed argument makes LocalDate.parse throw DateTimeParseException. That is not an
        // ETLException, so it escapes main and the context is never built.
        final LocalDate dataReferencia = args.length > 0 ? LocalDate.parse(args[0]) : LocalDate.now();
        // Try-with-resources closes the context before the catch block runs, so the context is
        // already closed when System.exit(1) is reached.
        try (AnnotationConfigApplicationContext context = criarContexto()) {
            prepararBanco(context);
            executar(context, dataReferencia, System.out);
        } catch (ETLException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    public static AnnotationConfigApplicationContext criarContexto() {
        return new AnnotationConfigApplicationContext(ReportEtlConfiguration.class);
    }

    /** Applies schema.sql and empties the mart tables: each run rebuilds them. */
    public static void prepararBanco(final ApplicationContext context) {
        // The script runs against the DataSource bean before any delete, so the mart tables exist
        // by the time they are emptied.
        new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(context.getBean(DataSource.class));
        final SQLContext sqlContext = context.getBean(SQLContext.class);
        // Each delete has no where clause, so it removes every row of its mart.
        MARTS.forEach(mart -> sqlContext.delete(mart).execute());
    }

    public static void executar(final ApplicationContext context, final LocalDate dataReferencia, final PrintStream saida)
            throws ETLException {
        // A single channel context is shared by every processor of the run. Page sizes come from
        // the Spring Environment, so -D overrides apply.
        final ReportEtlChannelContext channelContext = new ReportEtlChannelContext(dataReferencia, context.getEnvironment());
        // An ETLException from any processor leaves this loop at once. Later processors do not
        // run, and no line is printed for the failing one.
        for (final Class<? extends CollectionPagedProcessor<?>> tipo : PROCESSADORES) {
            // Beans are looked up by class, so each type must resolve to a single bean in the
            // context.
            final CollectionPagedProcessor<?> processador = context.getBean(tipo);
            saida.println(tipo.getSimpleName() + ": " + executar(processador, channelContext) + " pages");
        }
    }

    /**
     * The type parameter ties each page to the processor that produced it. The wildcard-typed
     * caller could not pass the page back itself.
     */
    private static <T> int executar(final CollectionPagedProcessor<T> processador, final ReportEtlChannelContext channelContext)
            throws ETLException {
        // pages is called once, and the same collection is both iterated and counted.
        final Collection<T> paginas = processador.pages(channelContext);
        for (final T pagina : paginas) {
            processador.process(channelContext, pagina);
        }
        // The count is the number of pages returned. The boolean returned by process plays no part
        // in it.
        return paginas.size();
    }
}
