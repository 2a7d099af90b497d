package br.gov.alnovex.report.business.impl.etl.stages.mart.hipertensao

import java.sql.Date

/**
 * DTO para armazenar os indicadores de hipertensão calculados.
 */
data class HipertensaoIndicadoresDto(
        val coFatCidadaoPec: Long,

        // Identificação do Problema Ativo
        val hasProblemaAtivo: Boolean = false,

        // Consultas
        val dataUltimaConsultaHipertensao: Date? = null,
        val numeroConsultasHipertensao36Meses: Int = 0,
        val dataProximaExpiracao: Date? = null,

        // Visitas Domiciliares
        val dataPenultimaVisitaDomiciliarHipertensao: Date? = null,
        val dataUltimaVisitaDomiciliarHipertensao: Date? = null,
        val numeroVisitasDomiciliaresHipertensao36Meses: Int = 0,

        // Medição de Pressão Arterial
        val numeroMedicoesPa36Meses: Int = 0,

        // Medição de Peso - Altura
        val dataUltimaMedicaoPesoAltura: Date? = null,

)
