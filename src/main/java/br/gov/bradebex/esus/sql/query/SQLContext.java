package br.gov.bradebex.esus.sql.query;

import com.querydsl.sql.Configuration;
import com.querydsl.sql.PostgreSQLTemplates;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLQueryFactory;

import javax.sql.DataSource;

import org.springframework.stereotype.Component;

/**
 * QueryDSL entry point on the application's DataSource. Each query or clause takes a connection
 * when it runs and closes it when it ends.
 */
@Component
public class SQLContext extends SQLQueryFactory {

    public SQLContext(final DataSource dataSource) {
        super(new Configuration(new PostgreSQLTemplates()), dataSource, true);
    }

    public SQLQuery<?> newQuery() {
        return query();
    }

    /**
     * A query with no connection, to be used as a sub-select or in exists().
     */
    public SQLQuery<?> subQuery() {
        return new SQLQuery<Void>(getConfiguration());
    }
}
