/*
 * Unserialized holder pairing a schedule with group and coach lists, each with a failure flag.
 */
package ru.pelvovan.app.data.remote

data class PoolBoard(
    val schedule: PoolScheduleResponse,
    val groups: List<Group> = emptyList(),
    val coaches: List<StaffMember> = emptyList(),
    val groupsFailed: Boolean = false,
    val coachesFailed: Boolean = false,
)
