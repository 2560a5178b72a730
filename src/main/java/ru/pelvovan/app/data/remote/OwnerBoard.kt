package ru.pelvovan.app.data.remote

/**
 * Сводка владельца, персонал, дорожки и группы.
 */
data class OwnerBoard(
    val summary: OwnerSummary,
    val staff: List<StaffMember> = emptyList(),
    val lanes: LanesResponse? = null,
    val groups: List<Group> = emptyList(),
)
