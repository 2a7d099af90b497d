/*
 * Builds the vaccination mart rows for citizens followed under four monitoring themes. The ETL
 * framework calls pages to load those citizens' ids and split them into chunks, then calls process
 * once per chunk. For each chunk, process starts the dose query in the background, loads pregnancy
 * data meanwhile, and then joins both results. Each dose then goes through its immunobiological's
 * window rule. Influenza doses are kept only within twelve months of the reference date and get a
 * next-expiration date. DTPA doses are limited to the pregnancy period when pregnancy data exists
 * and carry the gestational age in weeks. Kept doses become records with fresh sequence ids, which
 * are batched in one context and flushed at the end of the chunk.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart;

import br.gov.alnovex.report.business.api.etl.ETLException;
import br.gov.alnovex.report.business.api.etl.context.ReportEtlContext;
import br.gov.alnovex.report.business.impl.etl.context.EtlSequenceManager;
import br.gov.alnovex.report.business.impl.etl.context.ReportEtlChannelContext;
import br.gov.alnovex.report.business.impl.etl.context.ReportEtlContextFactory;
import br.gov.alnovex.report.business.impl.etl.core.CollectionPagedProcessor;
import br.gov.alnovex.report.business.impl.etl.core.concurrent.EtlAsyncExecutor;
import br.gov.alnovex.report.business.impl.etl.stages.mart.gestantepuerpera.GestantePuerperaUnificadoDto;
import br.gov.alnovex.report.business.impl.etl.stages.mart.gestantepuerpera.GestantePuerperaUnificadoLoader;
import br.gov.alnovex.report.business.impl.etl.stages.mart.helper.AcompanhamentoCondicaoHelper;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoVacinacaoQuery;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.MartCondicoesSaudeQuery;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbMrtVacina;
import br.gov.bradebex.esus.sql.q4.TableColumnSequences;
import br.gov.bradebex.esus.sql.q4.util.Record;
import br.ufsc.bridge.pec.backend.module.vacinacao.GrupoImunobiologico;

import com.google.common.collect.Lists;

import java.sql.Date;
import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Holds only final injected collaborators and static constants; every value that varies per page
 * is local to process.
 */
@Component
public class ExtractMartVacinaService implements CollectionPagedProcessor<List<Long>> {

    private static final Logger log = LoggerFactory.getLogger(ExtractMartVacinaService.class);

    /**
     * Themes whose followed citizens form the population that pages splits into chunks.
     */
    public static final Set<TematicaAcompanhamentoEnum> TEMATICAS = Collections.unmodifiableSet(EnumSet.of(
            TematicaAcompanhamentoEnum.IDOSO,
            TematicaAcompanhamentoEnum.SAUDE_MULHER,
            TematicaAcompanhamentoEnum.DESENVOLVIMENTO_INFANTIL,
            TematicaAcompanhamentoEnum.GESTANTE_PUERPERA
    ));

    /**
     * Fallback number of citizens per page, passed to getProcessorPageSize as its default.
     */
    private static final int DEFAULT_PAGE_SIZE = 500;

    /**
     * Influenza tem elegibilidade anual.
     */
    private static final Period JANELA_INFLUENZA = Period.ofMonths(12);

    /**
     * Imunobiológicos do grupo DTPA, cujas doses são registradas com a idade gestacional na aplicação.
     */
    private static final Set<Long> DTPA = Set.of(GrupoImunobiologico.DTPA.getImunobiologicoIds());

    /**
     * Universo de imunobiológicos tracked pelo MART de vacinas, derivado de {@link GrupoImunobiologico}.
     */
    private static final Set<String> TODOS_IMUNOBIOLOGICOS = Arrays.stream(GrupoImunobiologico.values())
            .flatMap(g -> Arrays.stream(g.getImunobiologicoIds()))
            .map(String::valueOf)
            .collect(Collectors.toUnmodifiableSet());

