package br.ufsc.bridge.pec.backend.common.util;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

/**
 * Conversão de datas para a chave da dimensão tempo e mínimo/máximo de datas que ignora nulos.
 */
public class DateUtils {

  /** Chave da dimensão tempo (yyyyMMdd, por exemplo 20261218); null para data nula. */
  public static Long parseLocalDateToIdDimTempo(LocalDate data) {
    if (data == null) {
      return null;
    }
    return data.getYear() * 10000L + data.getMonthValue() * 100L + data.getDayOfMonth();
  }

  /** A menor das datas informadas, ignorando nulas; null quando todas são nulas. */
  @SafeVarargs
  public static <T extends Comparable<? super T>> T minDate(T... datas) {
    if (datas == null) {
      return null;
    }
    return Arrays.stream(datas).filter(Objects::nonNull).min(Comparator.naturalOrder()).orElse(null);
  }

  /** A maior das datas informadas, ignorando nulas; null quando todas são nulas. */
  @SafeVarargs
  public static <T extends Comparable<? super T>> T maxDate(T... datas) {
    if (datas == null) {
      return null;
    }
    return Arrays.stream(datas).filter(Objects::nonNull).max(Comparator.naturalOrder()).orElse(null);
  }
}
