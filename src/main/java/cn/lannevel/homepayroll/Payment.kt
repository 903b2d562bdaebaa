/*
 * One settled payment, storing its period, payment time, terms and payroll.
 */
package cn.lannevel.homepayroll

import java.time.Instant

data class Payment(
    val period: Period,
    val paidAt: Instant,
    val terms: PayTerms,
    val payroll: Payroll,
)
