/*
 * Holds indicator values for one citizen, keyed by coFatCidadaoPec; every other property defaults
 * to null or zero, so it can be built from partial data.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.idoso

import br.gov.alnovex.report.business.impl.etl.stages.mart.query.UltimoFatoIvcfQuery
import java.sql.Date

/**
 * As a data class, copy can change single properties while keeping the rest.
 */
data class IdosoIndicadoresDto(
    val coFatCidadaoPec: Long,
    val ivcf: UltimoFatoIvcfQuery.IvcfDTO? = null,
    val numeroMedicoesPesoAltura12Meses: Int = 0,
    val numeroVisitasDomiciliaresIdoso36Meses: Int = 0,
    val dataPenultimaVisitaDomiciliarIdoso: Date? = null,
    val dataUltimaVisitaDomiciliarIdoso: Date? = null,
    val dataUltimaConsulta: Date? = null,
    val dataProximaExpiracao: Date? = null,
)
