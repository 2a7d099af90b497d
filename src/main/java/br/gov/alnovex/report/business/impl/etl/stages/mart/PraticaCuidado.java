package br.gov.alnovex.report.business.impl.etl.stages.mart;

import java.sql.Date;

/**
 * Uma prática de cuidado registrada para o cidadão: sua data e seu tipo.
 */
public record PraticaCuidado(Date data, TipoPraticaCuidadoEnum tipo) {
}
