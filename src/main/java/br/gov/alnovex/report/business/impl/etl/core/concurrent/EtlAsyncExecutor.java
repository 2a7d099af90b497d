package br.gov.alnovex.report.business.impl.etl.core.concurrent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Runs the ETL's small query tasks on a fixed pool ({@code etl.async.threads}, default 4), shut
 * down with the Spring context.
 */
@Component
public class EtlAsyncExecutor implements DisposableBean {

    private final ExecutorService executor;

    public EtlAsyncExecutor(@Value("${etl.async.threads:4}") final int threads) {
        this.executor = Executors.newFixedThreadPool(threads);
    }

    public <T> CompletableFuture<T> executeOnSmallTask(final Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, executor);
    }

    @Override
    public void destroy() {
        executor.shutdownNow();
    }
}
