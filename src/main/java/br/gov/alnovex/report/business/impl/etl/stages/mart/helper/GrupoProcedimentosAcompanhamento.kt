package br.gov.alnovex.report.business.impl.etl.stages.mart.helper

import br.gov.bradebex.esus.cds.common.api.enums.common.ProcedimentoDbEnum

object GrupoProcedimentosAcompanhamento {

    /**
     * Procedimentos de acompanhamento de sífilis, acrescidos dos equivalentes AB.
     */
    @JvmField
    val SIFILIS =
            ProcedimentoDbEnum.getCodigosComEquivalentesAb(
                    setOf(
                            "0214010082",
                            "0202031098",
                            "0202031110",
                            "0202031128",
                            "0202031136",
                            "0202031179",
                            "0214010074",
                            "0214010252",
                            "0301100241"
                    )
            )

    /**
     * Procedimentos de acompanhamento de HIV, acrescidos dos equivalentes AB.
     */
    @JvmField
    val HIV =
            ProcedimentoDbEnum.getCodigosComEquivalentesAb(
                    setOf(
                            "0214010040",
                            "0213010011",
                            "0213010500",
                            "0202030296",
                            "0202030300",
                            "0202031020",
                            "0214010058",
                            "0202030040",
                            "0202031071",
                            "0214010279",
                            "0213010780",
                            "ABEX018"
                    )
            )

    /** Procedimentos de acompanhamento de hepatite B (sem equivalentes AB). */
    @JvmField
    val HEPATITE_B: Set<String> =
            setOf(
                    "0202030989",
                    "0213010208",
                    "0202030890",
                    "0202030636",
                    "0202030644",
                    "0202030784",
                    "0202030970",
                    "0214010104",
                    "0214010236"
            )

    /** Hepatite B acrescida do procedimento usado na saúde da mulher. */
    @JvmField
    val HEPATITE_B_SAUDE_MULHER: Set<String> =
            HEPATITE_B + "0214010228"

    /** Procedimentos de acompanhamento de hepatite C (sem equivalentes AB). */
    @JvmField
    val HEPATITE_C: Set<String> =
            setOf(
                    "0202030679",
                    "0214010090",
                    "0214010309",
                    "0202030059",
                    "0202031080",
                    "ABPG025"
            )

    /** Hepatite C acrescida do procedimento usado na saúde da mulher. */
    @JvmField
    val HEPATITE_C_SAUDE_MULHER: Set<String> = HEPATITE_C + "0214010295"

    /** Mamografia, acrescida dos equivalentes AB. */
    @JvmField
    val MAMOGRAFIA = ProcedimentoDbEnum.getCodigosComEquivalentesAb(setOf("0204030188"))

    /** Rastreamento de câncer do colo do útero, acrescido dos equivalentes AB. */
    @JvmField
    val CANCER_COLO_UTERO =
            ProcedimentoDbEnum.getCodigosComEquivalentesAb(
                    setOf(
                            "0203010086",
                            "0203010019",
                            "0201020033",
                            "0201020084",
                            "0201020076"
                    )
            )

    /** Pesquisa de HPV, acrescida dos equivalentes AB. */
    @JvmField
    val CANCER_COLO_UTERO_HPV =
            ProcedimentoDbEnum.getCodigosComEquivalentesAb(
                    setOf(
                            "0202100251"
                    )
            )
}
