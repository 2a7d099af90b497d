package br.ufsc.bridge.pec.backend.util

/**
 * Resultado de [block] aplicado a [value] quando não nulo; null caso contrário.
 */
inline fun <T : Any, R> notNull(value: T?, block: (T) -> R): R? = if (value != null) block(value) else null
