package br.gov.core.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formatação de valores numéricos como texto.
 */
public class EsusUtils {

  /**
   * Texto decimal simples (sem agrupamento nem expoente), arredondado HALF_UP para no máximo
   * {@code casas} decimais e sem zeros à direita: 70.50 -> "70.5", 80.0 -> "80". Null para null.
   */
  public static String formatarDecimalPlano(Double valor, int casas) {
    if (valor == null) {
      return null;
    }
    return BigDecimal.valueOf(valor)
      .setScale(casas, RoundingMode.HALF_UP)
      .stripTrailingZeros()
      .toPlainString();
  }
}
