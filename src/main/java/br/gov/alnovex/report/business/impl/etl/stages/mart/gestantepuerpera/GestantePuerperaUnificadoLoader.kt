/*
 * Merges, for each citizen in a batch, the pregnant/postpartum record from
 * GestantePuerperaEtlLoader with three FAI lookups: the latest DUM, the latest pregnancy-outcome
 * problem date and the obstetric ultrasounds. The four lookups are submitted together as small
 * tasks on EtlAsyncExecutor and then awaited one after another. Any failure is rethrown as
 * ETLException. For each citizen, the first qualifying ultrasound gives an echographic pregnancy
 * start and due date, and the DUM gives a chronological due date. The outcome date comes from PEC
 * first, then FAI, and the postpartum end is computed from it.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.gestantepuerpera

import br.gov.alnovex.report.business.api.etl.ETLException
import br.gov.alnovex.report.business.impl.etl.core.concurrent.EtlAsyncExecutor
import br.gov.alnovex.report.business.impl.etl.stages.mart.helper.AcompanhamentoCondicaoConstants
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoAtendimentoUnificadoQuery
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoExameUnificadoQuery
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.FatoProblemaCondicaoUnificadoQuery
import br.gov.alnovex.report.etl.loader.api.prenatal.GestantePuerperaEtlLoader
import br.gov.bradebex.esus.model.res.prenatal.FonteIdadeGestacionalEnum
import org.springframework.stereotype.Component
import java.time.LocalDate
import java.util.concurrent.ExecutionException

/**
 * Holds no state besides the injected collaborators, so one instance can serve concurrent batches.
 */
