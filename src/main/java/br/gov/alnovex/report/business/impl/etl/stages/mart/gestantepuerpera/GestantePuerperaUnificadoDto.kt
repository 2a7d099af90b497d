package br.gov.alnovex.report.business.impl.etl.stages.mart.gestantepuerpera

import br.gov.bradebex.esus.model.res.prenatal.FonteIdadeGestacionalEnum
import java.time.LocalDate

/**
 * Gestação/puerpério de um cidadão consolidado das fontes PEC e FAI.
 */
data class GestantePuerperaUnificadoDto(
    val coFatCidadaoPec: Long,
    val dum: LocalDate?,
    val fonteIdadeGestacional: FonteIdadeGestacionalEnum,
    val inicioGestacao: LocalDate?,
    val inicioGestacaoEco: LocalDate?,
    val dppEcografica: LocalDate?,
    val dppCronologica: LocalDate?,
    val desfecho: LocalDate?,
    val fimPuerperio: LocalDate?,
)
