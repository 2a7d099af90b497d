package br.ufsc.bridge.pec.backend.common.condicaosaude;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Códigos CIAP-2 e CID-10 de diabetes (como em tb_dim_ciap.nu_ciap e tb_dim_cid.nu_cid).
 */
public class DiabetesConstants {

  /** T89/T90 e a condição avaliada ABP006 (diabetes). */
  public static final Set<String> DIABETES_CIAP = ImmutableSet.of("T89", "T90", "ABP006");

  /** E10 a E14 (diabetes mellitus) e suas subcategorias .0 a .9 (E100 ... E149). */
  public static final Set<String> DIABETES_CID = Stream.of("E10", "E11", "E12", "E13", "E14")
    .flatMap(categoria -> Stream.concat(
      Stream.of(categoria),
      IntStream.rangeClosed(0, 9).mapToObj(subcategoria -> categoria + subcategoria)))
    .collect(ImmutableSet.toImmutableSet());
}
