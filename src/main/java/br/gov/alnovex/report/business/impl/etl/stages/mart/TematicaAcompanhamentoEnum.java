package br.gov.alnovex.report.business.impl.etl.stages.mart;

import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbMrtCondicoesSaude;

import com.querydsl.core.types.dsl.NumberPath;

import java.time.LocalDate;
import java.time.Period;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.Getter;

/**
 * Temáticas de acompanhamento: cada uma tem sua coluna (1/0) em tb_mrt_condicoes_saude e sua regra
 * de elegibilidade.
 */
public enum TematicaAcompanhamentoEnum {

  HIPERTENSAO(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.stHipertensao,
    DadosElegibilidadeTematica::isProblemaHipertensao),
  DIABETES(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.stDiabetes,
    DadosElegibilidadeTematica::isProblemaDiabetes),
  IDOSO(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.stIdoso,
    dados -> dados.getIdadeAnos() != null && dados.getIdadeAnos() >= 60),
  SAUDE_MULHER(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.stSaudeMulher,
    dados -> ("FEMININO".equals(dados.getSexo()) || "HOMEM_TRANS".equals(dados.getIdentidadeGenero()))
      && dados.getIdadeAnos() != null && dados.getIdadeAnos() >= 25 && dados.getIdadeAnos() <= 69),
  DESENVOLVIMENTO_INFANTIL(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.stDesenvolvimentoInfantil,
    dados -> dados.getIdadeMeses() != null && dados.getIdadeMeses() < 60),
  GESTANTE_PUERPERA(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.stGestantePuerpera,
    DadosElegibilidadeTematica::isPreNatalAtivo),
  SAUDE_BUCAL(QTbMrtCondicoesSaude.tbMrtCondicoesSaude.stSaudeBucal,
    DadosElegibilidadeTematica::isAtendimentoOdontologico);

  /**
   * Idades, contadas do nascimento, em que alguma regra etária muda: 60 meses (desenvolvimento
   * infantil), 25 e 70 anos (saúde da mulher) e 60 anos (idoso).
   */
  private static final Period[] FRONTEIRAS_ETARIAS = {
    Period.ofMonths(60), Period.ofYears(25), Period.ofYears(70), Period.ofYears(60)
  };

  private final NumberPath<Integer> coluna;
  private final Predicate<DadosElegibilidadeTematica> regra;

  TematicaAcompanhamentoEnum(final NumberPath<Integer> coluna, final Predicate<DadosElegibilidadeTematica> regra) {
    this.coluna = coluna;
    this.regra = regra;
  }

  public NumberPath<Integer> getColuna() {
    return coluna;
  }

  /** As temáticas cuja regra de elegibilidade os dados atendem. */
  public static Set<TematicaAcompanhamentoEnum> elegiveis(final DadosElegibilidadeTematica dados) {
    final Set<TematicaAcompanhamentoEnum> result = EnumSet.noneOf(TematicaAcompanhamentoEnum.class);
    for (final TematicaAcompanhamentoEnum tematica : values()) {
      if (tematica.regra.test(dados)) {
        result.add(tematica);
      }
    }
    return result;
  }

  /**
   * A primeira fronteira etária (nascimento + 60 meses, 25, 60 ou 70 anos) posterior à data de
   * referência; null sem data de nascimento ou quando nenhuma fronteira está à frente.
   */
  public static LocalDate proximaTransicaoEtaria(final LocalDate dtNascimento, final LocalDate dataReferencia) {
    if (dtNascimento == null) {
      return null;
    }
    return Stream.of(FRONTEIRAS_ETARIAS)
      .map(dtNascimento::plus)
      .filter(fronteira -> fronteira.isAfter(dataReferencia))
      .min(LocalDate::compareTo)
      .orElse(null);
  }

  /** Dados do cidadão, na data de referência, lidos pelas regras de elegibilidade. */
  @Getter
  @Builder
  public static class DadosElegibilidadeTematica {
    private final Integer idadeAnos;
    private final Long idadeMeses;
    private final String sexo;
    private final String identidadeGenero;
    private final boolean problemaDiabetes;
    private final boolean problemaHipertensao;
    private final boolean atendimentoOdontologico;
    private final boolean preNatalAtivo;
  }
}