    private final GestantePuerperaUnificadoLoader gestantePuerperaUnificadoLoader;
    private final ReportEtlContextFactory reportEtlContextFactory;
    private final EtlAsyncExecutor asyncExecutor;
    private final MartCondicoesSaudeQuery martCondicoesSaudeQuery;
    private final FatoVacinacaoQuery fatoVacinacaoQuery;
    private final EtlSequenceManager etlSequenceManager;

    @Override
    public Collection<List<Long>> pages(ReportEtlChannelContext context) throws ETLException {
        final List<Long> cidadaos = martCondicoesSaudeQuery.loadCidadaosByTematicas(TEMATICAS);
        // Lists.partition yields consecutive views of the list, each of the page size except
        // possibly the last. For example, 1,200 citizens with size 500 give pages of 500, 500 and
        // 200. An empty list yields no pages.
        return Lists.partition(cidadaos, context.getProcessorPageSize(this, DEFAULT_PAGE_SIZE));
    }

    @Override
    public boolean process(ReportEtlChannelContext context, List<Long> coFatCidadaos) throws ETLException {
        final CompletableFuture<Map<Long, List<FatoVacinacaoQuery.VacinaAplicadaEtlDto>>> vacinasByFatCidadaoFuture =
                asyncExecutor.executeOnSmallTask(() -> fatoVacinacaoQuery
                        .loadVacinasAplicadasByFatCidadao(coFatCidadaos, TODOS_IMUNOBIOLOGICOS));
        final Map<Long, GestantePuerperaUnificadoDto> gestantePuerperaByFatCidadao =
                gestantePuerperaUnificadoLoader.loadByCoFatCidadaos(coFatCidadaos);
        final Map<Long, List<FatoVacinacaoQuery.VacinaAplicadaEtlDto>> vacinasByFatCidadao;
        try {
            // Blocks until the background query finishes; any failure inside it arrives as an
            // ExecutionException.
            vacinasByFatCidadao = vacinasByFatCidadaoFuture.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new ETLException("Erro ao carregar vacinas (thread interrompida)", e);
        } catch (ExecutionException e) {
            throw new ETLException("Erro ao carregar vacinas", e);
        }

        // One context collects every record of the page; they are written in batches and completed
        // by the flush at the end.
        final ReportEtlContext ctx = reportEtlContextFactory.create();
        final LocalDate dataAtual = context.getDataReferencia();
        // Rules are rebuilt per call because the Influenza window and open-ended DTPA windows
        // capture this reference date.
        final Map<Long, RegraJanela> regrasPorImuno = regrasPorImuno(dataAtual);

        for (Long coFatCidadaoPec : coFatCidadaos) {
            // A citizen without pregnancy data gets a null snapshot, which turns off the DTPA
            // window filter and yields no gestational age.
            final ContextoCidadao contexto = new ContextoCidadao(gestantePuerperaByFatCidadao.get(coFatCidadaoPec));

            // Citizens absent from the dose map contribute no records.
            for (FatoVacinacaoQuery.VacinaAplicadaEtlDto vacina : vacinasByFatCidadao.getOrDefault(coFatCidadaoPec, Collections.emptyList())) {
                final Long imunoId = Long.valueOf(vacina.nuIdentificadorImuno());
                final RegraJanela regra = regrasPorImuno.get(imunoId);

                // Stays null for ids without a rule and for DTPA, whose rule never yields an
                // expiration.
                Date dataProximaExpiracao = null;
                if (regra != null) {
                    //O filtro de vigência só se aplica a doses que têm elegibilidade (Influenza/DTPA).
                    if (vacina.dtVacinaAplicada() == null) {
                        // A dose without an application date cannot be tested against a window, so
                        // it is dropped. Doses whose id has no rule are kept even when undated.
                        continue;
                    }
                    final LocalDate dataVacina = vacina.dtVacinaAplicada().toLocalDate();
                    final LocalDateRange intervaloInteresse = regra.intervaloInteresse().apply(contexto);
                    // A null range means no filter for this citizen, while VAZIO rejects every
                    // date.
                    if (intervaloInteresse != null && !intervaloInteresse.contains(dataVacina)) {
                        continue; // dose fora da vigência de trackeamento (anterior/posterior)
                    }
                    if (regra.dataExpiracao() != null) {
                        dataProximaExpiracao = regra.dataExpiracao().apply(dataVacina);
                    }
                }

                // Computed for every DTPA dose that reaches this point. For example, a dose given
                // 20 days after the pregnancy start gives 2, because partial weeks are truncated.
                final Integer idadeGestacionalSemanas = DTPA.contains(imunoId)
                        ? contexto.idadeGestacionalEmSemanas(vacina.dtVacinaAplicada())
                        : null;

                ctx.insertBatch(criarRegistro(coFatCidadaoPec, vacina, dataProximaExpiracao, idadeGestacionalSemanas));
            }
        }

        // Writes the records still batched; the method returns true once this completes.
        ctx.flush();
        return true;
    }

