package br.gov.alnovex.report.business.impl.etl.stages.mart.helper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utilidades genéricas para manipulação de coleções de datas em memória.
 */
public class DateCollectionUtils {

  /**
   * Extrai datas de um mapa de DTOs usando uma função de extração.
   *
   * @param rawMap Mapa cidadão → lista de DTOs brutos
   * @param dataExtractor Função que extrai LocalDate de cada DTO
   * @return Map<CoFatCidadaoPec, List < LocalDate>> (datas extraídas na ordem original)
   */
  public static <T> Map<Long, List<LocalDate>> extractDate(Map<Long, List<T>> rawMap,
                                                           Function<T, LocalDate> dataExtractor) {
    // The filter always returns true, so every citizen key and every DTO date is kept.
    return extractDate(rawMap, dto -> true, dataExtractor);
  }

  /**
   * Extrai datas de um mapa de DTOs apenas para os itens que atendem ao filtro.
   *
   * @param rawMap Mapa cidadão → lista de DTOs brutos
   * @param filtro Predicado que seleciona os itens a considerar
   * @param dataExtractor Função que extrai LocalDate de cada DTO
   * @return Map<CoFatCidadaoPec, List < LocalDate>> com as datas dos itens filtrados, na ordem original
   *         (cidadãos sem itens correspondentes ao filtro são mapeados para lista vazia)
   */
  public static <T> Map<Long, List<LocalDate>> extractDate(Map<Long, List<T>> rawMap,
                                                           Predicate<T> filtro,
                                                           Function<T, LocalDate> dataExtractor) {
    // Every key of rawMap appears in the result. It gets an empty list when the filter drops all
    // its items. A null list value throws NullPointerException.
    Map<Long, List<LocalDate>> result = new HashMap<>();
    rawMap.forEach((cidadao, dtos) ->
        result.put(cidadao,
            dtos.stream()
                .filter(filtro)
                .map(dataExtractor)
                .collect(Collectors.toList()))
    );
    return result;
  }

  /**
   * Filtra uma lista de datas por período (inclusivo).
   *
   * @param datas Lista de datas
   * @param inicio Data inicial (inclusiva, pode ser null para sem limite)
   * @param fim Data final (inclusiva, pode ser null para sem limite)
   * @return Nova lista com datas dentro do período
   */
  public static List<LocalDate> filterDatesByPeriodo(List<LocalDate> datas,
                                                      LocalDate inicio,
                                                      LocalDate fim) {
    // Null or empty input returns the shared immutable empty list.
    if (datas == null || datas.isEmpty()) {
      return Collections.emptyList();
    }
    Stream<LocalDate> datasStream = datas.stream();
    // A null bound skips that side of the filter, leaving it unbounded.
    if (inicio != null) {
      datasStream = datasStream.filter(d -> !d.isBefore(inicio));
    }
    if (fim != null) {
      datasStream = datasStream.filter(d -> !d.isAfter(fim));
    }

    // Stream.toList returns an unmodifiable list, so callers cannot add to it.
    return datasStream.toList();
  }

  /**
   * Filtra uma lista de datas pelo período com fronteira exclusiva no início:
   * {@code (inicio, fim]}. Itens iguais a {@code inicio} são excluídos; itens
   * iguais a {@code fim} são incluídos.
   *
   * @param datas Lista de datas (pode ser null ou vazia)
   * @param inicio Fronteira exclusiva (null = sem limite inferior)
   * @param fim Fronteira inclusiva (null = sem limite superior)
   * @return Nova lista com datas estritamente após inicio e até fim; nunca null
   */
  public static List<LocalDate> filterByPeriodoExclusivoInicio(List<LocalDate> datas,
                                                                LocalDate inicio,
                                                                LocalDate fim) {
    if (datas == null || datas.isEmpty()) {
      return Collections.emptyList();
    }
    Stream<LocalDate> datasStream = datas.stream();
    if (inicio != null) {
      // The start is strict: with a start on the 10th, a date on the 10th is dropped and the 11th
      // is kept.
      datasStream = datasStream.filter(d -> d.isAfter(inicio));
    }
    if (fim != null) {
      datasStream = datasStream.filter(d -> !d.isAfter(fim));
    }
    return datasStream.toList();
  }

  /**
   * Retorna a data máxima (mais recente) de uma lista.
   *
   * @param datas Lista de datas
   * @return Data máxima ou null se vazia
   */
  public static LocalDate maxDate(List<LocalDate> datas) {
    if (datas == null || datas.isEmpty()) {
      return null;
    }
    // A null element in the list throws NullPointerException during compareTo.
    return datas.stream().max(LocalDate::compareTo).orElse(null);
  }

  /**
   * Conta quantas datas de uma lista se enquadram em um período.
   *
   * @param datas Lista de datas
   * @param inicio Data inicial (inclusiva)
   * @param fim Data final (inclusiva)
   * @return Contagem de datas dentro do período
   */
  public static int countInPeriodo(List<LocalDate> datas, LocalDate inicio, LocalDate fim) {
    if (datas == null || datas.isEmpty()) {
      return 0;
    }
    Stream<LocalDate> datasStream = datas.stream();
    if (inicio != null) {
      datasStream = datasStream.filter(d -> !d.isBefore(inicio));
    }
    if (fim != null) {
      datasStream = datasStream.filter(d -> !d.isAfter(fim));
    }
    // Same inclusive, null-as-unbounded bounds as filterDatesByPeriodo.
    return (int) datasStream.count();
  }

  /**
   * Verifica se pelo menos uma data de uma lista se enquadra em um período.
   *
   * @param datas Lista de datas
   * @param inicio Data inicial (inclusiva)
   * @param fim Data final (inclusiva)
   * @return true se houver ao menos uma data dentro do período
   */
  public static boolean anyInPeriodo(List<LocalDate> datas, LocalDate inicio, LocalDate fim) {
    // Counts every match instead of stopping at the first one.
    return countInPeriodo(datas, inicio, fim) > 0;
  }

  /**
   * Merge múltiplos maps de cidadão → List<LocalDate>.
   *
   * @param maps Array de maps a combinar
   * @return Map consolidado (as listas de um mesmo cidadão são concatenadas)
   */
  @SafeVarargs
  public static Map<Long, List<LocalDate>> mergeDateMaps(Map<Long, List<LocalDate>>... maps) {
    // Dates are copied into fresh ArrayLists, so the input lists are never modified. Duplicates
    // are kept, and each citizen's dates follow the order of the maps passed in.
    Map<Long, List<LocalDate>> result = new HashMap<>();
    for (Map<Long, List<LocalDate>> map : maps) {
      // A null map in the arguments throws NullPointerException.
      map.forEach((cidadao, datas) ->
          result.computeIfAbsent(cidadao, k -> new ArrayList<>()).addAll(datas)
      );
    }
    return result;
  }



}
