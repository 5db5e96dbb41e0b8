package app.dashboard

/**
 * Search criteria: the input kind plus optional name pattern, phone prefixes
 * and receipt prefix.
 */
data class TransactionSearch(
    val kind: InputKind,
    val namePattern: String = "",
    val phonePrefixes: List<String> = emptyList(),
    val receiptPrefix: String = ""
)
