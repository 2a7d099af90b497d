/*
 * Fills the hypertension mart table page by page: pages loads the citizen fact ids tracked under
 * the hypertension theme and splits them into lists, and process turns one such list into table
 * rows. For each page, indicators are assembled at the context's reference date, every id gets one
 * row, defaulted when no indicators exist, and rows are batched through a fresh ETL context that
 * is flushed before the page returns.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.hipertensao

import br.gov.alnovex.report.business.api.etl.ETLException
import br.gov.alnovex.report.business.impl.etl.context.ReportEtlChannelContext
import br.gov.alnovex.report.business.impl.etl.context.ReportEtlContextFactory
import br.gov.alnovex.report.business.impl.etl.core.CollectionPagedProcessor
import br.gov.alnovex.report.business.impl.etl.stages.mart.TematicaAcompanhamentoEnum
import br.gov.alnovex.report.business.impl.etl.stages.mart.query.MartCondicoesSaudeQuery
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbMrtHipertensao.tbMrtHipertensao
import br.gov.bradebex.esus.sql.q4.util.Record
import br.gov.bradebex.esus.sql.query.QueryDslSqlHelper
import com.google.common.collect.Lists
import org.springframework.stereotype.Component
import java.sql.Timestamp

@Component
class ExtractMartHipertensaoService(
        private val reportEtlContextFactory: ReportEtlContextFactory,
        private val martCondicoesSaudeQuery: MartCondicoesSaudeQuery,
        private val hipertensaoIndicadoresAssembler: HipertensaoIndicadoresAssembler
) : CollectionPagedProcessor<List<Long>> {

    companion object {
        /**
         * Fallback handed to getProcessorPageSize when the context supplies no size of its own.
         */
        private const val DEFAULT_PAGE_SIZE = 100
    }

    @Throws(ETLException::class)
    override fun pages(context: ReportEtlChannelContext): Collection<List<Long>> {
        val cidadaosComHipertensao = martCondicoesSaudeQuery.loadCidadaosByTematica(TematicaAcompanhamentoEnum.HIPERTENSAO)
        // The non-null assertion throws if no size comes back; Guava's partition rejects sizes
        // below one and leaves the last page short, so 250 ids at size 100 give pages of 100, 100
        // and 50.
        val pageSize = context.getProcessorPageSize(this, DEFAULT_PAGE_SIZE)!!
        return Lists.partition(cidadaosComHipertensao, pageSize)
    }

    @Throws(ETLException::class)
    override fun process(context: ReportEtlChannelContext, coFatCidadaos: List<Long>): Boolean {
        // Map keyed by citizen id; ids missing from it are handled below.
        val indicadoresByFatCidadao = hipertensaoIndicadoresAssembler
                .montarPorCidadaos(coFatCidadaos, context.dataReferencia)

        // A new context per page keeps each page's batch separate.
        val reportEtlContext = reportEtlContextFactory.create()

        coFatCidadaos.forEach { coFatCidadaoPec ->
            // Cidadãos sem indicadores calculados recebem um registro com os valores padrão
            val dto = indicadoresByFatCidadao[coFatCidadaoPec]
                    ?: HipertensaoIndicadoresDto(coFatCidadaoPec = coFatCidadaoPec)

            reportEtlContext.insertBatch(criarRegistro(dto))
        }
        // Sends the rows batched above; process always reports success afterwards.
        reportEtlContext.flush()
        return true
    }

    /**
     * Copies every DTO field into its mart column, converting the boolean flag through the query
     * helper and stamping the update time when the record is built.
     */
    private fun criarRegistro(dto: HipertensaoIndicadoresDto): Record {
        val record = Record(tbMrtHipertensao)

        record.apply {
            set(tbMrtHipertensao.coFatCidadaoPec, dto.coFatCidadaoPec)
            set(tbMrtHipertensao.stProblemaAtivo, QueryDslSqlHelper.booleanExpression(dto.hasProblemaAtivo))
            set(tbMrtHipertensao.dtUltimaConsultaHipertensao, dto.dataUltimaConsultaHipertensao)
            set(tbMrtHipertensao.nuConsultasHipert36Meses, dto.numeroConsultasHipertensao36Meses)
            set(tbMrtHipertensao.dtPenultimaVisitaDomHipert, dto.dataPenultimaVisitaDomiciliarHipertensao)
            set(tbMrtHipertensao.dtUltimaVisitaDomHipert, dto.dataUltimaVisitaDomiciliarHipertensao)
            set(tbMrtHipertensao.nuVisitasDomHipert36Meses, dto.numeroVisitasDomiciliaresHipertensao36Meses)
            set(tbMrtHipertensao.nuMedicoesPa36Meses, dto.numeroMedicoesPa36Meses)
            set(tbMrtHipertensao.dtUltimaMedicaoPesoAltura, dto.dataUltimaMedicaoPesoAltura)
            set(tbMrtHipertensao.dtProximaExpiracao, dto.dataProximaExpiracao)
            set(tbMrtHipertensao.dtAtualizacao, Timestamp(System.currentTimeMillis()))
        }

        return record
    }

}
