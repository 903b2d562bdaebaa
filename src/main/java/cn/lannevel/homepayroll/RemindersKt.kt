/*
 * Finds the next payment reminder for the ledger, in monthly or cycle mode, always at 09:00 in the
 * payroll zone.
 */
@file:JvmName("RemindersKt")

package cn.lannevel.homepayroll

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth

/** 在 now 之后的下一次付款提醒；未开启提醒时为 null。 */
fun Ledger.nextReminder(now: Instant): PlannedReminder? {
    if (!reminders) return null
    val currentMonth = YearMonth.from(now.atZone(payrollZone))
    return when (effectiveReminderMode) {
        // Scans from last month to 23 months ahead. Each month is due on payDay of the next month,
        // so last month may still fall due now.
        PayMode.MONTHLY -> (-1L..23L).asSequence().mapNotNull { offset ->
            val month = currentMonth.plusMonths(offset)
            val terms = termsFor(month) ?: return@mapNotNull null
            val at = month.plusMonths(1).atDay(payDay).atNine()
            // Months already paid, or whose reminder time has passed, are skipped.
            if (month in monthlyPayments || !at.isAfter(now)) {
                return@mapNotNull null
            }

            val period = monthPeriod(month)
            PlannedReminder(
                PayMode.MONTHLY,
                period,
                at,
                calculate(period, terms)
            )
        }.firstOrNull()

        // Walks consecutive work periods from the cycle's next start, each beginning the day after
        // the previous one ends, and uses the first that ends after now.
        PayMode.CYCLE -> cycle?.let { current ->
            generateSequence(workPeriod(current.nextStart)) { period ->
                workPeriod(period.end.plusDays(1))
            }.first { it.end.atNine().isAfter(now) }.let { period ->
                PlannedReminder(
                    PayMode.CYCLE,
                    period,
                    period.end.atNine(),
                    calculate(period, current.terms)
                )
            }
        }
    }
}

private fun LocalDate.atNine(): Instant = atTime(9, 0).atZone(payrollZone).toInstant()
