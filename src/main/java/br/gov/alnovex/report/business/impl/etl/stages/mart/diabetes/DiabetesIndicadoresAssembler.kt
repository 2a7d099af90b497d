/*
 * Builds per-citizen diabetes follow-up indicators for one batch of citizen ids, using one
 * reference date. The public method first computes dimension-time ids for two windows: 36 months
 * for consultations and visits, and 12 months for weight and height. It then runs eleven
 * independent bulk queries in parallel on the async executor and blocks until all of them finish.
 * The results are collected into one container keyed by citizen id. After that, each citizen's DTO
 * is assembled from that container in memory, with no further database access. Any task failure or
 * interruption is rethrown as an ETLException.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.diabetes

import br.gov.alnovex.report.business.api.etl.ETLException
import br.gov.alnovex.report.business.impl.etl.core.concurrent.EtlAsyncExecutor
import br.gov.alnovex.report.business.impl.etl.stages.mart.helper.AcompanhamentoCondicaoConstants
import br.gov.alnovex.report.business.impl.etl.stages.mart.helper.AcompanhamentoCondicaoHelper
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoExameUnificadoQuery
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoMedicaoUnificadoQuery
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoProblemaCondicaoUnificadoQuery
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoProcedimentoUnificadoQuery
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoVisitaDomiciliarQuery
import br.gov.bradebex.esus.cds.common.api.enums.common.ProcedimentoDbEnum
import br.gov.bradebex.esus.sql.query.QueryDslSqlHelper
import br.ufsc.bridge.pec.backend.common.condicaosaude.DiabetesConstants
import br.ufsc.bridge.pec.backend.common.util.DateUtils
import br.ufsc.bridge.pec.backend.util.notNull
import java.sql.Date
import java.time.LocalDate
import java.time.Period
import java.util.concurrent.ExecutionException
import org.springframework.stereotype.Component

/**
 * Assembler responsável por buscar em bulk os dados brutos necessários para os indicadores
 * de acompanhamento de Diabetes (Hemoglobina, PE, Visitas, Consultas, etc.) dos cidadãos de um lote.
 */