    /**
     * Maps each immunobiological id to its window rule. Influenza ids keep doses from the
     * reference date minus twelve months up to the reference date, both ends inclusive, and derive
     * the next expiration from the dose date and the same twelve months. DTPA ids keep doses
     * inside intervaloDtpa and never get an expiration. Ids in neither group get no rule, and
     * their doses are not filtered.
     */
    private Map<Long, RegraJanela> regrasPorImuno(LocalDate dataAtual) {
        final Map<Long, RegraJanela> regras = new HashMap<>();
        registrar(regras, GrupoImunobiologico.INFLUENZA, new RegraJanela(
                c -> new LocalDateRange(dataAtual.minus(JANELA_INFLUENZA), dataAtual),
                dataVacina -> AcompanhamentoCondicaoHelper.proximaExpiracao(dataVacina, JANELA_INFLUENZA)
        ));
        // Registered after Influenza, so an id present in both groups keeps the Influenza rule
        // because registrar uses putIfAbsent.
        registrar(regras, GrupoImunobiologico.DTPA, new RegraJanela(
                c -> intervaloDtpa(c.gestante(), dataAtual),
                dataVacina -> null
        ));
        return regras;
    }

    /**
     * Vigência de trackeamento da DTPA: do início da gestação
     * até o desfecho (ou a data atual, se a gestação ainda está em curso).
     * Doses fora dessa janela não geram registro.
     * Sem dados de gestação no cidadão → null (nenhum filtro de vigência);
     * gestação sem início conhecido → intervalo vazio (nenhuma DTPA é trackeada).
     */
    static LocalDateRange intervaloDtpa(GestantePuerperaUnificadoDto gestante, LocalDate dataAtual) {
        if (gestante == null) {
            return null;
        }
        if (gestante.getInicioGestacao() == null) {
            return LocalDateRange.VAZIO;
        }
        // An ongoing pregnancy stays open up to the reference date, so with start S and no
        // outcome, doses from S through the reference date pass.
        final LocalDate fim = gestante.getDesfecho() != null ? gestante.getDesfecho() : dataAtual;
        return new LocalDateRange(gestante.getInicioGestacao(), fim);
    }

    /**
     * Assigns the same rule instance to every id of the group; an id that is already mapped keeps
     * its earlier rule.
     */
    private static void registrar(Map<Long, RegraJanela> regras, GrupoImunobiologico grupo, RegraJanela regra) {
        for (Long id : grupo.getImunobiologicoIds()) {
            regras.putIfAbsent(id, regra);
        }
    }

    /**
     * Per-id rule. The first function gives a citizen's dose window (null means no filter), and
     * the second derives the next expiration from the dose date (null means none).
     */
    private record RegraJanela(Function<ContextoCidadao, LocalDateRange> intervaloInteresse,
                               Function<LocalDate, Date> dataExpiracao) {
    }

    /**
     * Intervalo que envolve o trackeamento de uma dose. {@code inicio}/{@code fim} nulos significam vigência
     * aberta. {@link #VAZIO} nunca contém data alguma.
     */
    record LocalDateRange(LocalDate inicio, LocalDate fim) {
        /**
         * The start lies after the end, so no date can be both not before MAX and not after MIN,
         * and contains is false for every date.
         */
        static final LocalDateRange VAZIO = new LocalDateRange(LocalDate.MAX, LocalDate.MIN);

