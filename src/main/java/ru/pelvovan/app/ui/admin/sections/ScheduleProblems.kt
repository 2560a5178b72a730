package ru.pelvovan.app.ui.admin.sections

/** The problems found in a schedule's days, from and to fields; [ok] when there are none. */
private class ScheduleProblems(val days: String?, val from: String?, val to: String?) {
    /**
     * Any non-null field counts as a problem, even an empty string.
     */
    val ok: Boolean get() = days == null && from == null && to == null
}
