/*
 * Builds the rows of the elderly-citizen mart table. pages() loads the citizen ids tracked under
 * the IDOSO theme and splits them into pages, and process() takes one page at a time. For each
 * page, process() assembles the indicators at the context's reference date and maps each id to one
 * record. It queues those records on a fresh batch context and flushes it.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.idoso

import br.gov.alnovex.report.business.api.etl.ETLException
import br.gov.alnovex.report.business.impl.etl.context.ReportEtlChannelContext
import br.gov.alnovex.report.business.impl.etl.context.ReportEtlContextFactory
import br.gov.alnovex.report.business.impl.etl.core.CollectionPagedProcessor
import br.gov.alnovex.report.business.impl.etl.stages.mart.TematicaAcompanhamentoEnum
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.MartCondicoesSaudeQuery
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbMrtIdoso
import br.gov.bradebex.esus.sql.q4.util.Record
import br.gov.bradebex.esus.sql.query.QueryDslSqlHelper
import com.google.common.collect.Lists
import java.sql.Timestamp
import org.springframework.stereotype.Component

@Component
class ExtractMartIdosoService(
    private val reportEtlContextFactory: ReportEtlContextFactory,
    private val martCondicoesSaudeQuery: MartCondicoesSaudeQuery,
    private val idosoIndicadoresAssembler: IdosoIndicadoresAssembler
) : CollectionPagedProcessor<List<Long>> {

    @Throws(ETLException::class)
    override fun pages(context: ReportEtlChannelContext): Collection<List<Long>> {
        val cidadaosIdosos = martCondicoesSaudeQuery.loadCidadaosByTematica(
            TematicaAcompanhamentoEnum.IDOSO
        )
        // The `!!` throws if the context yields null. Guava's partition rejects a size below 1,
        // and it leaves the last page short: 250 ids with size 100 give pages of 100, 100 and 50.
        // An empty id list yields no pages.
        val pageSize = context.getProcessorPageSize(this, DEFAULT_PAGE_SIZE)!!
        return Lists.partition(cidadaosIdosos, pageSize)
    }

    @Throws(ETLException::class)
    override fun process(context: ReportEtlChannelContext, coFatCidadaos: List<Long>): Boolean {
        val indicadoresByFatCidadao = idosoIndicadoresAssembler.montarPorCidadaos(
            coFatCidadaos,
            context.dataReferencia
        )
        // A new batch context is created per call, so no queued rows are shared between pages.
        val reportEtlContext = reportEtlContextFactory.create()

        for (coFatCidadaoPec in coFatCidadaos) {
            // Ids the assembler returned nothing for still get a row, built from a DTO holding
            // only the id. Every id in the page therefore produces exactly one insert, and a
            // repeated id produces repeated rows.
            val dto = indicadoresByFatCidadao[coFatCidadaoPec] ?: IdosoIndicadoresDto(coFatCidadaoPec)
            reportEtlContext.insertBatch(criarRegistro(dto))
        }
        // Flush runs once, after every row of the page has been queued.
        reportEtlContext.flush()
        // The result is true whenever no exception is thrown.
        return true
    }

    private fun criarRegistro(dto: IdosoIndicadoresDto): Record {
        val record = Record(QTbMrtIdoso.tbMrtIdoso)
        record.set(QTbMrtIdoso.tbMrtIdoso.coFatCidadaoPec, dto.coFatCidadaoPec)

        val ivcf = dto.ivcf
        // stIvcf records whether an IVCF result exists. When it is absent, the flag is false and
        // every IVCF column below is written as null through the safe calls.
        record.set(QTbMrtIdoso.tbMrtIdoso.stIvcf, QueryDslSqlHelper.booleanExpression(ivcf != null))
        record.set(QTbMrtIdoso.tbMrtIdoso.nuIvcfResultado, ivcf?.nuResultado)
        record.set(QTbMrtIdoso.tbMrtIdoso.dtIvcfResultado, ivcf?.dtResultado)
        record.set(QTbMrtIdoso.tbMrtIdoso.stSgIdade, ivcf?.stSgIdade)
        record.set(QTbMrtIdoso.tbMrtIdoso.stSgPercepcaoSaude, ivcf?.stSgPercepcaoSaude)
        record.set(QTbMrtIdoso.tbMrtIdoso.stSgAvdInstrumental, ivcf?.stSgAvdInstrumental)
        record.set(QTbMrtIdoso.tbMrtIdoso.stSgAvdBasica, ivcf?.stSgAvdBasica)
        record.set(QTbMrtIdoso.tbMrtIdoso.stSgCognicao, ivcf?.stSgCognicao)
        record.set(QTbMrtIdoso.tbMrtIdoso.stSgHumor, ivcf?.stSgHumor)
        record.set(QTbMrtIdoso.tbMrtIdoso.stSgAlcancePreensaoPinca, ivcf?.stSgAlcancePreensaoPinca)
        record.set(QTbMrtIdoso.tbMrtIdoso.stSgCapAerobicaMuscular, ivcf?.stSgCapAerobicaMuscular)
        record.set(QTbMrtIdoso.tbMrtIdoso.stSgMarcha, ivcf?.stSgMarcha)
        record.set(QTbMrtIdoso.tbMrtIdoso.stSgContinencia, ivcf?.stSgContinencia)
        record.set(QTbMrtIdoso.tbMrtIdoso.stSgVisao, ivcf?.stSgVisao)
        record.set(QTbMrtIdoso.tbMrtIdoso.stSgAudicao, ivcf?.stSgAudicao)
        record.set(QTbMrtIdoso.tbMrtIdoso.stSgComorbidade, ivcf?.stSgComorbidade)

        record.set(QTbMrtIdoso.tbMrtIdoso.nuMedicoesPesoAltura12m, dto.numeroMedicoesPesoAltura12Meses)
        record.set(QTbMrtIdoso.tbMrtIdoso.nuVisitasDomIdoso36Meses, dto.numeroVisitasDomiciliaresIdoso36Meses)
        record.set(QTbMrtIdoso.tbMrtIdoso.dtPenultimaVisitaDomIdoso, dto.dataPenultimaVisitaDomiciliarIdoso)
        record.set(QTbMrtIdoso.tbMrtIdoso.dtUltimaVisitaDomIdoso, dto.dataUltimaVisitaDomiciliarIdoso)
        record.set(QTbMrtIdoso.tbMrtIdoso.dtUltimaConsulta, dto.dataUltimaConsulta)
        record.set(QTbMrtIdoso.tbMrtIdoso.dtProximaExpiracao, dto.dataProximaExpiracao)
        // The update time is taken per record, so rows from the same page can differ by a few
        // milliseconds.
        record.set(QTbMrtIdoso.tbMrtIdoso.dtAtualizacao, Timestamp(System.currentTimeMillis()))
        return record
    }

    companion object {
        /**
         * This is the fallback passed to getProcessorPageSize in pages().
         */
        private const val DEFAULT_PAGE_SIZE = 100
    }
}
