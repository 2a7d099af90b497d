package br.ufsc.bridge.pec.backend.common.cbo;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Grupos de ocupações (códigos CBO 2002, como em tb_dim_cbo.nu_cbo).
 */
public enum GrupoCboMapping {

  /** Médico clínico, pediatra, de família e comunidade, da ESF, generalista, ginecologista e obstetra. */
  MEDICO(ImmutableSet.of("225125", "225124", "225130", "225142", "225170", "225250")),
  /** Enfermeiro, enfermeiro obstétrico, enfermeiro da ESF. */
  ENFERMEIRO(ImmutableSet.of("223505", "223545", "223565")),
  /** Cirurgião-dentista clínico geral, de saúde coletiva, da ESF. */
  CIRURGIAO_DENTISTA(ImmutableSet.of("223208", "223272", "223293")),
  /** Técnico em saúde bucal, técnico em saúde bucal da ESF. */
  TSB(ImmutableSet.of("322405", "322425"));

  private final Set<String> cbos;

  GrupoCboMapping(final Set<String> cbos) {
    this.cbos = cbos;
  }

  public Set<String> getCbos() {
    return cbos;
  }
}
