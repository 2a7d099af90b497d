package br.gov.alnovex.report.business.impl.etl.stages.mart;

import java.util.Comparator;
import java.util.List;

/**
 * Tipos de prática de cuidado, gravados pelo nome em tb_fat_pratica_cuidado.tp_pratica_cuidado.
 */
public enum TipoPraticaCuidadoEnum {
  ANTROPOMETRIA,
  ESCOVACAO_DENTAL_SUPERVISIONADA,
  PRATICAS_CORPORAIS_ATIVIDADE_FISICA,
  PRATICAS_INTEGRATIVAS_COMPLEMENTARES,
  VERIFICACAO_SITUACAO_VACINAL;

  /** As práticas ordenadas da mais recente para a mais antiga (sem data por último). */
  public static List<PraticaCuidado> ultimas(List<PraticaCuidado> praticas) {
    return praticas.stream()
      .sorted(Comparator.comparing(PraticaCuidado::data, Comparator.nullsLast(Comparator.reverseOrder())))
      .toList();
  }
}
