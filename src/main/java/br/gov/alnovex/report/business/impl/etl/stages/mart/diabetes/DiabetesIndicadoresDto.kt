/*
 * Holds one citizen's diabetes indicators, keyed by coFatCidadaoPec. Every other field has a
 * default (null, false or 0), so a DTO built from the id alone is the blank row written for a
 * citizen with nothing calculated.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.diabetes

import java.sql.Date

data class DiabetesIndicadoresDto(
    val coFatCidadaoPec: Long,
    val valorHemoglobinaGlicada: Double? = null,
    val dataExameHemoglobinaGlicada: Date? = null,
    val dataSolicitacaoHemoglobinaGlicada: Date? = null,
    val dataAvaliacaoPes: Date? = null,
    val hasProblemaAtivo: Boolean = false,
    val dataUltimaConsultaDiabetes: Date? = null,
    val numeroConsultasDiabetes36Meses: Int = 0,
    val dataProximaExpiracao: Date? = null,
    val dataPenultimaVisitaDomiciliarDiabetes: Date? = null,
    val dataUltimaVisitaDomiciliarDiabetes: Date? = null,
    val numeroVisitasDomiciliaresDiabetes36Meses: Int = 0,
    val dataUltimaMedicaoPesoAltura: Date? = null
) {
}
