/*
 * Builds hypertension follow-up indicators for a batch of citizen keys against a reference date.
 * montarPorCidadaos starts six queries on the async executor, waits for all of them and packs
 * their per-citizen maps into a HipertensaoDadosBrutos. montarIndicadores then turns that bundle
 * into one HipertensaoIndicadoresDto per key. Consults, home visits and blood-pressure readings
 * use a 36-month look-back, weight and height a 12-month one. Any query failure or interruption
 * reaches the caller as an ETLException.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.hipertensao

import br.gov.alnovex.report.business.api.etl.ETLException
import br.gov.alnovex.report.business.impl.etl.core.concurrent.EtlAsyncExecutor
import br.gov.alnovex.report.business.impl.etl.stages.mart.helper.AcompanhamentoCondicaoConstants
import br.gov.alnovex.report.business.impl.etl.stages.mart.helper.AcompanhamentoCondicaoHelper
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoMedicaoUnificadoQuery
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoProblemaCondicaoUnificadoQuery
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoVisitaDomiciliarQuery
import br.gov.bradebex.esus.sql.query.QueryDslSqlHelper
import br.ufsc.bridge.pec.backend.common.condicaosaude.HipertensaoConstants
import br.ufsc.bridge.pec.backend.common.util.DateUtils
import java.time.LocalDate
import java.time.Period
import java.util.concurrent.ExecutionException
import org.springframework.stereotype.Component

@Component
class HipertensaoIndicadoresAssembler(
    private val asyncExecutor: EtlAsyncExecutor,
    private val fatoMedicaoUnificadoQuery: FatoMedicaoUnificadoQuery,
    private val fatoProblemaCondicaoUnificadoQuery: FatoProblemaCondicaoUnificadoQuery,
    private val fatoVisitaDomiciliarQuery: FatoVisitaDomiciliarQuery,
) {
    companion object {
        /**
         * Bounds the consult, visit and blood-pressure queries, and is also the period handed to
         * proximaExpiracao. A reference date in June looks back to June three years earlier.
         */
        private val JANELA_CONSULTAS = Period.ofMonths(36)
        /**
         * Applies only to the weight and height query, so those days can be more recent than the
         * other data.
         */
        private val JANELA_BOAS_PRATICAS = Period.ofMonths(12)
    }

    @Throws(ETLException::class)
    fun montarPorCidadaos(
        coFatCidadaos: List<Long>,
        dataReferencia: LocalDate,
    ): Map<Long, HipertensaoIndicadoresDto> {
        // Period.minus shifts by months and clamps to the last valid day, so a reference date of
        // February 29 lands on February 28.
        val inicioDaJanela = DateUtils.parseLocalDateToIdDimTempo(dataReferencia.minus(JANELA_CONSULTAS))

        // Every future is created before any get() call, so the queries run at the same time.
        val hasProblemaAtivoFuture = asyncExecutor.executeOnSmallTask {
            fatoProblemaCondicaoUnificadoQuery.loadHasProblemaCondicaoAtivoLpcByFatCidadao(
                coFatCidadaos,
                HipertensaoConstants.HIPERTENSAO_CIAP,
                HipertensaoConstants.HIPERTENSAO_CID,
            )
        }
        val ultimaConsultaFuture = asyncExecutor.executeOnSmallTask {
            fatoProblemaCondicaoUnificadoQuery.loadUltimaConsultaFatAtdIndByFatCidadao(
                coFatCidadaos,
                HipertensaoConstants.HIPERTENSAO_CIAP,
                HipertensaoConstants.HIPERTENSAO_CID,
                AcompanhamentoCondicaoConstants.CBOS_MEDICO_ENFERMEIRO,
            )
        }
        val consultasBrutasFuture = asyncExecutor.executeOnSmallTask {
            fatoProblemaCondicaoUnificadoQuery.loadConsultasBrutas(
                coFatCidadaos,
                HipertensaoConstants.HIPERTENSAO_CIAP,
                HipertensaoConstants.HIPERTENSAO_CID,
                inicioDaJanela!!,
                AcompanhamentoCondicaoConstants.CBOS_MEDICO_ENFERMEIRO,
            )
        }
        val visitasFuture = asyncExecutor.executeOnSmallTask {
            fatoVisitaDomiciliarQuery.loadVisitasDomiciliaresHipertensaoByFatCidadao(
                coFatCidadaos,
                inicioDaJanela!!,
                AcompanhamentoCondicaoConstants.CBOS_ACS_TACS,
            )
        }
        val medicoesPaFuture = asyncExecutor.executeOnSmallTask {
            fatoMedicaoUnificadoQuery.loadMedicoesPA(coFatCidadaos, inicioDaJanela!!)
        }

        val inicioDaJanelaBoasPraticas = DateUtils.parseLocalDateToIdDimTempo(dataReferencia.minus(JANELA_BOAS_PRATICAS))
        val diasPesoAlturaFuture = asyncExecutor.executeOnSmallTask {
            fatoMedicaoUnificadoQuery.loadDiasPesoAltura(coFatCidadaos, inicioDaJanelaBoasPraticas!!)
        }

        // Each get() blocks until its query ends, and the first one that failed throws
        // ExecutionException. The other futures are not cancelled here.
        try {
            val dadosBrutos = HipertensaoDadosBrutos(
                hasProblemaAtivoFuture.get(),
                ultimaConsultaFuture.get(),
                consultasBrutasFuture.get(),
                visitasFuture.get(),
                medicoesPaFuture.get(),
                diasPesoAlturaFuture.get(),
            )
            // The map follows the order of coFatCidadaos, and a repeated key yields a single
            // entry. An empty list gives an empty map, though the queries are still submitted.
            return coFatCidadaos.associateWith { montarIndicadores(it, dadosBrutos, dataReferencia) }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag cleared by the blocked get() so that callers can still
            // see it.
            Thread.currentThread().interrupt()
            throw ETLException(
                "Erro ao processar indicadores de hipertensão em paralelo (thread interrompida)",
                e,
            )
        } catch (e: ExecutionException) {
            throw ETLException("Erro ao processar indicadores de hipertensão em paralelo", e)
        }
    }

    /**
     * A citizen missing from any map gets defaults: empty lists, no visit, no active problem and
     * zero counts.
     */
    internal fun montarIndicadores(
        coFatCidadaoPec: Long,
        dados: HipertensaoDadosBrutos,
        dataReferencia: LocalDate,
    ): HipertensaoIndicadoresDto {
        // Every raw consult row counts, so two rows on the same day add 2 to the consult count.
        val datasConsultas = dados.consultasBrutas[coFatCidadaoPec].orEmpty().map { it.data() }
        val visita = dados.visitas[coFatCidadaoPec]
        val medicoesPa = dados.medicoesPa[coFatCidadaoPec].orEmpty()

        // Only the oldest visit joins the consult dates, not every visit date. Two consults plus
        // one visit record give three events.
        val todosEventos = datasConsultas + listOfNotNull(
            visita?.maisAntigaVisitaTempo()
        )

        // Consultas, visita mais antiga e medição de PA mais antiga contam para a expiração da janela
        val eventosComExpiracao = todosEventos + listOfNotNull(medicoesPa.minOfOrNull { it.dataMedicao() })
        val hasProblemaAtivo = dados.hasProblemaAtivo[coFatCidadaoPec] ?: false
        // Arguments are positional and must follow the DTO constructor order. The last one is the
        // latest day that has both a weight and a height. With weights on days 1 and 3 and heights
        // on days 2 and 3, that is day 3. With no shared day it is null.
        return HipertensaoIndicadoresDto(
            coFatCidadaoPec,
            hasProblemaAtivo,
            QueryDslSqlHelper.dimTempoToSqlDate(dados.ultimaConsulta[coFatCidadaoPec]),
            datasConsultas.size,
            AcompanhamentoCondicaoHelper.proximaExpiracao(
                eventosComExpiracao,
                JANELA_CONSULTAS,
                dataReferencia,
            ),
            QueryDslSqlHelper.localDateToSqlDate(visita?.penultimaVisitaTempo()),
            QueryDslSqlHelper.localDateToSqlDate(visita?.ultimaVisitaTempo()),
            visita?.quantidade() ?: 0,
            medicoesPa.size,
            QueryDslSqlHelper.localDateToSqlDate(
                dados.diasPesoAltura[coFatCidadaoPec]
                    ?.let { it.peso().intersect(it.altura()).maxOrNull() }
            ),
        )
    }

    /**
     * Every map is keyed by citizen. The empty defaults let the bundle be built with only some of
     * the query results.
     */
    data class HipertensaoDadosBrutos(
        val hasProblemaAtivo: Map<Long, Boolean> = emptyMap(),
        val ultimaConsulta: Map<Long, Long> = emptyMap(),
        val consultasBrutas: Map<Long, List<FatoProblemaCondicaoUnificadoQuery.ConsultaRawDTO>> = emptyMap(),
        val visitas: Map<Long, FatoVisitaDomiciliarQuery.VisitaConsolidadaDto> = emptyMap(),
        val medicoesPa: Map<Long, List<FatoMedicaoUnificadoQuery.MedicaoPressaoArterialDTO>> = emptyMap(),
        val diasPesoAltura: Map<Long, FatoMedicaoUnificadoQuery.DiasPesoAltura> = emptyMap(),
    )
}
