/*
 * Unit tests of Ledger's pay arithmetic, 26-day work periods, cycle payment and reopening, and
 * month-based terms, run without Android.
 */
package cn.lannevel.homepayroll

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class LedgerTest {
    private val terms = PayTerms(pay = BigDecimal("5200"), extraRate = 2)

    private fun day(text: String) = LocalDate.parse(text)

    /**
     * Midday in payrollZone, so the instant falls on that calendar day in the payroll's zone.
     */
    private fun noon(text: String) = day(text).atTime(12, 0).atZone(payrollZone).toInstant()

    @Test
    fun calculatePaysHolidaysRestAndOvertime() {
        // February 2026: 16-19 are the Spring Festival's statutory days; one rest, one paid rest.
        val ledger = Ledger(attendance = mapOf(day("2026-02-01") to Attendance.REST, day("2026-02-02") to Attendance.PAID_REST))
        val payroll = ledger.calculate(ledger.monthPeriod(YearMonth.of(2026, 2)), terms)
        // Daily pay is 5200 / 26 = 200; one extra day at rate 2 gives 400, four premium days paid
        // 400 each give 1600, and 5200 + 400 + 1600 = 7200.
        assertEquals(
            Payroll(26, 1, 26, 1, 1, 4, BigDecimal("200.00"), BigDecimal("5200.00"), BigDecimal("400.00"), BigDecimal("1600.00")),
            payroll,
        )
        assertEquals(BigDecimal("7200.00"), payroll.total)
    }

    @Test
    fun workPeriodEndsOnTheTwentySixthDayWorked() {
        val ledger = Ledger(attendance = mapOf(day("2026-03-05") to Attendance.REST, day("2026-03-06") to Attendance.PAID_REST))
        val period = ledger.workPeriod(day("2026-03-01"))
        // One rest day pushes the 26th worked day one day later; the paid rest still counts as
        // worked.
        assertEquals(Period(day("2026-03-01"), day("2026-03-27")), period)
        // Through the period's second-to-last day, 26 days minus the one rest leaves 25.
        assertEquals(25, ledger.workedThrough(period, day("2026-03-26")))
    }

    @Test
    fun cyclePaysOnlyTheDuePeriodInSequenceAndReopensOnlyTheLatest() {
        val ledger = Ledger(cycle = Cycle(day("2026-03-01"), terms))
        val first = ledger.workPeriod(day("2026-03-01"))
        // A day before the period's end is too early, so the same instance comes back.
        assertSame(ledger, ledger.payCycle(first, noon("2026-03-25")))
        val paid = ledger.payCycle(first, noon("2026-03-26"))
        assertEquals(listOf(first), paid.cycle!!.payments.map { it.period })
        assertEquals(day("2026-03-27"), paid.cycle!!.nextStart)
        // Paying an already paid period changes nothing.
        assertSame(paid, paid.payCycle(first, noon("2026-06-01")))
        assertEquals(true, paid.attendanceLocked(day("2026-03-26")))

        val second = paid.workPeriod(paid.cycle!!.nextStart)
        val twice = paid.payCycle(second, noon("2026-06-01"))
        assertEquals(2, twice.cycle!!.payments.size)
        // Reopening an older payment is refused; reopening the latest restores the ledger exactly
        // as it was after the first payment.
        assertSame(twice, twice.reopenCycle(twice.cycle!!.payments.first()))
        assertEquals(paid, twice.reopenCycle(twice.cycle!!.payments.last()))
    }

    @Test
    fun termsApplyFromTheirMonthOn() {
        val later = terms.copy(pay = BigDecimal("6000"))
        val ledger = Ledger(monthlyTerms = mapOf(YearMonth.of(2026, 1) to terms, YearMonth.of(2026, 5) to later))
        assertEquals(null, ledger.termsFor(YearMonth.of(2025, 12)))
        assertEquals(terms, ledger.termsFor(YearMonth.of(2026, 4)))
        assertEquals(later, ledger.termsFor(YearMonth.of(2026, 9)))
    }
}