        /**
         * Both ends are inclusive, and a null end leaves that side open; for example, a dose on
         * the range's start day passes.
         */
        boolean contains(LocalDate data) {
            return (inicio == null || !data.isBefore(inicio))
                    && (fim == null || !data.isAfter(fim));
        }
    }

    /**
     * Snapshot do estado de gestação de um cidadão relevante para o trackeamento de doses.
     */
    private record ContextoCidadao(GestantePuerperaUnificadoDto gestante) {
        /**
         * Semanas completas entre o início da gestação e a data de aplicação;
         * null = sem gestação, sem início de gestação ou data ausente.
         */
        Integer idadeGestacionalEmSemanas(Date data) {
            if (gestante == null || gestante.getInicioGestacao() == null || data == null) {
                return null;
            }
            // WEEKS.between counts whole weeks truncated toward zero, so a date before the start
            // gives zero or a negative count.
            return (int) ChronoUnit.WEEKS.between(gestante.getInicioGestacao(), data.toLocalDate());
        }
    }

    /**
     * Maps one dose onto a new mart row. The primary key comes from the column's sequence through
     * etlSequenceManager, so each call consumes one sequence value.
     */
    private Record criarRegistro(Long coFatCidadaoPec,
                                 FatoVacinacaoQuery.VacinaAplicadaEtlDto vacina,
                                 Date dataProximaExpiracao,
                                 Integer idadeGestacionalSemanas) throws ETLException {
        final Record record = new Record(QTbMrtVacina.tbMrtVacina);
        record.set(QTbMrtVacina.tbMrtVacina.coSeqMrtVacina,
                etlSequenceManager.sequenceNextValue(TableColumnSequences.sequenceOfColumn(QTbMrtVacina.tbMrtVacina.coSeqMrtVacina)));
        record.set(QTbMrtVacina.tbMrtVacina.coFatCidadaoPec, coFatCidadaoPec);
        record.set(QTbMrtVacina.tbMrtVacina.nuIdentificadorImuno, Integer.valueOf(vacina.nuIdentificadorImuno()));
        record.set(QTbMrtVacina.tbMrtVacina.noDose, vacina.sgDose());
        record.set(QTbMrtVacina.tbMrtVacina.nuOrdemDose, vacina.nuOrdemDose());
        record.set(QTbMrtVacina.tbMrtVacina.dtVacinaAplicada, vacina.dtVacinaAplicada());
        record.set(QTbMrtVacina.tbMrtVacina.noImunobiologico, vacina.noImunobiologico());
        record.set(QTbMrtVacina.tbMrtVacina.sgImunobiologico, vacina.sgImunobiologico());
        // Null for doses whose rule gives no expiration or that have no rule.
        record.set(QTbMrtVacina.tbMrtVacina.dtProximaExpiracao, dataProximaExpiracao);
        // Null unless the dose is DTPA and the citizen has a pregnancy start and the dose has a
        // date.
        record.set(QTbMrtVacina.tbMrtVacina.nuIdadeGestacionalSemanas, idadeGestacionalSemanas);
        return record;
    }

    /**
     * Constructor injection of the six collaborators that pages and process use.
     */
    public ExtractMartVacinaService(
            final GestantePuerperaUnificadoLoader gestantePuerperaUnificadoLoader,
            final ReportEtlContextFactory reportEtlContextFactory,
            final EtlAsyncExecutor asyncExecutor,
            final MartCondicoesSaudeQuery martCondicoesSaudeQuery,
            final FatoVacinacaoQuery fatoVacinacaoQuery,
            final EtlSequenceManager etlSequenceManager
    ) {
        this.gestantePuerperaUnificadoLoader = gestantePuerperaUnificadoLoader;
        this.reportEtlContextFactory = reportEtlContextFactory;
        this.asyncExecutor = asyncExecutor;
        this.martCondicoesSaudeQuery = martCondicoesSaudeQuery;
        this.fatoVacinacaoQuery = fatoVacinacaoQuery;
        this.etlSequenceManager = etlSequenceManager;
    }
}
