package br.gov.alnovex.report.business.impl.etl.stages.mart.helper;

import java.sql.Date;
import java.time.LocalDate;
import java.time.Period;
import java.util.List;
import java.util.Objects;

/**
 * Cálculo da próxima data em que um evento de acompanhamento sai da sua janela de validade.
 */
public class AcompanhamentoCondicaoHelper {

  /**
   * A menor data {@code evento + janela} posterior à data de referência; null quando nenhuma é.
   */
  public static Date proximaExpiracao(List<LocalDate> eventos, Period janela, LocalDate dataReferencia) {
    return eventos.stream()
      .filter(Objects::nonNull)
      .map(evento -> evento.plus(janela))
      .filter(expiracao -> expiracao.isAfter(dataReferencia))
      .min(LocalDate::compareTo)
      .map(Date::valueOf)
      .orElse(null);
  }

  /** {@code data + janela}; null para data nula. */
  public static Date proximaExpiracao(LocalDate data, Period janela) {
    return data != null ? Date.valueOf(data.plus(janela)) : null;
  }
}
