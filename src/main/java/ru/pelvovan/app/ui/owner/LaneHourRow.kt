package ru.pelvovan.app.ui.owner

/** One lane's fill level across the hours, for a heat-map row. */
private data class LaneHourRow(
    val lane: Int,
    val title: String,
    /** Group name, null = no group. */
    val group: String?,
    /** Fill per hour. */
    val fills: List<Int>,
    /** guessed[h] — true where fills[h] is guessed. */
    val guessed: List<Boolean>,
)
