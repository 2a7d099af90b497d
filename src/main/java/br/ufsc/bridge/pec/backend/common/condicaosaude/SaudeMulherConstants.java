package br.ufsc.bridge.pec.backend.common.condicaosaude;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Códigos CIAP-2 e CID-10 do acompanhamento de saúde da mulher: rastreamento e neoplasias do colo
 * do útero e da mama (como em tb_dim_ciap.nu_ciap e tb_dim_cid.nu_cid).
 */
public class SaudeMulherConstants {

  /**
   * X75 (neoplasia maligna do colo), X76 (neoplasia maligna da mama), X86 (citopatológico
   * anormal) e as condições avaliadas ABP022/ABP023 (câncer do colo do útero/de mama).
   */
  public static final Set<String> SAUDE_MULHER_CIAP = ImmutableSet.of("X75", "X76", "X86", "ABP022", "ABP023");

  /**
   * Z01.4 (exame ginecológico), Z12.3/Z12.4 (rastreamento de neoplasia da mama/do colo),
   * C50/C53 (neoplasia maligna da mama/do colo) e N87 (displasia do colo).
   */
  public static final Set<String> SAUDE_MULHER_CID = ImmutableSet.of(
    "Z014", "Z123", "Z124",
    "C50", "C500", "C501", "C502", "C503", "C504", "C505", "C506", "C508", "C509",
    "C53", "C530", "C531", "C538", "C539",
    "N87", "N870", "N871", "N872", "N879");
}
