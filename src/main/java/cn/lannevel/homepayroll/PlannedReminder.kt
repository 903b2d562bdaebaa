package cn.lannevel.homepayroll

import java.time.Instant

/** 一次计划提醒。 */
data class PlannedReminder(
    val mode: PayMode,
    val period: Period,
    val at: Instant,
    val payroll: Payroll
)
