/*
 * Builds elderly-care indicators for a list of citizens at a reference date. Four queries run in
 * parallel on the async executor, and each returns a map keyed by citizen id. The results are
 * bundled into IdosoDadosBrutos, and montarIndicadores turns each citizen's share into an
 * IdosoIndicadoresDto. The weight/height and visit windows both bound the queries and feed
 * proximaExpiracao. The earlier of the two expirations is kept, and any query failure is rethrown
 * as ETLException.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.idoso

import br.gov.alnovex.report.business.api.etl.ETLException
import br.gov.alnovex.report.business.impl.etl.core.concurrent.EtlAsyncExecutor
import br.gov.alnovex.report.business.impl.etl.stages.mart.helper.AcompanhamentoCondicaoConstants
import br.gov.alnovex.report.business.impl.etl.stages.mart.helper.AcompanhamentoCondicaoHelper
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoAtendimentoUnificadoQuery
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoMedicaoUnificadoQuery
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoVisitaDomiciliarQuery
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.UltimoFatoIvcfQuery
import br.gov.bradebex.esus.sql.query.QueryDslSqlHelper
import br.ufsc.bridge.pec.backend.common.util.DateUtils
import br.ufsc.bridge.pec.backend.util.notNull
import java.sql.Date
import java.time.LocalDate
import java.time.Period
import java.util.concurrent.ExecutionException
import org.springframework.stereotype.Component

/**
 * Monta os indicadores do acompanhamento de pessoa idosa, calculando a expiração via
 * [AcompanhamentoCondicaoHelper.proximaExpiracao].
 *
 * Janelas:
 * - Peso/Altura: 1 ano ([JANELA_PESO_ALTURA]).
 * - Visitas ACS/TACS: 3 anos ([JANELA_VISITAS]).
 *
 * O IVCF não tem janela: é usada apenas a ficha mais recente.
 *
 * A expiração final é a menor entre as janelas, obtida com
 * [br.ufsc.bridge.pec.backend.common.util.DateUtils.minDate].
 */
