package br.ufsc.bridge.pec.backend.common.condicaosaude;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Códigos CIAP-2 e CID-10 de hipertensão arterial (como em tb_dim_ciap.nu_ciap e tb_dim_cid.nu_cid).
 */
public class HipertensaoConstants {

  /** K86/K87 e a condição avaliada ABP005 (hipertensão arterial). */
  public static final Set<String> HIPERTENSAO_CIAP = ImmutableSet.of("K86", "K87", "ABP005");

  /** I10 a I15 (doenças hipertensivas) e suas subcategorias. */
  public static final Set<String> HIPERTENSAO_CID = ImmutableSet.of(
    "I10",
    "I11", "I110", "I119",
    "I12", "I120", "I129",
    "I13", "I130", "I131", "I132", "I139",
    "I15", "I150", "I151", "I152", "I158", "I159");
}
