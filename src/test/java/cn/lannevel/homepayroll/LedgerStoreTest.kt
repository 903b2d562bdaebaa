/*
 * Checks that LedgerStore writes and reads back every Ledger field, including non-default ones and
 * an empty ledger, and that an unreadable ledger.json makes load throw while the file stays as it
 * was, which MainActivity relies on to avoid saving over it.
 */
package cn.lannevel.homepayroll

import org.robolectric.RuntimeEnvironment
import android.content.Context
import java.io.File
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LedgerStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun ledgerSurvivesARoundTrip() {
        val terms = PayTerms("王阿姨", BigDecimal("5200.50"), 26, 2, 3, 2, 1)
        val month = YearMonth.of(2026, 3)
        val empty = Ledger(monthlyTerms = mapOf(month to terms))
        // The payment's payroll comes from a real calculation, so the round trip covers every
        // Payroll field.
        val payment = Payment(empty.monthPeriod(month), Instant.parse("2026-04-01T01:00:00Z"), terms, empty.calculate(empty.monthPeriod(month), terms))
        val ledger = Ledger(
            monthlyTerms = mapOf(month to terms),
            attendance = mapOf(LocalDate.parse("2026-03-02") to Attendance.PAID_REST),
            monthlyPayments = mapOf(month to payment),
            selectedMode = PayMode.CYCLE,
            reminders = true,
            reminderMode = PayMode.MONTHLY,
            payDay = 28,
            cycle = Cycle(LocalDate.parse("2026-03-01"), terms, listOf(payment)),
        )
        LedgerStore(context).save(ledger)
        assertEquals(ledger, LedgerStore(context).load())
        // Saving defaults over a full ledger must leave nothing from the earlier file.
        LedgerStore(context).save(Ledger())
        assertEquals(Ledger(), LedgerStore(context).load())
    }

    @Test
    fun unreadableFileIsRethrownAndKept() {
        val file = File(context.filesDir, "ledger.json")
        file.writeText("{not json")
        // load rethrows the parse error instead of returning a default.
        assertThrows(JSONException::class.java) { LedgerStore(context).load() }
        assertEquals("{not json", file.readText())
    }
}
