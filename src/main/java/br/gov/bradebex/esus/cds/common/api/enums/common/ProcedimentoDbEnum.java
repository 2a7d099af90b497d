package br.gov.bradebex.esus.cds.common.api.enums.common;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Procedimentos com código interno da AB (e-SUS) e o código SIGTAP equivalente.
 */
public enum ProcedimentoDbEnum {

  EXAME_DO_PE_DIABETICO("ABPG011", "0301040095"),
  HEMOGLOBINA_GLICADA("ABEX008", "0202010503");

  private final String codigo;
  private final String codigoMS;

  ProcedimentoDbEnum(final String codigo, final String codigoMS) {
    this.codigo = codigo;
    this.codigoMS = codigoMS;
  }

  /** Código interno da AB. */
  public String getCodigo() {
    return codigo;
  }

  /** Código SIGTAP. */
  public String getCodigoMS() {
    return codigoMS;
  }

  /**
   * Os códigos informados acrescidos do código AB de cada procedimento cujo código SIGTAP está
   * entre eles.
   */
  public static Set<String> getCodigosComEquivalentesAb(final Collection<String> codigos) {
    final Set<String> result = new LinkedHashSet<>(codigos);
    for (final ProcedimentoDbEnum procedimento : values()) {
      if (codigos.contains(procedimento.codigoMS)) {
        result.add(procedimento.codigo);
      }
    }
    return Collections.unmodifiableSet(result);
  }
}
