package ru.pelvovan.app.ui.client

/** The kinds of inbox row. */
internal enum class InboxKind {
    /**
     * Declaration order fixes each kind's ordinal, so reordering changes ordinal comparisons.
     */
    Returned, CertMissing, CertSoon, Receipt, GuardianRequest, Makeup, Recalc, Review, Substitute, Transfer
}
