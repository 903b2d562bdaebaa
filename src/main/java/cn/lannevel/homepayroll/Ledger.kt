/*
 * Ledger is an immutable payroll record. It holds pay terms by month, per-day attendance
 * overrides, monthly payments and an optional work cycle. Day statuses and holiday kinds feed
 * calculate, which turns a period into a Payroll. payMonth, payCycle and reopenCycle each return a
 * changed copy, or the same ledger when their checks fail.
 */
package cn.lannevel.homepayroll

import java.math.BigDecimal
import java.math.MathContext
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth

data class Ledger(
    val monthlyTerms: Map<YearMonth, PayTerms> = emptyMap(),
    val attendance: Map<LocalDate, Attendance> = emptyMap(),
    val monthlyPayments: Map<YearMonth, Payment> = emptyMap(),
    val selectedMode: PayMode = PayMode.MONTHLY,
    val reminders: Boolean = false,
    val reminderMode: PayMode? = null,
    val payDay: Int = 1,
    val cycle: Cycle? = null,
) {
    /**
     * A null reminderMode follows selectedMode.
     */
    val effectiveReminderMode: PayMode get() = reminderMode ?: selectedMode

    /**
     * Terms carry forward: the latest month on or before the given month wins, and the result is
     * null if every key is later.
     */
    fun termsFor(month: YearMonth): PayTerms? =
        monthlyTerms.keys.filter { it <= month }.maxOrNull()?.let(monthlyTerms::get)

    fun status(date: LocalDate): Attendance = attendance[date] ?: Attendance.AUTOMATIC

    /**
     * An explicit per-day rate takes priority over the holiday table. Ordinary days count at 1.
     */
    fun rate(date: LocalDate, terms: PayTerms): Int =
        status(date).rate ?: when (ChinaHolidays.days[date]?.kind) {
            HolidayKind.SPRING -> terms.springRate
            HolidayKind.STATUTORY -> terms.statutoryRate
            HolidayKind.BREAK -> terms.breakRate
            null -> 1
        }

    fun monthPeriod(month: YearMonth) = Period(month.atDay(1), month.atEndOfMonth())

    // A work period ends on its 26th non-rest day.
    fun workPeriod(start: LocalDate): Period {
        var date = start
        var worked = 0
        // With no rest days, a start on the 1st ends on the 26th. Each rest day inside pushes the
        // end one day later.
        while (worked < 26) {
            if (!status(date).isRest) worked++
            if (worked < 26) date = date.plusDays(1)
        }
        return Period(start, date)
    }

    /**
     * Counts only days up to today, so a period that is still running reports partial progress.
     */
    fun workedThrough(period: Period, today: LocalDate): Int =
        period.days.takeWhile { it <= today }.count { !status(it).isRest }

    /**
     * A new cycle starts on the first day after the last paid month, but never before today.
     */
    fun defaultCycleStart(today: LocalDate): LocalDate =
        maxOf(today, monthlyPayments.keys.maxOrNull()?.plusMonths(1)?.atDay(1) ?: today)

    fun attendanceLocked(date: LocalDate): Boolean {
        if (YearMonth.from(date) in monthlyPayments) return true
        val current = cycle ?: return false
        val last = current.payments.lastOrNull() ?: return false
        // Cycle days are locked from the cycle start through the end of its most recent payment.
        return date <= last.period.end && date >= current.start
    }

    fun calculate(period: Period, terms: PayTerms): Payroll {
        val overtimeExtras = mutableListOf<Int>()
        var presentDays = 0
        var restDays = 0
        var paidRestDays = 0
        for (date in period.days) when (status(date)) {
            Attendance.REST -> restDays++
            Attendance.PAID_REST -> paidRestDays++
            else -> {
                presentDays++
                val rate = rate(date, terms)
                if (rate > 1) overtimeExtras += rate - 1
            }
        }

        val attended = presentDays + paidRestDays
        val baseDays = minOf(attended, terms.baseDays)
        // For example, 28 attended days against 26 base days gives 2 overtime days.
        val inferredOvertimeDays = maxOf(0, attended - terms.baseDays)
        val dailyRate = terms.pay.divide(terms.baseDays.toBigDecimal(), MathContext.DECIMAL128)
        // Business overtime can only come from present days that carry no holiday extra.
        val businessOvertimeDays = minOf(inferredOvertimeDays, presentDays - overtimeExtras.size)
        val holidayOvertimeDays = minOf(inferredOvertimeDays - businessOvertimeDays, overtimeExtras.size)
        // The smallest holiday extras are matched to holiday overtime days. Each is capped at
        // extraRate - 1 and then subtracted, so those days are not paid twice.
        val overlapDays = overtimeExtras.sorted().take(holidayOvertimeDays).sumOf { minOf(it, terms.extraRate - 1) }
        val totalExtraDays = (businessOvertimeDays + holidayOvertimeDays) * (terms.extraRate - 1) + inferredOvertimeDays - overlapDays
        // A full base count pays exactly terms.pay instead of the rounded product of the daily
        // rate.
        val regularPay = money(if (baseDays == terms.baseDays) terms.pay else dailyRate * baseDays.toBigDecimal())

        return Payroll(
            baseDays, inferredOvertimeDays, presentDays, restDays, paidRestDays,
            overtimeExtras.size, money(dailyRate), regularPay,
            money(dailyRate * totalExtraDays.toBigDecimal()),
            money(dailyRate * overtimeExtras.sum().toBigDecimal()),
        )
    }

    fun payMonth(month: YearMonth, now: Instant): Ledger {
        // A month that is already paid is never recalculated.
        if (month in monthlyPayments) return this
        val terms = termsFor(month) ?: return this
        val period = monthPeriod(month)
        return copy(monthlyPayments = monthlyPayments + (month to Payment(period, now, terms, calculate(period, terms))))
    }

    fun payCycle(period: Period, now: Instant): Ledger {
        val current = cycle ?: return this
        val today = now.atZone(payrollZone).toLocalDate()
        // Only the next consecutive work period can be paid, and only once it is due.
        if (!period.due(today) || period != workPeriod(current.nextStart)) return this
        val payment = Payment(period, now, current.terms, calculate(period, current.terms))
        return copy(cycle = current.copy(payments = current.payments + payment))
    }

    fun reopenCycle(payment: Payment): Ledger {
        val current = cycle ?: return this
        // Only the newest payment can be reopened, which keeps payments contiguous.
        if (current.payments.lastOrNull() != payment) return this
        return copy(cycle = current.copy(payments = current.payments.dropLast(1)))
    }
}
