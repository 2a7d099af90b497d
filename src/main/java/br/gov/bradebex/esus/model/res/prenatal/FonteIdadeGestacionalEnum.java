package br.gov.bradebex.esus.model.res.prenatal;

/**
 * Fonte da idade gestacional do pré-natal: data da última menstruação ou ultrassonografia obstétrica.
 * Gravada pelo nome.
 */
public enum FonteIdadeGestacionalEnum {
  DUM,
  USG
}
