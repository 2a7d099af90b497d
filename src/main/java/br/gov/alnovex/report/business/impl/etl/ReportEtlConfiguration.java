package br.gov.alnovex.report.business.impl.etl;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.postgresql.Driver;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

/**
 * Spring configuration of the mart stage: the project's components and the DataSource named in
 * {@code etl.properties} (each property may be overridden with {@code -D}).
 */
@Configuration
@ComponentScan({"br.gov.alnovex.report", "br.gov.bradebex.esus"})
@PropertySource("classpath:etl.properties")
public class ReportEtlConfiguration {

    @Bean
    public DataSource dataSource(final Environment environment) {
        return new SimpleDriverDataSource(
                new Driver(),
                environment.getRequiredProperty("jdbc.url"),
                environment.getRequiredProperty("jdbc.user"),
                environment.getRequiredProperty("jdbc.password"));
    }
}
