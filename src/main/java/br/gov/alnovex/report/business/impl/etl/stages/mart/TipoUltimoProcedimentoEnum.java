package br.gov.alnovex.report.business.impl.etl.stages.mart;

import java.sql.Date;

/**
 * Origem do último procedimento avulso do cidadão: vacinação ou procedimento.
 */
public enum TipoUltimoProcedimentoEnum {
  VACINACAO,
  PROCEDIMENTO;

  /**
   * O tipo cuja data é a mais recente; PROCEDIMENTO em caso de empate; null quando ambas são nulas.
   */
  public static TipoUltimoProcedimentoEnum maisRecente(Date vacinacao, Date procedimento) {
    if (vacinacao == null && procedimento == null) {
      return null;
    }
    if (procedimento == null || (vacinacao != null && vacinacao.after(procedimento))) {
      return VACINACAO;
    }
    return PROCEDIMENTO;
  }
}
