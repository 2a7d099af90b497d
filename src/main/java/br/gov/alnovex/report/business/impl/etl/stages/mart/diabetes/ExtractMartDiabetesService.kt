/*
 * Writes one tbMrtDiabetes row for each citizen tracked under the diabetes theme. pages runs
 * first: it loads those citizen ids and splits them into lists, using the channel context's page
 * size or 100 when none is set. process then receives one list at a time, assembles indicators for
 * the whole list at the reference date, and queues one insert per id on a fresh context. It
 * flushes the queued inserts once the list is done.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.diabetes

import br.gov.alnovex.report.business.api.etl.ETLException
import br.gov.alnovex.report.business.impl.etl.context.ReportEtlChannelContext
import br.gov.alnovex.report.business.impl.etl.context.ReportEtlContextFactory
import br.gov.alnovex.report.business.impl.etl.core.CollectionPagedProcessor
import br.gov.alnovex.report.business.impl.etl.stages.mart.TematicaAcompanhamentoEnum
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.MartCondicoesSaudeQuery
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbMrtDiabetes.tbMrtDiabetes
import br.gov.bradebex.esus.sql.q4.util.Record
import br.gov.bradebex.esus.sql.query.QueryDslSqlHelper
import com.google.common.collect.Lists
import java.sql.Timestamp
import org.springframework.stereotype.Component

@Component
class ExtractMartDiabetesService(
    private val reportEtlContextFactory: ReportEtlContextFactory,
    private val martCondicoesSaudeQuery: MartCondicoesSaudeQuery,
    private val diabetesIndicadoresAssembler: DiabetesIndicadoresAssembler
) : CollectionPagedProcessor<List<Long>> {

    @Throws(ETLException::class)
    override fun pages(context: ReportEtlChannelContext): MutableCollection<List<Long>> {
        val cidadaosComDiabetes = martCondicoesSaudeQuery.loadCidadaosByTematica(TematicaAcompanhamentoEnum.DIABETES)
        // The !! throws a NullPointerException if the context returns null. Example: 250 ids with
        // size 100 give pages of 100, 100 and 50.
        val pageSize = context.getProcessorPageSize(this, DEFAULT_PAGE_SIZE)!!
        // The pages are consecutive sublists in load order, and only the last can be shorter. An
        // empty id list gives no pages, so process is never called.
        return Lists.partition(cidadaosComDiabetes, pageSize)
    }

    @Throws(ETLException::class)
    override fun process(context: ReportEtlChannelContext, coFatCidadaos: List<Long>): Boolean {
        // The result is a map keyed by coFatCidadaoPec, and each id in the page is looked up in it
        // below. An id missing from the map still gets a row.
        val indicadoresByFatCidadao = diabetesIndicadoresAssembler.montarPorCidadaos(coFatCidadaos, context.dataReferencia)

        // Each page gets its own context, so the inserts of one page are never mixed with
        // another's.
        val reportEtlContext = reportEtlContextFactory.create()
        coFatCidadaos.forEach { coFatCidadaoPec ->
            // Cidadãos sem indicadores calculados recebem um registro com valores padrão
            val dto = indicadoresByFatCidadao[coFatCidadaoPec] ?: DiabetesIndicadoresDto(coFatCidadaoPec)
            reportEtlContext.insertBatch(criarRegistro(dto))
        }
        // Runs after the loop, so the page's rows are sent together instead of one write per
        // citizen.
        reportEtlContext.flush()

        // Always returns true. Failures reach the caller only as exceptions.
        return true
    }

    companion object {
        private const val DEFAULT_PAGE_SIZE = 100
    }

    /**
     * Copies every DTO field into its matching column. The boolean goes through
     * QueryDslSqlHelper.booleanExpression instead of being set directly.
     */
    private fun criarRegistro(dto: DiabetesIndicadoresDto): Record {
        val record = Record(tbMrtDiabetes)
        record.set(tbMrtDiabetes.coFatCidadaoPec, dto.coFatCidadaoPec)
        record.set(tbMrtDiabetes.vlHemoglobinaGlicada, dto.valorHemoglobinaGlicada)
        record.set(tbMrtDiabetes.dtExameHemoglobinaGlicada, dto.dataExameHemoglobinaGlicada)
        record.set(tbMrtDiabetes.dtSolicitacaoHemoglobinGlcd, dto.dataSolicitacaoHemoglobinaGlicada)
        record.set(tbMrtDiabetes.dtAvaliacaoPes, dto.dataAvaliacaoPes)
        record.set(tbMrtDiabetes.stProblemaAtivo, QueryDslSqlHelper.booleanExpression(dto.hasProblemaAtivo))
        record.set(tbMrtDiabetes.dtUltimaConsultaDiabetes, dto.dataUltimaConsultaDiabetes)
        record.set(tbMrtDiabetes.nuConsultasDiabetes36Meses, dto.numeroConsultasDiabetes36Meses)
        record.set(tbMrtDiabetes.dtPenultimaVisitaDomDiabts, dto.dataPenultimaVisitaDomiciliarDiabetes)
        record.set(tbMrtDiabetes.dtUltimaVisitaDomDiabetes, dto.dataUltimaVisitaDomiciliarDiabetes)
        record.set(tbMrtDiabetes.nuVisitasDomDiabetes36Mss, dto.numeroVisitasDomiciliaresDiabetes36Meses)
        record.set(tbMrtDiabetes.dtUltimaMedicaoPesoAltura, dto.dataUltimaMedicaoPesoAltura)
        record.set(tbMrtDiabetes.dtProximaExpiracao, dto.dataProximaExpiracao)
        // The update time is read as each record is built, so rows in the same page can carry
        // slightly different timestamps.
        record.set(tbMrtDiabetes.dtAtualizacao, Timestamp(System.currentTimeMillis()))
        return record
    }
}
