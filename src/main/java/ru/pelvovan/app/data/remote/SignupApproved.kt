/*
 * Holds the result of approving a signup: the coach result and a first-month outcome, which may be
 * null.
 */
package ru.pelvovan.app.data.remote

class SignupApproved(
    val coach: CoachApproveResult,
    val firstMonth: FirstMonthOutcome?,
)
