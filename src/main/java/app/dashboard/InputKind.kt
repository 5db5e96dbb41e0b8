package app.dashboard

/** What a transaction search text was read as. */
enum class InputKind { NONE, PHONE, RECEIPT, NAME }
