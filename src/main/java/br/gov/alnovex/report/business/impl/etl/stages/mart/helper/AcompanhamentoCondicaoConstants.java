package br.gov.alnovex.report.business.impl.etl.stages.mart.helper;

import br.ufsc.bridge.pec.backend.common.cbo.GrupoCboMapping;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Grupos de CBO usados como filtro de profissional no acompanhamento das condições de saúde.
 */
public class AcompanhamentoCondicaoConstants {

  /** União dos grupos MEDICO e ENFERMEIRO. */
  public static final Set<String> CBOS_MEDICO_ENFERMEIRO = ImmutableSet.<String>builder()
    .addAll(GrupoCboMapping.MEDICO.getCbos())
    .addAll(GrupoCboMapping.ENFERMEIRO.getCbos())
    .build();

  /** Agente comunitário de saúde (515105) e técnico em agente comunitário de saúde (322255). */
  public static final Set<String> CBOS_ACS_TACS = ImmutableSet.of("515105", "322255");
}
