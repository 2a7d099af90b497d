package br.gov.bradebex.esus.sql.q4;

import com.querydsl.core.types.Path;
import com.querydsl.sql.ColumnMetadata;

/**
 * Names the sequence that feeds a key column: {@code co_seq_x} is fed by {@code seq_x}.
 */
public final class TableColumnSequences {

    private static final String PREFIXO_COLUNA = "co_";

    private TableColumnSequences() {
    }

    public static String sequenceOfColumn(final Path<?> column) {
        final String nome = ColumnMetadata.getName(column);
        return nome.startsWith(PREFIXO_COLUNA) ? nome.substring(PREFIXO_COLUNA.length()) : nome;
    }
}
