package br.gov.alnovex.report.business.impl.etl.stages.mart.gestantepuerpera;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Códigos CIAP-2 e CID-10 do acompanhamento de gestantes e puérperas (como em tb_dim_ciap.nu_ciap e
 * tb_dim_cid.nu_cid).
 */
public class GestantePuerperaConstants {

  /**
   * W78 (gravidez), W79 (gravidez não desejada), W81 (toxemia gravídica), W84 (gravidez de alto
   * risco), W85 (diabetes gestacional) e a condição avaliada ABP001 (pré-natal).
   */
  public static final Set<String> CIAPS_PRE_NATAL = ImmutableSet.of("W78", "W79", "W81", "W84", "W85", "ABP001");

  /**
   * Z32.1 (gravidez confirmada), Z33 (estado de gravidez), Z34 (supervisão de gravidez normal) e
   * Z35 (supervisão de gravidez de alto risco).
   */
  public static final Set<String> CIDS_PRE_NATAL = ImmutableSet.of(
    "Z321", "Z33",
    "Z34", "Z340", "Z348", "Z349",
    "Z35", "Z350", "Z351", "Z352", "Z353", "Z354", "Z355", "Z356", "Z357", "Z358", "Z359");

  /** W82/W83 (aborto espontâneo/provocado) e W90 a W93 (parto). */
  public static final Set<String> CIAPS_DESFECHO_GESTACAO = ImmutableSet.of("W82", "W83", "W90", "W91", "W92", "W93");

  /** O03 a O06 (aborto), O80 (parto espontâneo), O82 (cesariana) e Z37 (resultado do parto). */
  public static final Set<String> CIDS_DESFECHO_GESTACAO = ImmutableSet.of(
    "O03", "O030", "O031", "O032", "O033", "O034", "O035", "O036", "O037", "O038", "O039",
    "O04", "O040", "O041", "O042", "O043", "O044", "O045", "O046", "O047", "O048", "O049",
    "O05", "O050", "O051", "O052", "O053", "O054", "O055", "O056", "O057", "O058", "O059",
    "O06", "O060", "O061", "O062", "O063", "O064", "O065", "O066", "O067", "O068", "O069",
    "O800", "O801", "O808", "O809",
    "O820", "O821", "O822", "O828", "O829",
    "Z37", "Z370", "Z371", "Z372", "Z373", "Z374", "Z375", "Z376", "Z377", "Z379");

  /** Z39 (assistência e exame pós-natal) e O85 (infecção puerperal). */
  public static final Set<String> CIDS_CONSULTA_PUERPERIO = ImmutableSet.of("Z390", "Z391", "Z392", "O85");

  /** W84 (gravidez de alto risco). */
  public static final Set<String> CIAPS_ALTO_RISCO = ImmutableSet.of("W84");

  /**
   * Z35 (supervisão de gravidez de alto risco), O11/O13/O14/O16 (hipertensão na gravidez) e O24.4
   * (diabetes gestacional).
   */
  public static final Set<String> CIDS_ALTO_RISCO = ImmutableSet.of(
    "Z35", "Z350", "Z351", "Z352", "Z353", "Z354", "Z355", "Z356", "Z357", "Z358", "Z359",
    "O11", "O13", "O140", "O141", "O142", "O149", "O16", "O244");
}