@Component
class GestantePuerperaUnificadoLoader(
    private val asyncExecutor: EtlAsyncExecutor,
    private val gestantePuerperaEtlLoader: GestantePuerperaEtlLoader,
    private val fatoAtendimentoUnificadoQuery: FatoAtendimentoUnificadoQuery,
    private val fatoProblemaCondicaoUnificadoQuery: FatoProblemaCondicaoUnificadoQuery,
    private val fatoExameUnificadoQuery: FatoExameUnificadoQuery
) {

    /**
     * Consolida os dados de gestante/puerpera de fontes PEC e FAI para um lote de cidadãos.
     * Cidadãos sem dados de gestante/puerpera na PEC não entram no resultado.
     *
     * @param coFatCidadaos IDs dos cidadãos
     * @return Mapa de coFatCidadao para dados consolidados
     */
    @Throws(ETLException::class)
    fun loadByCoFatCidadaos(coFatCidadaos: List<Long>): Map<Long, GestantePuerperaUnificadoDto> {
        // All four futures are created before the first get(), so the queries overlap; awaiting
        // each one before submitting the next would run them one at a time.
        val gestantePuerperaFuture = asyncExecutor.executeOnSmallTask {
            gestantePuerperaEtlLoader.loadByCoFatCidadaos(coFatCidadaos)
        }

        // Última DUM informada no FAI
        val dumFAIFuture = asyncExecutor.executeOnSmallTask {
            fatoAtendimentoUnificadoQuery.loadUltimaDumFAIByFatCidadao(coFatCidadaos)
        }

        // Última data de problema/condição de desfecho de gestação no FAI
        val desfechoFAIFuture = asyncExecutor.executeOnSmallTask {
            fatoProblemaCondicaoUnificadoQuery.loadDataUltimoProblemaCondicaoFatAtdIndByFatCidadao(
                coFatCidadaos,
                GestantePuerperaConstants.CIAPS_DESFECHO_GESTACAO,
                GestantePuerperaConstants.CIDS_DESFECHO_GESTACAO,
                AcompanhamentoCondicaoConstants.CBOS_MEDICO_ENFERMEIRO
            )
        }

        // USGs obstétricas do FAI
        val usgObstetricaFAIFuture = asyncExecutor.executeOnSmallTask {
            fatoExameUnificadoQuery.loadUsgObstetricaFAIByFatCidadao(coFatCidadaos)
        }

        // get() blocks until each task finishes; an exception inside any task reaches the catch
        // below as ExecutionException.
        try {
            val gestantePuerperaByFatCidadao = gestantePuerperaFuture.get()
            val dumFAIByFatCidadao = dumFAIFuture.get()
            val desfechoFAIByFatCidadao = desfechoFAIFuture.get()
            val usgObstetricaByFatCidadao = usgObstetricaFAIFuture.get()

            val result = HashMap<Long, GestantePuerperaUnificadoDto>()

            // Only citizens present in the PEC map produce an entry; a repeated ID in the input
            // just rewrites the same key.
            for (coFatCidadaoPec in coFatCidadaos) {
                val gestantePuerpera = gestantePuerperaByFatCidadao[coFatCidadaoPec] ?: continue
                val dumFAI = dumFAIByFatCidadao[coFatCidadaoPec]

                // Primeira USG realizada a partir da DUM
                val primeiraUsg = primeiraUsgComIgAposDum(usgObstetricaByFatCidadao[coFatCidadaoPec], dumFAI)
                // Null when the citizen has no DUM or no ultrasound on or after it with
                // gestational age.
                val inicioGestacaoEco = calcularInicioGestacaoEco(primeiraUsg)
                val dppEcografica = primeiraUsg?.dataProvavelParto

                // Início da gestação pela DUM quando essa é a fonte da IG; senão pela IG ecográfica
                val fonte = gestantePuerpera.fonteIdadeGestacional
                // When the source is DUM but FAI has no DUM, the start is null even if an
                // echographic start exists.
                val inicioGestacao = if (fonte == FonteIdadeGestacionalEnum.DUM) dumFAI else inicioGestacaoEco
                // With a DUM on day D, the chronological due date is D+280.
                val dppCronologica = dumFAI?.plusDays(PRAZO_DPP)

                // Desfecho: PEC prevalece sobre FAI
                val desfecho =
                    resolverDesfecho(gestantePuerpera.dataDesfecho, desfechoFAIByFatCidadao[coFatCidadaoPec], inicioGestacao)
                val fimPuerperio = desfecho?.plusDays(DIAS_PUERPERIO)

                // A null fonteIdadeGestacional makes the !! throw NullPointerException, which the
                // catch blocks below do not turn into ETLException.
                result[coFatCidadaoPec] = GestantePuerperaUnificadoDto(
                    coFatCidadaoPec,
                    dumFAI,
                    fonte!!,
                    inicioGestacao,
                    inicioGestacaoEco,
                    dppEcografica,
                    dppCronologica,
                    desfecho,
                    fimPuerperio
                )
            }

            return result
        } catch (e: InterruptedException) {
            // Restores the interrupt flag cleared by get(), so callers higher up can still see the
            // interruption.
            Thread.currentThread().interrupt()
            throw ETLException("Erro ao obter dados consolidados de gestante/puerpera (thread interrompida)", e)
        } catch (e: ExecutionException) {
            throw ETLException("Erro ao obter dados consolidados de gestante/puerpera", e)
        }
    }

    /**
     * A data de desfecho da PEC prevalece. Sem ela, vale a data de desfecho do FAI,
     * desde que posterior ao início da gestação vigente; datas anteriores são de
     * gestação anterior e são ignoradas.
     *
     * @param inicioGestacao início da gestação vigente
     */
    private fun resolverDesfecho(
        desfechoPec: LocalDate?,
        desfechoFai: LocalDate?,
        inicioGestacao: LocalDate?
    ): LocalDate? {
        // The PEC date is returned without checking it against the pregnancy start.
        desfechoPec?.let { return it }
        // The comparison is strict, so an FAI outcome on the same day as the start is dropped, and
        // a null start drops every FAI outcome.
        if (desfechoFai != null && inicioGestacao != null && desfechoFai.isAfter(inicioGestacao)) return desfechoFai
        return null
    }

    /**
     * Retorna a primeira USG (pela data de realização) com IG informada, realizada a partir
     * da DUM informada no FAI. USGs anteriores à DUM não compõem o cálculo.
     * Em caso de empate na data, vence a USG do atendimento posterior.
     */
    private fun primeiraUsgComIgAposDum(
        usgs: List<FatoExameUnificadoQuery.UsgObstetricaDTO>?,
        dum: LocalDate?
    ): FatoExameUnificadoQuery.UsgObstetricaDTO? {
        // With no DUM, no ultrasound can qualify, so the echographic dates stay null.
        if (usgs == null || dum == null) return null
        // Example: two ultrasounds on the same day whose visits ended at t1 < t2; the descending
        // tie-break ranks t2 first, so minWithOrNull picks it. A missing end time counts as
        // Long.MIN_VALUE and loses every tie.
        val primeiroDeterministico = compareBy<FatoExameUnificadoQuery.UsgObstetricaDTO> { it.dataRealizacao }
            .thenByDescending { it.dtFinalAtendimento?.time ?: Long.MIN_VALUE }
        return usgs
            .filter { it.dataRealizacao != null && !it.dataRealizacao.isBefore(dum) && it.idadeGestacionalSemanas != null }
            .minWithOrNull(primeiroDeterministico)
    }

    /**
     * Calcula a data de início da gestação a partir da IG da primeira USG.
     */
    private fun calcularInicioGestacaoEco(usg: FatoExameUnificadoQuery.UsgObstetricaDTO?): LocalDate? {
        if (usg == null) return null
        val igDias = totalDiasIdadeGestacional(usg.idadeGestacionalSemanas, usg.idadeGestacionalDias)
        // Example: 12 weeks and 3 days gives 87 days, so the start is 87 days before the exam
        // date.
        return usg.dataRealizacao!!.minusDays(igDias)
    }

    /**
     * A null part counts as zero, so weeks without days are converted as whole weeks.
     */
    private fun totalDiasIdadeGestacional(semanas: Int?, dias: Int?): Long =
        (semanas ?: 0) * 7L + (dias ?: 0)

    /**
     * Day offsets applied to the DUM (due date) and to the outcome date (end of puerperium).
     */
    companion object {
        // 40 semanas a partir da DUM
        private const val PRAZO_DPP = 280L
        // dias de puerpério após a data do desfecho
        private const val DIAS_PUERPERIO = 42L
    }
}
