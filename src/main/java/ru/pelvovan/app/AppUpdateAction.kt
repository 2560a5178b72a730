/*
 * Pairs an update version and status with its click handler.
 */
package ru.pelvovan.app

data class AppUpdateAction(
    val version: String,
    val status: AppUpdateStatus,
    val onClick: () -> Unit,
)
