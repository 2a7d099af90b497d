/*
 * Reads the next value of a named database sequence through a JdbcTemplate over the shared
 * DataSource. Spring data-access failures are rethrown as ETLException carrying the sequence name.
 */
package br.gov.alnovex.report.business.impl.etl.context;

import br.gov.alnovex.report.business.api.etl.ETLException;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Hands out values of database sequences.
 */
@Component
public class EtlSequenceManager {

    private final JdbcTemplate jdbcTemplate;

    public EtlSequenceManager(final DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public Long sequenceNextValue(final String sequenceName) throws ETLException {
        try {
            // The name is bound as the argument of nextval, so each call advances the sequence in
            // the database, and a value once handed out is not reused.
            return jdbcTemplate.queryForObject("select nextval(?)", Long.class, sequenceName);
        } catch (DataAccessException e) {
            throw new ETLException("Erro ao obter o proximo valor da sequence " + sequenceName, e);
        }
    }
}
