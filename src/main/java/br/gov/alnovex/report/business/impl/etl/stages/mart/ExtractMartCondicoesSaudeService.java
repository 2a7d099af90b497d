/*
 * Builds the health-conditions mart: it finds linked citizens who have no mart row yet, splits
 * their ids into pages, and writes one mart record per citizen. `pages` runs the selection once,
 * and the ETL framework then calls `process` for each page. `process` hands the page to
 * `loadIndicadores`, which launches one query per indicator on the async executor and waits for
 * every future. It then merges the per-citizen maps into `IndicadoresDTO` objects, and
 * `criarRecord` maps each DTO to a batched insert. The only state shared between pages is the
 * set of injected collaborators, so pages do not depend on each other's results.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart;

import br.gov.core.common.utils.EsusUtils;
import br.gov.alnovex.report.business.api.etl.ETLException;
import br.gov.alnovex.report.business.api.etl.context.ReportEtlContext;
import br.gov.alnovex.report.business.impl.etl.context.ReportEtlChannelContext;
import br.gov.alnovex.report.business.impl.etl.context.ReportEtlContextFactory;
import br.gov.alnovex.report.business.impl.etl.core.CollectionPagedProcessor;
import br.gov.alnovex.report.business.impl.etl.core.concurrent.EtlAsyncExecutor;
import br.gov.alnovex.report.business.impl.etl.stages.mart.gestantepuerpera.GestantePuerperaUnificadoDto;
import br.gov.alnovex.report.business.impl.etl.stages.mart.gestantepuerpera.GestantePuerperaUnificadoLoader;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatCidadaoPecVinculado;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoAtendimentoUnificadoQuery;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoMedicaoUnificadoQuery;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoPraticaCuidadoQuery;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoProblemaCondicaoUnificadoQuery;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoProcedimentoUnificadoQuery;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoVisitaDomiciliarQuery;
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.OdsCidadaosVinculadosQuery;
import br.gov.alnovex.report.etl.loader.api.bolsafamilia.BolsaFamiliaEtlLoader;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatCidadaoPec;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbMrtCondicoesSaude;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbOdsCidadaosVinculados;
import br.gov.bradebex.esus.sql.q4.util.Record;
import br.gov.bradebex.esus.sql.query.SQLContext;
import br.ufsc.bridge.pec.backend.common.cbo.GrupoCboMapping;
import br.ufsc.bridge.pec.backend.common.condicaosaude.DiabetesConstants;
import br.ufsc.bridge.pec.backend.common.condicaosaude.HipertensaoConstants;
import br.ufsc.bridge.pec.backend.common.util.DateUtils;

import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.time.Period;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ExtractMartCondicoesSaudeService
  implements CollectionPagedProcessor<List<Long>> {

  private static final Logger log = LoggerFactory.getLogger(ExtractMartCondicoesSaudeService.class);

  /** Tamanho padrão da página quando o job/etapa não informa. */
  private static final int DEFAULT_PAGE_SIZE = 100;
  /**
   * Number of decimal places passed to `EsusUtils.formatarDecimalPlano` when weight and height
   * become strings; blood pressure is built as text without it.
   */
  private static final int CASAS_DECIMAIS_MEDICAO = 3;

  /**
   * Used only by `pages` to build the selection query; each indicator lookup goes through its own
   * query or loader collaborator below.
   */
  private final SQLContext sqlContext;
  private final ReportEtlContextFactory reportEtlContextFactory;
  /**
   * Runs the independent indicator queries of `loadIndicadores` concurrently; their futures are
   * resolved together in that method.
   */
  private final EtlAsyncExecutor asyncExecutor;
  private final FatoProblemaCondicaoUnificadoQuery fatoProblemaCondicaoUnificadoQuery;
  private final FatoVisitaDomiciliarQuery fatoVisitaDomiciliarQuery;
  private final FatoMedicaoUnificadoQuery fatoMedicaoUnificadoQuery;
  private final FatoAtendimentoUnificadoQuery fatoAtendimentoUnificadoQuery;
  private final FatoProcedimentoUnificadoQuery fatoProcedimentoUnificadoQuery;
  private final FatoPraticaCuidadoQuery fatoPraticaCuidadoQuery;
  private final OdsCidadaosVinculadosQuery acompCidadaosVinculadosQuery;
  private final BolsaFamiliaEtlLoader bolsaFamiliaEtlLoader;
  private final GestantePuerperaUnificadoLoader gestantePuerperaUnificadoLoader;

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<List<Long>> pages(ReportEtlChannelContext reportEtlChannelContext) throws ETLException {
    // The left join to the mart, kept only where the mart id is null, makes this an anti-join:
    // citizens that already have a mart row are skipped. Ordering by id ascending keeps the page
    // split deterministic between runs over the same data.
    List<Long> cidadaosVinculados = sqlContext.newQuery()
      .select(QTbFatCidadaoPec.tbFatCidadaoPec.coSeqFatCidadaoPec)
      .from(QTbOdsCidadaosVinculados.tbOdsCidadaosVinculados)
      .join(QTbFatCidadaoPec.tbFatCidadaoPec)
      .on(FatCidadaoPecVinculado.doCidadao(
        QTbFatCidadaoPec.tbFatCidadaoPec,
        QTbOdsCidadaosVinculados.tbOdsCidadaosVinculados.coCidadao))
      .leftJoin(QTbMrtCondicoesSaude.tbMrtCondicoesSaude)
      .on(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.coFatCidadaoPec.eq(QTbFatCidadaoPec.tbFatCidadaoPec.coSeqFatCidadaoPec))
      .where(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.coFatCidadaoPec.isNull())
      .orderBy(QTbFatCidadaoPec.tbFatCidadaoPec.coSeqFatCidadaoPec.asc())
      .fetch();

    // Looks up a page size configured for this processor instance and falls back to
    // `DEFAULT_PAGE_SIZE` (100) when none is set.
    int pageSize = reportEtlChannelContext.getProcessorPageSize(this, DEFAULT_PAGE_SIZE);

    // Guava's partition yields consecutive sublists, and only the last one can be shorter. For
    // example, 250 ids with size 100 give pages of 100, 100 and 50; an empty selection gives no
    // pages at all.
    return Lists.partition(cidadaosVinculados, pageSize);
  }

  @Override
  public boolean process(
    ReportEtlChannelContext reportEtlChannelContext,
    List<Long> cidadaosVinculados
  ) throws ETLException {
    // Garante unicidade e remove entradas nulas antes das lookups.
    List<Long> coFatCidadaos = cidadaosVinculados.stream()
      .filter(Objects::nonNull)
      .distinct()
      .toList();
    // Each page gets its own ETL context, so the batch written by `flush` below holds only this
    // page's records.
    final ReportEtlContext reportEtlContext = reportEtlContextFactory.create();
    // Returns one DTO per distinct id, keyed by id; ages and the next-expiration date are computed
    // against the channel's reference date rather than the current date.
    final var indicadoresMap = loadIndicadores(coFatCidadaos, reportEtlChannelContext.getDataReferencia());
    for(final var indicadorDto : indicadoresMap.values()) {
      // Iterates the values of a HashMap, so records are queued in hash order, not in the
      // ascending id order produced by `pages`.
      reportEtlContext.insertBatch(criarRecord(indicadorDto));
    }
    // Pushes the queued batch inserts before the page is reported as processed.
    reportEtlContext.flush();
    return true;
  }

  /**
   * Maps one DTO onto a mart row. Every column is set explicitly, even when the DTO value is null,
   * so nothing depends on column defaults.
   */
  private Record criarRecord(final IndicadoresDTO dto) {
    final var record = new Record(QTbMrtCondicoesSaude.tbMrtCondicoesSaude);
    record.set(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.coFatCidadaoPec, dto.getCoFatCidadaoPec());
    record.set(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.dtUltimoAtendMedico,
        dto.getDataUltimoAtendimentoMedico());
    record.set(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.dtUltimoAtendEnfermagem,
        dto.getDataUltimoAtendimentoEnfermagem());
    record.set(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.dtUltimoAtendOdonto,
        dto.getDataUltimoAtendimentoOdontologico());
    // The overall last-care date is the latest of the medical, nursing and dental dates, computed
    // here rather than stored on the DTO.
    final var dataUltimoAtendimento = DateUtils.maxDate(
        dto.getDataUltimoAtendimentoMedico(),
        dto.getDataUltimoAtendimentoEnfermagem(),
        dto.getDataUltimoAtendimentoOdontologico());
    record.set(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.dtUltimoAtendimento,
        dataUltimoAtendimento);
    record.set(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.dtUltimaVisita,
        dto.getDtUltimaVisita());
    record.set(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.dtUltimoProcedimento,
        dto.getDataUltimoProcedimento());
    // Stores the enum constant name, so renaming a constant of `TipoUltimoProcedimentoEnum`
    // changes the persisted text.
    record.set(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.tpUltimoProcedimento,
        dto.getTipoUltimoProcedimento() != null ? dto.getTipoUltimoProcedimento().name() : null);
    final var ultimaPratica = dto.getUltimaPraticaCuidado();
    // Date and type of a care practice are written together from the same object, so both are null
    // when the practice is absent.
    record.set(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.dtUltimaPraticaCuidado,
        ultimaPratica != null ? ultimaPratica.data() : null);
    record.set(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.tpUltimaPraticaCuidado,
        ultimaPratica != null ? ultimaPratica.tipo().name() : null);
    final var penultimaPratica = dto.getPenultimaPraticaCuidado();
    record.set(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.dtPenultimaPraticaCuidado,
        penultimaPratica != null ? penultimaPratica.data() : null);
    record.set(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.tpPenultimaPraticaCuidado,
        penultimaPratica != null ? penultimaPratica.tipo().name() : null);
    record.set(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.nuUltimoPeso,
        dto.getValorUltimoPeso());
    record.set(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.dtUltimaMedicaoPeso,
        dto.getDataUltimaMedicaoPeso());
    record.set(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.nuUltimaAltura,
        dto.getValorUltimaAltura());
    record.set(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.dtUltimaMedicaoAltura,
        dto.getDataUltimaMedicaoAltura());
    record.set(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.nuUltimaPressaoArterial,
        dto.getValorUltimaPressaoArterial());
    record.set(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.dtUltimaMedicaoPa,
        dto.getDataUltimaMedicaoPa());
    record.set(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.dsVigenciaBolsaFamilia,
        dto.getDsVigenciaBolsaFamilia());
    // Writes every thematic column, with 1 for eligible and 0 otherwise, so an ineligible thematic
    // is stored as 0 and never null. Adding an enum constant adds a column write through its
    // `getColuna()` mapping.
    for (final var tematica : TematicaAcompanhamentoEnum.values()) {
      record.set(tematica.getColuna(), dto.getTematicas().contains(tematica) ? 1 : 0);
    }
    record.set(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.dtProximaExpiracao, dto.getDtProximaExpiracao());
    // The timestamp is taken per record, at the moment the record is built.
    record.set(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.dtAtualizacao,
      new java.sql.Timestamp(System.currentTimeMillis()));
    record.set(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.stLookupEtl, 1);
    return record;
  }

  /**
   * Queries are started first and awaited afterwards, so they overlap in time. Each future yields
   * a map keyed by citizen id, and a citizen missing from a map simply gets null for that
   * indicator. Any failed query surfaces as an `ExecutionException` from `get()` and aborts the
   * whole page with an `ETLException`.
   */
  private Map<Long, IndicadoresDTO> loadIndicadores(
    final List<Long> coFatCidadaos,
    final LocalDate dataReferencia
  ) throws ETLException {
    final var consultaMedicoFuture = asyncExecutor.executeOnSmallTask(
      () -> fatoAtendimentoUnificadoQuery.loadUltimoAtendimentoIndividualByFatCidadao(
        coFatCidadaos,
        GrupoCboMapping.MEDICO.getCbos()
      ));

    // Same query as the medical one, filtered by the nursing CBO group instead. The result feeds
    // only the nursing date column.
    final var consultaEnfermeiroFuture = asyncExecutor.executeOnSmallTask(
      () -> fatoAtendimentoUnificadoQuery.loadUltimoAtendimentoIndividualByFatCidadao(
        coFatCidadaos,
        GrupoCboMapping.ENFERMEIRO.getCbos()
      ));

    // A dental consultation restricted to the dentist CBO group feeds the odontology date column.
    final var consultaDentistaFuture = asyncExecutor.executeOnSmallTask(
      () -> fatoAtendimentoUnificadoQuery.loadUltimaConsultaFAOByFatCidadao(
        coFatCidadaos,
        GrupoCboMapping.CIRURGIAO_DENTISTA.getCbos()
      ));

    // The same consultation lookup without a CBO filter. It is used only as a presence check for
    // the `atendimentoOdontologico` eligibility flag, never as a stored date.
    final var fatoAtendimentoOdontoFuture = asyncExecutor.executeOnSmallTask(
      () -> fatoAtendimentoUnificadoQuery.loadUltimaConsultaFAOByFatCidadao(coFatCidadaos));

    final var ultimaVisitaFuture = asyncExecutor.executeOnSmallTask(
      () -> fatoVisitaDomiciliarQuery.loadDataUltimaVisita(coFatCidadaos));

    final var pesoAlturaFuture = asyncExecutor.executeOnSmallTask(
      () -> fatoMedicaoUnificadoQuery.loadUltimaMedicaoPesoAlturaByFatCidadao(coFatCidadaos));

    // Weight, height and anthropometry procedures are fetched separately because anthropometry
    // later counts toward both weight and height.
    final var ultimaDataPesoProcedFuture = asyncExecutor.executeOnSmallTask(
      () -> fatoProcedimentoUnificadoQuery.loadUltimaDataProcedimentoFPByFatCidadao(
        coFatCidadaos,
        AcompanhamentoCondicoesSaudeConstants.PROCEDIMENTOS_PESO
      ));

    final var ultimaDataAlturaProcedFuture = asyncExecutor.executeOnSmallTask(
      () -> fatoProcedimentoUnificadoQuery.loadUltimaDataProcedimentoFPByFatCidadao(
        coFatCidadaos,
        AcompanhamentoCondicoesSaudeConstants.PROCEDIMENTOS_ALTURA
      ));

    final var ultimaDataAntropometriaProcedFuture = asyncExecutor.executeOnSmallTask(
      () -> fatoProcedimentoUnificadoQuery.loadUltimaDataProcedimentoFPByFatCidadao(
        coFatCidadaos,
        AcompanhamentoCondicoesSaudeConstants.PROCEDIMENTOS_ANTROPOMETRIA
      ));

    final var paFuture = asyncExecutor.executeOnSmallTask(
      () -> fatoMedicaoUnificadoQuery.loadUltimaMedicaoPAByFatCidadao(coFatCidadaos));

    final var ultimaDataPaProcedFuture = asyncExecutor.executeOnSmallTask(
      () -> fatoProcedimentoUnificadoQuery.loadUltimaDataProcedimentoFPByFatCidadao(
        coFatCidadaos,
        AcompanhamentoCondicoesSaudeConstants.PROCEDIMENTOS_PRESSAO_ARTERIAL
      ));

    // Procedure and vaccination lookups take the reference date along with the ids, as does the
    // care-practice lookup below.
    final var ultimoProcedimentoAvulsoFuture = asyncExecutor.executeOnSmallTask(
      () -> fatoProcedimentoUnificadoQuery.loadUltimaDataProcedimentoAvulsoByFatCidadao(coFatCidadaos, dataReferencia));

    final var ultimaVacinacaoAvulsaFuture = asyncExecutor.executeOnSmallTask(
      () -> fatoProcedimentoUnificadoQuery.loadUltimaDataVacinacaoAvulsaByFatCidadao(coFatCidadaos, dataReferencia));

    final var praticasCuidadoFuture = asyncExecutor.executeOnSmallTask(
      () -> fatoPraticaCuidadoQuery.loadPraticasCuidadoByFatCidadao(coFatCidadaos, dataReferencia));

    // Diabetes and hypertension use the same query with different CIAP and CID code sets, and each
    // yields a per-citizen Boolean.
    final var problemaDiabetesFuture = asyncExecutor.executeOnSmallTask(
      () -> fatoProblemaCondicaoUnificadoQuery.loadHasProblemaCondicaoByFatCidadao(
        coFatCidadaos,
        DiabetesConstants.DIABETES_CIAP,
        DiabetesConstants.DIABETES_CID
      ));

    final var problemaHipertensaoFuture = asyncExecutor.executeOnSmallTask(
      () -> fatoProblemaCondicaoUnificadoQuery.loadHasProblemaCondicaoByFatCidadao(
        coFatCidadaos,
        HipertensaoConstants.HIPERTENSAO_CIAP,
        HipertensaoConstants.HIPERTENSAO_CID
      ));

    final var cidadaoVinculadoFuture = asyncExecutor.executeOnSmallTask(
      () -> acompCidadaosVinculadosQuery.loadByFatCidadao(coFatCidadaos));

    final var bolsaFamiliaFuture = asyncExecutor.executeOnSmallTask(
      () -> bolsaFamiliaEtlLoader.loadByCoFatCidadaos(coFatCidadaos));

    // Runs synchronously on the calling thread while the async queries proceed. An exception here
    // propagates directly, not through the `ExecutionException` handler below.
    final var gestantePuerperaByFatCidadao = gestantePuerperaUnificadoLoader.loadByCoFatCidadaos(coFatCidadaos);

    try {
      // aguarda conclusão de todas as queries executadas em paralelo
      final var consultaMedicoByCidadao = consultaMedicoFuture.get();
      final var consultaEnfermeiroByCidadao = consultaEnfermeiroFuture.get();
      final var consultaDentistaByCidadao = consultaDentistaFuture.get();
      final var fatoAtendimentoOdontoByCidadao = fatoAtendimentoOdontoFuture.get();
      final var ultimaVisitaByFatCidadao = ultimaVisitaFuture.get();
      final var pesoAlturaByFatCidadao = pesoAlturaFuture.get();
      final var ultimaDataPesoProcedByCidadao = ultimaDataPesoProcedFuture.get();
      final var ultimaDataAlturaProcedByCidadao = ultimaDataAlturaProcedFuture.get();
      final var ultimaDataAntropometriaProcedByCidadao = ultimaDataAntropometriaProcedFuture.get();
      final var paByFatCidadao = paFuture.get();
      final var ultimaDataPaProcedByCidadao = ultimaDataPaProcedFuture.get();
      final var ultimoProcedimentoAvulsoByFatCidadao = ultimoProcedimentoAvulsoFuture.get();
      final var ultimaVacinacaoAvulsaByFatCidadao = ultimaVacinacaoAvulsaFuture.get();
      final var praticasCuidadoByFatCidadao = praticasCuidadoFuture.get();
      final var problemaDiabetesByFatCidadao = problemaDiabetesFuture.get();
      final var problemaHipertensaoByFatCidadao = problemaHipertensaoFuture.get();
      final var cidadaoVinculadoByFatCidadao = cidadaoVinculadoFuture.get();
      final var vigenciaBolsaFamiliaByFatCidadao = bolsaFamiliaFuture.get();

      // Populated only from the deduplicated ids, so each citizen gets exactly one DTO.
      final var result = new HashMap<Long, IndicadoresDTO>();

      for (final var coFatCidadaoPec : coFatCidadaos) {
        final var dto = new IndicadoresDTO();

        dto.setCoFatCidadaoPec(coFatCidadaoPec);
        dto.setDataUltimoAtendimentoMedico(consultaMedicoByCidadao.get(coFatCidadaoPec));
        dto.setDataUltimoAtendimentoEnfermagem(consultaEnfermeiroByCidadao.get(coFatCidadaoPec));
        dto.setDataUltimoAtendimentoOdontologico(consultaDentistaByCidadao.get(coFatCidadaoPec));

        // SOAP e SIGTAP são fontes independentes; prevalece a medição mais recente
        if (coFatCidadaoPec != null) {
          final var pesoAltura = pesoAlturaByFatCidadao.get(coFatCidadaoPec);
          // SOAP dates arrive as `LocalDate` and are converted to `java.sql.Date`, so they can be
          // compared with the SIGTAP dates and stored in the same DTO fields.
          final var dataPesoSoap = pesoAltura != null && pesoAltura.dataMedicaoPeso() != null
            ? java.sql.Date.valueOf(pesoAltura.dataMedicaoPeso()) : null;
          final var dataAlturaSoap = pesoAltura != null && pesoAltura.dataMedicaoAltura() != null
            ? java.sql.Date.valueOf(pesoAltura.dataMedicaoAltura()) : null;
          final var dataPesoSigtap = ultimaDataPesoProcedByCidadao.get(coFatCidadaoPec);
          final var dataAlturaSigtap = ultimaDataAlturaProcedByCidadao.get(coFatCidadaoPec);
          // Antropometria conta como medição SIGTAP tanto de peso quanto de altura.
          final var dataAntropometria = ultimaDataAntropometriaProcedByCidadao.get(coFatCidadaoPec);

          // Em caso de empate, prevalece a fonte SOAP.
          final var dataPesoSigtapMaisRecente = DateUtils.maxDate(dataPesoSigtap, dataAntropometria);
          // Worked example: a height procedure on day 5 and an anthropometry on day 9 give a
          // SIGTAP height date of day 9. That date is then compared with the SOAP height date.
          final var dataAlturaSigtapMaisRecente = DateUtils.maxDate(dataAlturaSigtap, dataAntropometria);

          // The weight value is only a SOAP value, since the SIGTAP sources supply just a date.
          // When `pesoAltura` is absent, both the SOAP date and the value are null.
          preencherUltimaMedicao(
            dataPesoSoap,
            pesoAltura != null ? EsusUtils.formatarDecimalPlano(pesoAltura.peso(), CASAS_DECIMAIS_MEDICAO) : null,
            dataPesoSigtapMaisRecente,
            dto::setDataUltimaMedicaoPeso,
            dto::setValorUltimoPeso);

          preencherUltimaMedicao(
            dataAlturaSoap,
            pesoAltura != null ? EsusUtils.formatarDecimalPlano(pesoAltura.altura(), CASAS_DECIMAIS_MEDICAO) : null,
            dataAlturaSigtapMaisRecente,
            dto::setDataUltimaMedicaoAltura,
            dto::setValorUltimaAltura);

          // The pressure value is formatted as systolic/diastolic, for example 120 and 80 give
          // "120/80". It is built only when a SOAP date exists, so a record without a date never
          // carries a value.
          final var pa = paByFatCidadao.get(coFatCidadaoPec);
          final var dataPaSoap = pa != null && pa.dataMedicao() != null
            ? java.sql.Date.valueOf(pa.dataMedicao()) : null;
          final var dataPaSigtap = ultimaDataPaProcedByCidadao.get(coFatCidadaoPec);
          final var valorPaSoap = dataPaSoap != null
            ? pa.sistolica() + "/" + pa.diastolica() : null;

          preencherUltimaMedicao(
            dataPaSoap,
            valorPaSoap,
            dataPaSigtap,
            dto::setDataUltimaMedicaoPa,
            dto::setValorUltimaPressaoArterial);
        }

        dto.setDtUltimaVisita(ultimaVisitaByFatCidadao.get(coFatCidadaoPec));

        // Entre vacinação avulsa e procedimento avulso, prevalece o mais recente.
        final var dataVacinacao = ultimaVacinacaoAvulsaByFatCidadao.get(coFatCidadaoPec);
        final var dataProcedimento = ultimoProcedimentoAvulsoByFatCidadao.get(coFatCidadaoPec);
        // Date and type are derived from the same two inputs, which keeps the stored type
        // consistent with the stored date.
        dto.setDataUltimoProcedimento(DateUtils.maxDate(dataVacinacao, dataProcedimento));
        dto.setTipoUltimoProcedimento(
          TipoUltimoProcedimentoEnum.maisRecente(dataVacinacao, dataProcedimento));

        // Elements are taken as index 0 for the last practice and index 1 for the one before.
        // `getOrDefault` gives an empty list for citizens without practices, so both end up null.
        final var praticasCuidado = TipoPraticaCuidadoEnum.ultimas(
          praticasCuidadoByFatCidadao.getOrDefault(coFatCidadaoPec, List.of()));
        dto.setUltimaPraticaCuidado(!praticasCuidado.isEmpty() ? praticasCuidado.get(0) : null);
        dto.setPenultimaPraticaCuidado(praticasCuidado.size() > 1 ? praticasCuidado.get(1) : null);

        dto.setDsVigenciaBolsaFamilia(vigenciaBolsaFamiliaByFatCidadao.get(coFatCidadaoPec));

        final var cidadaoVinculado = cidadaoVinculadoByFatCidadao.get(coFatCidadaoPec);
        // The birth date comes from the linked-citizen lookup. Without it, age stays null and the
        // age-based eligibility and transition logic receives null.
        final var dtNascimento = cidadaoVinculado != null && cidadaoVinculado.dtNascimento() != null
          ? cidadaoVinculado.dtNascimento().toLocalDate() : null;

        // Idade calculada na data de referência.
        Integer idadeAnos = null;
        Long idadeMeses = null;
        if (dtNascimento != null) {
          // `toTotalMonths` counts years times 12 plus months. For example, 2 years and 5 months
          // give `idadeAnos` 2 and `idadeMeses` 29.
          var idade = Period.between(dtNascimento, dataReferencia);
          idadeAnos = idade.getYears();
          idadeMeses = idade.toTotalMonths();
        }

        // próxima expiração = menor das fronteiras futuras (transição etária e fim de puerpério);
        // nula quando não há expiração futura
        final var transicaoEtaria = TematicaAcompanhamentoEnum.proximaTransicaoEtaria(
          dtNascimento, dataReferencia);
        final var fimPuerperio = fimPuerperioFuturo(
          gestantePuerperaByFatCidadao.get(coFatCidadaoPec), dataReferencia);
        final var proximaExpiracao = DateUtils.minDate(transicaoEtaria, fimPuerperio);
        dto.setDtProximaExpiracao(proximaExpiracao != null
          ? java.sql.Date.valueOf(proximaExpiracao) : null);

        // `Boolean.TRUE.equals` turns a missing or null map entry into false, so a citizen absent
        // from a condition query is treated as not having the condition.
        final var dadosElegibilidadeTematica = TematicaAcompanhamentoEnum.DadosElegibilidadeTematica.builder()
          .idadeAnos(idadeAnos)
          .idadeMeses(idadeMeses)
          .sexo(cidadaoVinculado != null ? cidadaoVinculado.noSexo() : null)
          .identidadeGenero(cidadaoVinculado != null ? cidadaoVinculado.tpIdentidadeGenero() : null)
          .problemaDiabetes(Boolean.TRUE.equals(problemaDiabetesByFatCidadao.get(coFatCidadaoPec)))
          .problemaHipertensao(Boolean.TRUE.equals(problemaHipertensaoByFatCidadao.get(coFatCidadaoPec)))
          .atendimentoOdontologico(fatoAtendimentoOdontoByCidadao.get(coFatCidadaoPec) != null)
          .preNatalAtivo(isPreNatalAtivo(gestantePuerperaByFatCidadao.get(coFatCidadaoPec), dataReferencia))
          .build();

        // The eligibility result replaces the DTO's default empty set; `criarRecord` reads only
        // this set to fill the thematic columns.
        dto.setTematicas(TematicaAcompanhamentoEnum.elegiveis(dadosElegibilidadeTematica));

        result.put(coFatCidadaoPec, dto);
      }

      return result;
    } catch (InterruptedException e) {
      // Restores the interrupt flag cleared by `get()`, so callers up the stack can still see the
      // interruption.
      Thread.currentThread().interrupt();
      throw new ETLException("Erro ao processar indicadores em paralelo (thread interrompida)", e);
    } catch (ExecutionException e) {
      throw new ETLException("Erro ao processar indicadores em paralelo", e);
    }
  }

  /**
   * Pré-natal está ativo na data de referência quando há registro de gestação/puerpério e o
   * puerpério, se registrado, ainda não terminou. O dia do fim do puerpério ainda conta como ativo.
   */
  private boolean isPreNatalAtivo(
    final GestantePuerperaUnificadoDto unificado,
    final LocalDate dataReferencia
  ) {
    // No gestation/postpartum record means no active prenatal care, whatever the dates.
    if (unificado == null) {
      return false;
    }
    final var fimPuerperio = unificado.getFimPuerperio();
    // A record without a postpartum end counts as active. Worked example: with the end equal to
    // the reference date, `isAfter` is false and the result is active; one day later it is
    // inactive.
    return fimPuerperio == null || !dataReferencia.isAfter(fimPuerperio);
  }

  /**
   * Data em que o pré-natal deixa de estar ativo — o dia seguinte ao fim do puerpério — quando
   * ainda é posterior à data de referência. {@code null} quando não há registro, não há fim de
   * puerpério registrado ou a expiração não é futura.
   */
  static LocalDate fimPuerperioFuturo(
    final GestantePuerperaUnificadoDto unificado,
    final LocalDate dataReferencia
  ) {
    if (unificado == null || unificado.getFimPuerperio() == null) {
      return null;
    }
    // Adds one day because the end date itself still counts as active in `isPreNatalAtivo`.
    // Example: end equal to the reference date gives expiration at reference+1, which is in the
    // future and is returned. End one day before the reference gives expiration equal to the
    // reference, which is not after it, so null.
    final var expiracao = unificado.getFimPuerperio().plusDays(1);
    return expiracao.isAfter(dataReferencia) ? expiracao : null;
  }

  /**
   * Define a última medição de um indicador comparando a data do SOAP com a do procedimento SIGTAP.
   * Em caso de empate, prevalece o SOAP (carrega o valor); quando o procedimento é mais recente,
   * o valor não é preenchido.
   */
  private void preencherUltimaMedicao(
    final java.sql.Date dataSoap,
    final String valorSoap,
    final java.sql.Date dataProcedimento,
    final java.util.function.Consumer<java.sql.Date> setData,
    final java.util.function.Consumer<String> setValor
  ) {
    // SIGTAP sources supply only a date, so the stored value can only ever be the SOAP value.
    final var dataMaisRecente = DateUtils.maxDate(dataSoap, dataProcedimento);
    setData.accept(dataMaisRecente);
    // The value is written only when the chosen date equals the SOAP date. Example: SOAP weight on
    // day 10 and a procedure on day 12 store day 12 with no value; both on day 12 store day 12
    // with the SOAP value. When the setter is skipped, the DTO field keeps its initial null.
    if (dataMaisRecente != null && dataMaisRecente.equals(dataSoap)) {
      setValor.accept(valorSoap);
    }
  }

  /**
   * The only constructor; Spring injects every collaborator through it, and the fields are final,
   * so nothing is swapped after construction.
   */
  public ExtractMartCondicoesSaudeService(
    final SQLContext sqlContext,
    final ReportEtlContextFactory reportEtlContextFactory,
    final EtlAsyncExecutor asyncExecutor,
    final FatoProblemaCondicaoUnificadoQuery fatoProblemaCondicaoUnificadoQuery,
    final FatoVisitaDomiciliarQuery fatoVisitaDomiciliarQuery,
    final FatoMedicaoUnificadoQuery fatoMedicaoUnificadoQuery,
    final FatoAtendimentoUnificadoQuery fatoAtendimentoUnificadoQuery,
    final FatoProcedimentoUnificadoQuery fatoProcedimentoUnificadoQuery,
    final FatoPraticaCuidadoQuery fatoPraticaCuidadoQuery,
    final OdsCidadaosVinculadosQuery acompCidadaosVinculadosQuery,
    final BolsaFamiliaEtlLoader bolsaFamiliaEtlLoader,
    final GestantePuerperaUnificadoLoader gestantePuerperaUnificadoLoader
  ) {
    this.sqlContext = sqlContext;
    this.reportEtlContextFactory = reportEtlContextFactory;
    this.asyncExecutor = asyncExecutor;
    this.fatoProblemaCondicaoUnificadoQuery = fatoProblemaCondicaoUnificadoQuery;
    this.fatoVisitaDomiciliarQuery = fatoVisitaDomiciliarQuery;
    this.fatoMedicaoUnificadoQuery = fatoMedicaoUnificadoQuery;
    this.fatoAtendimentoUnificadoQuery = fatoAtendimentoUnificadoQuery;
    this.fatoProcedimentoUnificadoQuery = fatoProcedimentoUnificadoQuery;
    this.fatoPraticaCuidadoQuery = fatoPraticaCuidadoQuery;
    this.acompCidadaosVinculadosQuery = acompCidadaosVinculadosQuery;
    this.bolsaFamiliaEtlLoader = bolsaFamiliaEtlLoader;
    this.gestantePuerperaUnificadoLoader = gestantePuerperaUnificadoLoader;
  }

  /**
   * Mutable per-citizen accumulator, filled field by field in `loadIndicadores` and read once by
   * `criarRecord`. Most fields stay null when the matching query returned nothing for the
   * citizen.
   */
  @Getter
  @Setter
  public static class IndicadoresDTO {
    private Long coFatCidadaoPec;
    private java.sql.Date dataUltimoAtendimentoMedico;
    private java.sql.Date dataUltimoAtendimentoEnfermagem;
    private java.sql.Date dataUltimoAtendimentoOdontologico;
    private java.sql.Date dtUltimaVisita;
    private java.sql.Date dataUltimoProcedimento;
    private TipoUltimoProcedimentoEnum tipoUltimoProcedimento;
    /**
     * Last and penultimate care practices are kept as whole objects, so `criarRecord` can write
     * both date and type from them.
     */
    private PraticaCuidado ultimaPraticaCuidado;
    private PraticaCuidado penultimaPraticaCuidado;
    /**
     * Measurement values are already-formatted strings, not numbers; the matching date field may
     * be set while the value stays null when a SIGTAP procedure was more recent.
     */
    private String valorUltimoPeso;
    private java.sql.Date dataUltimaMedicaoPeso;
    private String valorUltimaAltura;
    private java.sql.Date dataUltimaMedicaoAltura;
    private String valorUltimaPressaoArterial;
    private java.sql.Date dataUltimaMedicaoPa;
    private String dsVigenciaBolsaFamilia;
    /**
     * Starts as an empty EnumSet, so `contains` in `criarRecord` never hits a null set even if
     * `setTematicas` was not called.
     */
    private Set<TematicaAcompanhamentoEnum> tematicas = EnumSet.noneOf(TematicaAcompanhamentoEnum.class);
    /**
     * The earliest future boundary where eligibility can change, an age transition or the end of
     * the postpartum period; null when neither lies ahead.
     */
    private java.sql.Date dtProximaExpiracao;

  }
}
