package br.ufsc.bridge.pec.backend.integration.enums;

/**
 * Tipo de participação no atendimento (LEDI TipoParticipacaoAtendimento), com o código numérico
 * gravado em tb_dim_tipo_participacao_atend.nu_identificador.
 */
public enum TipoParticipacaoAtendimentoEnum {

  NAO_PARTICIPOU(1),
  PRESENCIAL(2),
  CHAMADA_DE_VIDEO(3),
  CHAMADA_DE_VOZ(4),
  EMAIL(5),
  MENSAGEM(6);

  private final int codigo;

  TipoParticipacaoAtendimentoEnum(final int codigo) {
    this.codigo = codigo;
  }

  public int getCodigo() {
    return codigo;
  }
}
