package br.ufsc.bridge.pec.backend.module.vacinacao;

/**
 * Grupos de imunobiológicos acompanhados, pelos identificadores da tabela de imunobiológicos do
 * SI-PNI (tb_fat_vacinacao.nu_identificador_imuno).
 */
public enum GrupoImunobiologico {

  /** Influenza (33 e 77). */
  INFLUENZA(33L, 77L),
  /** dTpa adulto (57). */
  DTPA(57L),
  /** HPV quadrivalente (67). */
  HPV(67L);

  private final Long[] imunobiologicoIds;

  GrupoImunobiologico(final Long... imunobiologicoIds) {
    this.imunobiologicoIds = imunobiologicoIds;
  }

  public Long[] getImunobiologicoIds() {
    return imunobiologicoIds.clone();
  }
}
