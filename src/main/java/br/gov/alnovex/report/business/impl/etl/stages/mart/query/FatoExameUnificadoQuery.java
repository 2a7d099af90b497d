/*
 * Loads per-citizen exam requests and results (tb_fat_exame, codes from
 * tb_dim_procedimento.co_proced) and obstetric ultrasounds (tb_fat_usg_obstetrica). Every method
 * returns an empty map for an empty batch without querying, and skips rows with a null citizen or
 * date.
 */
package br.gov.alnovex.report.business.impl.etl.stages.mart.query;

import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbDimProcedimento.tbDimProcedimento;
import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatExame.tbFatExame;
import static br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbFatUsgObstetrica.tbFatUsgObstetrica;

import br.gov.bradebex.esus.cds.common.api.enums.common.ProcedimentoDbEnum;
import br.gov.bradebex.esus.sql.query.SQLContext;

import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.sql.SQLQuery;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class FatoExameUnificadoQuery {

    /** Glycated haemoglobin: its SIGTAP code plus the equivalent AB code. */
    private static final Set<String> HEMOGLOBINA_GLICADA = ProcedimentoDbEnum.getCodigosComEquivalentesAb(
            List.of(ProcedimentoDbEnum.HEMOGLOBINA_GLICADA.getCodigoMS()));

    private final SQLContext sqlContext;

    public FatoExameUnificadoQuery(final SQLContext sqlContext) {
        this.sqlContext = sqlContext;
    }

    /**
     * Result of the latest evaluated glycated-haemoglobin exam (by dt_avaliacao) that has a value.
     * On the same date the row inserted last wins.
     */
    public Map<Long, HemoglobinaDTO> loadHemoglobinaByFatCidadao(List<Long> coFatCidadaos) {
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }
        final Map<Long, HemoglobinaDTO> result = new HashMap<>();
        fromExame(coFatCidadaos, HEMOGLOBINA_GLICADA)
                .select(tbFatExame.coFatCidadaoPec, tbFatExame.vlResultado)
                .where(tbFatExame.dtAvaliacao.isNotNull(), tbFatExame.vlResultado.isNotNull())
                .orderBy(tbFatExame.coFatCidadaoPec.asc(), tbFatExame.dtAvaliacao.desc(), tbFatExame.coSeqFatExame.desc())
                .fetch()
                .forEach(t -> {
                    final Long cidadao = t.get(tbFatExame.coFatCidadaoPec);
                    if (cidadao != null) {
                        result.putIfAbsent(cidadao, new HemoglobinaDTO(t.get(tbFatExame.vlResultado)));
                    }
                });
        return result;
    }

    /**
     * Latest evaluation date of an exam of the codes.
     */
    public Map<Long, Date> loadUltimaAvaliacaoByFatCidadao(List<Long> coFatCidadaos, Collection<String> codigos) {
        return loadMaxData(tbFatExame.dtAvaliacao, coFatCidadaos, codigos);
    }

    /**
     * Latest request date of an exam of the codes.
     */
    public Map<Long, Date> loadUltimaSolicitacaoByFatCidadao(List<Long> coFatCidadaos, Collection<String> codigos) {
        return loadMaxData(tbFatExame.dtSolicitacao, coFatCidadaos, codigos);
    }

    /**
     * Every evaluation date of an exam of the codes, oldest first.
     */
    public Map<Long, List<LocalDate>> loadDatasExameFAIByFatCidadao(List<Long> coFatCidadaos,
                                                                   Collection<String> codigos) {
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }
        final Map<Long, List<LocalDate>> result = new HashMap<>();
        fromExame(coFatCidadaos, codigos)
                .select(tbFatExame.coFatCidadaoPec, tbFatExame.dtAvaliacao)
                .orderBy(tbFatExame.coFatCidadaoPec.asc(), tbFatExame.dtAvaliacao.asc())
                .fetch()
                .forEach(t -> {
                    final Long cidadao = t.get(tbFatExame.coFatCidadaoPec);
                    final Date dtAvaliacao = t.get(tbFatExame.dtAvaliacao);
                    if (cidadao != null && dtAvaliacao != null) {
                        result.computeIfAbsent(cidadao, k -> new ArrayList<>()).add(dtAvaliacao.toLocalDate());
                    }
                });
        return result;
    }

    /**
     * Every obstetric ultrasound with a realization date, oldest first.
     */
    public Map<Long, List<UsgObstetricaDTO>> loadUsgObstetricaFAIByFatCidadao(List<Long> coFatCidadaos) {
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }
        final Map<Long, List<UsgObstetricaDTO>> result = new HashMap<>();
        sqlContext.newQuery()
                .select(
                        tbFatUsgObstetrica.coFatCidadaoPec,
                        tbFatUsgObstetrica.dtRealizacao,
                        tbFatUsgObstetrica.dtFinalAtendimento,
                        tbFatUsgObstetrica.nuIdadeGestacionalSemanas,
                        tbFatUsgObstetrica.nuIdadeGestacionalDias,
                        tbFatUsgObstetrica.dtProvavelParto)
                .from(tbFatUsgObstetrica)
                .where(tbFatUsgObstetrica.coFatCidadaoPec.in(coFatCidadaos))
                .orderBy(tbFatUsgObstetrica.coFatCidadaoPec.asc(), tbFatUsgObstetrica.dtRealizacao.asc())
                .fetch()
                .forEach(t -> {
                    final Long cidadao = t.get(tbFatUsgObstetrica.coFatCidadaoPec);
                    final Date dtRealizacao = t.get(tbFatUsgObstetrica.dtRealizacao);
                    if (cidadao != null && dtRealizacao != null) {
                        final Date dtProvavelParto = t.get(tbFatUsgObstetrica.dtProvavelParto);
                        result.computeIfAbsent(cidadao, k -> new ArrayList<>()).add(new UsgObstetricaDTO(
                                dtRealizacao.toLocalDate(),
                                t.get(tbFatUsgObstetrica.dtFinalAtendimento),
                                t.get(tbFatUsgObstetrica.nuIdadeGestacionalSemanas),
                                t.get(tbFatUsgObstetrica.nuIdadeGestacionalDias),
                                dtProvavelParto != null ? dtProvavelParto.toLocalDate() : null));
                    }
                });
        return result;
    }

    /**
     * A glycated-haemoglobin result.
     */
    public record HemoglobinaDTO(Double valor) {
    }

    /**
     * One obstetric ultrasound: realization date, end of the care that recorded it, gestational age
     * in weeks and days, and probable delivery date.
     */
    public record UsgObstetricaDTO(LocalDate dataRealizacao, Timestamp dtFinalAtendimento,
                                   Integer idadeGestacionalSemanas, Integer idadeGestacionalDias,
                                   LocalDate dataProvavelParto) {
    }

    /**
     * Exam rows of the batch whose procedure code is in codigos; the caller sets the projection.
     */
    private SQLQuery<?> fromExame(List<Long> coFatCidadaos, Collection<String> codigos) {
        return sqlContext.newQuery()
                .from(tbFatExame)
                .join(tbDimProcedimento).on(tbFatExame.coDimProcedimento.eq(tbDimProcedimento.coSeqDimProcedimento))
                .where(tbFatExame.coFatCidadaoPec.in(coFatCidadaos), tbDimProcedimento.coProced.in(codigos));
    }

    /**
     * Latest value of the date column per citizen.
     */
    private Map<Long, Date> loadMaxData(DatePath<Date> data, List<Long> coFatCidadaos, Collection<String> codigos) {
        if (coFatCidadaos.isEmpty()) {
            return Collections.emptyMap();
        }
        final var maxData = data.max();
        return fromExame(coFatCidadaos, codigos)
                .select(tbFatExame.coFatCidadaoPec, maxData)
                .groupBy(tbFatExame.coFatCidadaoPec)
                .fetch()
                .stream()
                .filter(t -> t.get(tbFatExame.coFatCidadaoPec) != null && t.get(maxData) != null)
                .collect(Collectors.toMap(t -> t.get(tbFatExame.coFatCidadaoPec), t -> t.get(maxData)));
    }
}