@Component
class IdosoIndicadoresAssembler(
    private val asyncExecutor: EtlAsyncExecutor,
    private val ultimoFatoIvcfQuery: UltimoFatoIvcfQuery,
    private val fatoMedicaoUnificadoQuery: FatoMedicaoUnificadoQuery,
    private val fatoVisitaDomiciliarQuery: FatoVisitaDomiciliarQuery,
    private val fatoAtendimentoUnificadoQuery: FatoAtendimentoUnificadoQuery
) {

    @Throws(ETLException::class)
    fun montarPorCidadaos(coFatCidadaos: List<Long>, dataReferencia: LocalDate): Map<Long, IdosoIndicadoresDto> {
        // Each window starts at the reference date minus its Period and is converted to a
        // time-dimension id; the later !! assumes this conversion never yields null.
        val inicioDaJanelaPesoAltura = DateUtils.parseLocalDateToIdDimTempo(dataReferencia.minus(JANELA_PESO_ALTURA))
        val inicioDaJanelaVisitas = DateUtils.parseLocalDateToIdDimTempo(dataReferencia.minus(JANELA_VISITAS))

        // All four tasks are submitted before any get(), so the queries overlap; the IVCF and
        // latest-consultation queries take no window start.
        val ivcfFuture = asyncExecutor.executeOnSmallTask {
            ultimoFatoIvcfQuery.loadUltimoIvcfByFatCidadao(coFatCidadaos)
        }
        val visitasFuture = asyncExecutor.executeOnSmallTask {
            fatoVisitaDomiciliarQuery.loadVisitasDomiciliaresIdosoByFatCidadao(
                coFatCidadaos,
                inicioDaJanelaVisitas!!,
                AcompanhamentoCondicaoConstants.CBOS_ACS_TACS
            )
        }
        val ultimaConsultaFuture = asyncExecutor.executeOnSmallTask {
            fatoAtendimentoUnificadoQuery.loadUltimaConsultaFAIByFatCidadao(
                coFatCidadaos,
                AcompanhamentoCondicaoConstants.CBOS_MEDICO_ENFERMEIRO
            )
        }
        val diasPesoAlturaFuture = asyncExecutor.executeOnSmallTask {
            fatoMedicaoUnificadoQuery.loadDiasPesoAltura(coFatCidadaos, inicioDaJanelaPesoAltura!!)
        }

        // The get() calls block one after another; a failure inside any task arrives here as
        // ExecutionException.
        return try {
            val dadosBrutos = IdosoDadosBrutos(
                ivcf = ivcfFuture.get(),
                visitas = visitasFuture.get(),
                ultimaConsulta = ultimaConsultaFuture.get(),
                diasPesoAltura = diasPesoAlturaFuture.get()
            )
            // associateWith yields one entry per distinct id in coFatCidadaos, so a duplicated id
            // maps to a single result.
            coFatCidadaos.associateWith { coFatCidadao -> montarIndicadores(coFatCidadao, dadosBrutos, dataReferencia) }
        } catch (e: InterruptedException) {
            // The interrupt flag is restored before wrapping, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt()
            throw ETLException("Erro ao processar indicadores de pessoa idosa em paralelo (thread interrompida)", e)
        } catch (e: ExecutionException) {
            throw ETLException("Erro ao processar indicadores de pessoa idosa em paralelo", e)
        }
    }

    /**
     * A citizen absent from any raw map still gets a DTO, with an empty day set, a visit count of
     * 0 and null dates or IVCF for the missing parts.
     */
    internal fun montarIndicadores(
        coFatCidadaoPec: Long,
        dados: IdosoDadosBrutos,
        dataReferencia: LocalDate
    ): IdosoIndicadoresDto {
        // Dias em que houve medição tanto de peso quanto de altura
        val diasComPesoEAltura = notNull(dados.diasPesoAltura[coFatCidadaoPec]) { it.peso() intersect it.altura() } ?: emptySet()
        val visita = dados.visitas[coFatCidadaoPec]

        // Only days on which both weight and height were recorded count, and the set size becomes
        // the measurement total in the DTO.
        val expiracaoPesoAltura = AcompanhamentoCondicaoHelper.proximaExpiracao(
            diasComPesoEAltura.toList(),
            JANELA_PESO_ALTURA,
            dataReferencia
        )
        // Visit expiration is computed from a list that holds at most one date, the oldest visit,
        // and is empty when the citizen has no visit record.
        val expiracaoVisitas = AcompanhamentoCondicaoHelper.proximaExpiracao(
            listOfNotNull(visita?.maisAntigaVisitaTempo()),
            JANELA_VISITAS,
            dataReferencia
        )

        // Arguments are positional, so their order must match the DTO constructor; minDate keeps
        // the earlier of the two expirations.
        return IdosoIndicadoresDto(
            coFatCidadaoPec,
            dados.ivcf[coFatCidadaoPec],
            diasComPesoEAltura.size,
            visita?.quantidade() ?: 0,
            QueryDslSqlHelper.localDateToSqlDate(visita?.penultimaVisitaTempo()),
            QueryDslSqlHelper.localDateToSqlDate(visita?.ultimaVisitaTempo()),
            dados.ultimaConsulta[coFatCidadaoPec],
            DateUtils.minDate(expiracaoPesoAltura, expiracaoVisitas)
        )
    }

    /**
     * The raw query results are keyed by citizen id; each map defaults to empty, which reads as
     * "no data" for every citizen.
     */
    data class IdosoDadosBrutos(
        val ivcf: Map<Long, UltimoFatoIvcfQuery.IvcfDTO> = emptyMap(),
        val visitas: Map<Long, FatoVisitaDomiciliarQuery.VisitaConsolidadaDto> = emptyMap(),
        val ultimaConsulta: Map<Long, Date> = emptyMap(),
        val diasPesoAltura: Map<Long, FatoMedicaoUnificadoQuery.DiasPesoAltura> = emptyMap()
    )

    companion object {
        /**
         * Expressed in months so that LocalDate.minus follows calendar months and leap years
         * rather than a fixed day count.
         */
        private val JANELA_PESO_ALTURA: Period = Period.ofMonths(12)
        private val JANELA_VISITAS: Period = Period.ofMonths(36)
    }
}