@Component
class DiabetesIndicadoresAssembler(
    private val asyncExecutor: EtlAsyncExecutor,
    private val fatoExameUnificadoQuery: FatoExameUnificadoQuery,
    private val fatoProcedimentoUnificadoQuery: FatoProcedimentoUnificadoQuery,
    private val fatoProblemaCondicaoUnificadoQuery: FatoProblemaCondicaoUnificadoQuery,
    private val fatoVisitaDomiciliarQuery: FatoVisitaDomiciliarQuery,
    private val fatoMedicaoUnificadoQuery: FatoMedicaoUnificadoQuery,
) {
    /**
     * The two periods are measured back from the reference date. JANELA_CONSULTAS is used twice:
     * once to bound the consultation and visit queries, and again as the window passed to the
     * expiration helper, so both must stay consistent.
     */
    companion object {
        // Janela global de consultas/visitas: 36 meses
        private val JANELA_CONSULTAS = Period.ofMonths(36)
        // Janela de 12 meses para boas práticas (peso/altura)
        private val JANELA_BOAS_PRATICAS = Period.ofMonths(12)
        /**
         * Both the internal code and the MS code of each procedure are sent to the queries, so
         * records stored under either code form are matched.
         */
        private val PE_DIABETICO_PROCEDIMENTOS = listOf(
            ProcedimentoDbEnum.EXAME_DO_PE_DIABETICO.codigo,
            ProcedimentoDbEnum.EXAME_DO_PE_DIABETICO.codigoMS,
        )
        private val HEMOGLOBINA_GLICADA_PROCEDIMENTOS = listOf(
            ProcedimentoDbEnum.HEMOGLOBINA_GLICADA.codigo,
            ProcedimentoDbEnum.HEMOGLOBINA_GLICADA.codigoMS,
        )
    }

    /**
     * Busca em bulk os dados brutos para todos os cidadãos do lote e retorna o DTO de indicadores
     * já montado por coFatCidadao.
     *
     * @param coFatCidadaos lista de IDs dos cidadãos do lote.
     * @param dataReferencia data de referência para cálculo das janelas temporais.
     * @return mapa de id do cidadão → [DiabetesIndicadoresDto].
     */
    fun montarPorCidadaos(coFatCidadaos: List<Long>, dataReferencia: LocalDate): Map<Long, DiabetesIndicadoresDto> {
        // The start of the 36-month window, as a dimension-time id. Period subtraction clamps to a
        // valid day, so a reference of 31 of a month whose target month has 30 days yields the
        // 30th. The `!!` in the lambdas below requires this conversion to produce a value.
        val inicioDaJanela = DateUtils.parseLocalDateToIdDimTempo(dataReferencia.minus(JANELA_CONSULTAS))

        // Todas as queries são independentes entre si (não há dependência de metadados), então executamos em paralelo com CompletableFuture.
        val hemoglobinaFuture = asyncExecutor.executeOnSmallTask { fatoExameUnificadoQuery.loadHemoglobinaByFatCidadao(coFatCidadaos) }
        // The latest evaluation date of a glycated haemoglobin exam. It is later compared with the
        // unified-procedure date to obtain the current exam date.
        val dtAvaliacaoHemoExameFuture = asyncExecutor.executeOnSmallTask { fatoExameUnificadoQuery.loadUltimaAvaliacaoByFatCidadao(coFatCidadaos, HEMOGLOBINA_GLICADA_PROCEDIMENTOS) }
        // This unified-procedure date feeds two results: the date of the current haemoglobin exam
        // and the date of the latest request.
        val dtHemoglobinaUnificadoFuture = asyncExecutor.executeOnSmallTask { fatoProcedimentoUnificadoQuery.loadUltimaDataProcedimentoUnificadoByFatCidadao(coFatCidadaos, HEMOGLOBINA_GLICADA_PROCEDIMENTOS) }
        val dtSolicitacaoHemoExameFuture = asyncExecutor.executeOnSmallTask { fatoExameUnificadoQuery.loadUltimaSolicitacaoByFatCidadao(coFatCidadaos, HEMOGLOBINA_GLICADA_PROCEDIMENTOS) }
        // Active-problem and last-consultation lookups take no window start, so they cover all
        // history. Only consultasBrutas and visitas are limited to 36 months.
        val hasProblemaAtivoFuture = asyncExecutor.executeOnSmallTask { fatoProblemaCondicaoUnificadoQuery.loadHasProblemaCondicaoAtivoLpcByFatCidadao(coFatCidadaos, DiabetesConstants.DIABETES_CIAP, DiabetesConstants.DIABETES_CID) }
        val ultimaConsultaFuture = asyncExecutor.executeOnSmallTask { fatoProblemaCondicaoUnificadoQuery.loadUltimaConsultaFatAtdIndByFatCidadao(coFatCidadaos, DiabetesConstants.DIABETES_CIAP, DiabetesConstants.DIABETES_CID, AcompanhamentoCondicaoConstants.CBOS_MEDICO_ENFERMEIRO) }
        val consultasBrutasFuture = asyncExecutor.executeOnSmallTask { fatoProblemaCondicaoUnificadoQuery.loadConsultasBrutas(coFatCidadaos, DiabetesConstants.DIABETES_CIAP, DiabetesConstants.DIABETES_CID, inicioDaJanela!!, AcompanhamentoCondicaoConstants.CBOS_MEDICO_ENFERMEIRO) }
        val visitasFuture = asyncExecutor.executeOnSmallTask { fatoVisitaDomiciliarQuery.loadVisitasDomiciliaresDiabetesByFatCidadao(coFatCidadaos, inicioDaJanela!!, AcompanhamentoCondicaoConstants.CBOS_ACS_TACS) }
        // The same latest-procedure query as the haemoglobin one above, here filtered by the
        // diabetic foot exam codes.
        val peDiabeticoFuture = asyncExecutor.executeOnSmallTask { fatoProcedimentoUnificadoQuery.loadUltimaDataProcedimentoUnificadoByFatCidadao(coFatCidadaos, PE_DIABETICO_PROCEDIMENTOS) }

        // Boas práticas: peso/altura e data de solicitação de hemoglobina glicada (FAI).
        val inicioDaJanelaBoasPraticas = DateUtils.parseLocalDateToIdDimTempo(dataReferencia.minus(JANELA_BOAS_PRATICAS))
        // Weight/height days are limited to the 12-month window, so a measurement older than that
        // never sets dataUltimaMedicaoPesoAltura.
        val diasPesoAlturaFuture = asyncExecutor.executeOnSmallTask { fatoMedicaoUnificadoQuery.loadDiasPesoAltura(coFatCidadaos, inicioDaJanelaBoasPraticas!!) }
        val dtSolicitacaoHemoFaiFuture = asyncExecutor.executeOnSmallTask { fatoProcedimentoUnificadoQuery.loadUltimaDataProcedimentoSolicitadoFAIByFatCidadao(coFatCidadaos, HEMOGLOBINA_GLICADA_PROCEDIMENTOS) }

        // Every task is already submitted before the first get(), so waiting in this order does
        // not serialise the queries. The first future that failed, in this order, determines which
        // exception escapes.
        try {
            val hemoglobina = hemoglobinaFuture.get()
            val dtAvaliacaoHemoExame = dtAvaliacaoHemoExameFuture.get()
            val dtHemoglobinaUnificado = dtHemoglobinaUnificadoFuture.get()
            val dtSolicitacaoHemoExame = dtSolicitacaoHemoExameFuture.get()
            val dtSolicitacaoHemoFai = dtSolicitacaoHemoFaiFuture.get()
            val hasProblemaAtivo = hasProblemaAtivoFuture.get()
            val ultimaConsulta = ultimaConsultaFuture.get()
            val consultasBrutas = consultasBrutasFuture.get()
            val visitas = visitasFuture.get()
            val peDiabetico = peDiabeticoFuture.get()
            val diasPesoAltura = diasPesoAlturaFuture.get()

            // Keeping the fetched maps in one value lets montarIndicadores be called without
            // touching the database or the executor.
            val dadosBrutos = DiabetesDadosBrutos(
                hemoglobina = hemoglobina,
                dtAvaliacaoHemoExame = dtAvaliacaoHemoExame,
                dtHemoglobinaUnificado = dtHemoglobinaUnificado,
                dtSolicitacaoHemoExame = dtSolicitacaoHemoExame,
                dtSolicitacaoHemoFai = dtSolicitacaoHemoFai,
                hasProblemaAtivo = hasProblemaAtivo,
                ultimaConsulta = ultimaConsulta,
                consultasBrutas = consultasBrutas,
                visitas = visitas,
                peDiabetico = peDiabetico,
                diasPesoAltura = diasPesoAltura,
            )

            // Every id in the input gets an entry, even one no query returned. Such an entry has
            // null dates, false for the problem flag and zero counts. Repeated ids collapse into
            // one map key.
            return coFatCidadaos.associateWith { montarIndicadores(it, dadosBrutos, dataReferencia) }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that get() cleared, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt()
            throw ETLException("Erro ao processar indicadores de diabetes em paralelo (thread interrompida)", e)
        } catch (e: ExecutionException) {
            // The ExecutionException is wrapped as the cause, so the original query failure stays
            // available in the ETLException chain.
            throw ETLException("Erro ao processar indicadores de diabetes em paralelo", e)
        }
    }


    /**
     * Monta o DTO de indicadores para um cidadão específico.
     */
    internal fun montarIndicadores(
        coFatCidadaoPec: Long,
        dados: DiabetesDadosBrutos,
        dataReferencia: LocalDate,
    ): DiabetesIndicadoresDto {
        // A citizen with no consultations in the window gets an empty list, which makes
        // numeroConsultasDiabetes36Meses zero.
        val consultas = dados.consultasBrutas[coFatCidadaoPec] ?: emptyList()
        val datasConsultas = consultas.map { it.data() }

        // Visits arrive already consolidated per citizen, holding the oldest, penultimate and last
        // visit and the count, all within the 36-month window.
        val visita = dados.visitas[coFatCidadaoPec]

        // Próxima expiração na janela de 36 meses: datas das consultas e da visita mais antiga.
        val todosEventosExpiraveis = datasConsultas + listOfNotNull(visita?.maisAntigaVisitaTempo())
        // Each consultation contributes its own date, but the visits contribute only their oldest
        // date. The list therefore holds one entry per consultation plus at most one from visits
        // before it reaches the helper.
        val proximaExpiracaoQtdConsultas = AcompanhamentoCondicaoHelper.proximaExpiracao(todosEventosExpiraveis, JANELA_CONSULTAS, dataReferencia)

        // The haemoglobin value comes from its own query, while its date is derived separately
        // below. The value and the date may therefore come from different records.
        val hemoglobina = dados.hemoglobina[coFatCidadaoPec]
        // The later of the exam evaluation date and the unified-procedure date. For example, an
        // evaluation five days after the unified procedure gives the evaluation date.
        val dataExameHemoglobinaGlicada = DateUtils.maxDate(
            dados.dtAvaliacaoHemoExame[coFatCidadaoPec],
            dados.dtHemoglobinaUnificado[coFatCidadaoPec],
        )
        // Data da última solicitação de HG: a mais recente entre exame solicitado, procedimento unificado e FAI.
        val dataSolicitacaoHemoglobinaGlicada = DateUtils.maxDate(
            dados.dtSolicitacaoHemoExame[coFatCidadaoPec],
            dados.dtHemoglobinaUnificado[coFatCidadaoPec],
            dados.dtSolicitacaoHemoFai[coFatCidadaoPec],
        )

        // Database-typed values are converted to java.sql.Date here. The last consultation is
        // converted from a dimension-time id, and the visit dates from LocalDate. For weight and
        // height, only days present in both the weight and height sets count, and the latest of
        // them is kept. For example, weight on days 3 and 9 with height only on day 3 gives day 3.
        // With no common day, the result is null.
        return DiabetesIndicadoresDto(
            coFatCidadaoPec = coFatCidadaoPec,
            valorHemoglobinaGlicada = hemoglobina?.valor(),
            dataExameHemoglobinaGlicada = dataExameHemoglobinaGlicada,
            dataSolicitacaoHemoglobinaGlicada = dataSolicitacaoHemoglobinaGlicada,
            dataAvaliacaoPes = dados.peDiabetico[coFatCidadaoPec],
            hasProblemaAtivo = dados.hasProblemaAtivo[coFatCidadaoPec] ?: false,
            dataUltimaConsultaDiabetes = QueryDslSqlHelper.dimTempoToSqlDate(dados.ultimaConsulta[coFatCidadaoPec]),
            numeroConsultasDiabetes36Meses = datasConsultas.size,
            dataProximaExpiracao = proximaExpiracaoQtdConsultas,
            dataPenultimaVisitaDomiciliarDiabetes = QueryDslSqlHelper.localDateToSqlDate(visita?.penultimaVisitaTempo()),
            dataUltimaVisitaDomiciliarDiabetes = QueryDslSqlHelper.localDateToSqlDate(visita?.ultimaVisitaTempo()),
            numeroVisitasDomiciliaresDiabetes36Meses = visita?.quantidade() ?: 0,
            dataUltimaMedicaoPesoAltura = QueryDslSqlHelper.localDateToSqlDate(
                notNull(dados.diasPesoAltura[coFatCidadaoPec]) { d ->
                    // data da última medição com evidência de peso E altura
                    d.peso().intersect(d.altura()).maxOrNull()
                }
            ),
        )
    }

    /**
     * Container com todos os dados brutos minerados para o lote.
     * Separa a etapa de mineração (DB) da etapa de montagem dos DTOs.
     */
    data class DiabetesDadosBrutos(
        val hemoglobina: Map<Long, FatoExameUnificadoQuery.HemoglobinaDTO> = emptyMap(),
        val dtAvaliacaoHemoExame: Map<Long, Date> = emptyMap(),
        val dtHemoglobinaUnificado: Map<Long, Date> = emptyMap(),
        val dtSolicitacaoHemoExame: Map<Long, Date> = emptyMap(),
        val dtSolicitacaoHemoFai: Map<Long, Date> = emptyMap(),
        val hasProblemaAtivo: Map<Long, Boolean> = emptyMap(),
        val ultimaConsulta: Map<Long, Long> = emptyMap(),
        val consultasBrutas: Map<Long, List<FatoProblemaCondicaoUnificadoQuery.ConsultaRawDTO>> = emptyMap(),
        val visitas: Map<Long, FatoVisitaDomiciliarQuery.VisitaConsolidadaDto> = emptyMap(),
        val peDiabetico: Map<Long, Date> = emptyMap(),
        /** Dias distintos com medição de Peso e Altura (últimos 12 meses), por cidadão — usado para calcular `dataUltimaMedicaoPesoAltura`. */
        val diasPesoAltura: Map<Long, FatoMedicaoUnificadoQuery.DiasPesoAltura> = emptyMap(),
    )
}
