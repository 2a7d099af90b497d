package br.gov.alnovex.report.business.impl.etl.stages.mart;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;

/**
 * Códigos SIGTAP (tb_dim_procedimento.co_proced) das medições do mart de condições de saúde.
 */
public class AcompanhamentoCondicoesSaudeConstants {

  /** 01.01.04.008-3 Medição de peso. */
  public static final Collection<String> PROCEDIMENTOS_PESO = ImmutableSet.of("0101040083");

  /** 01.01.04.007-5 Medição de altura. */
  public static final Collection<String> PROCEDIMENTOS_ALTURA = ImmutableSet.of("0101040075");

  /** 01.01.04.002-4 Avaliação antropométrica (conta como peso e como altura). */
  public static final Collection<String> PROCEDIMENTOS_ANTROPOMETRIA = ImmutableSet.of("0101040024");

  /** 03.01.10.003-9 Aferição de pressão arterial. */
  public static final Collection<String> PROCEDIMENTOS_PRESSAO_ARTERIAL = ImmutableSet.of("0301100039");
}
