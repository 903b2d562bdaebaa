/*
 * Keeps one Ledger as a JSON document in the app's private files directory, read by load and
 * replaced as a whole by save. Both methods hold a lock shared by every LedgerStore instance, so
 * reads and writes in one process never interleave. encode and decode must mirror each other key
 * for key, with enums stored by constant name, dates and months in ISO text, and money as plain
 * decimal strings. decode accepts only version 1 and rejects a payDay outside 1..28.
 */
package cn.lannevel.homepayroll

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject

class LedgerStore(context: Context) {
    /**
     * AtomicFile keeps the previous contents until finishWrite succeeds, so a save that fails
     * partway still leaves the last complete ledger readable.
     */
    private val file = AtomicFile(File(context.filesDir, "ledger.json"))

    fun load(): Ledger = synchronized(lock) {
        try {
            decode(JSONObject(file.readFully().toString(Charsets.UTF_8)))
        } catch (error: FileNotFoundException) {
            // A FileNotFoundException while the base file exists means the file could not be
            // opened, not that it is missing. Returning an empty ledger here would let the next
            // save overwrite real data.
            if (file.baseFile.exists()) throw error
            // Only a truly absent file, as on first run, yields a default Ledger.
            Ledger()
        }
    }

    fun save(ledger: Ledger) = synchronized(lock) {
        val bytes = encode(ledger).toString().toByteArray(Charsets.UTF_8)
        val stream = file.startWrite()
        try {
            stream.write(bytes)
            file.finishWrite(stream)
        } catch (error: Exception) {
            // failWrite discards the partial output. The rethrow tells the caller that nothing was
            // saved.
            file.failWrite(stream)
            throw error
        }
    }

    private fun encode(ledger: Ledger): JSONObject = JSONObject().apply {
        // This value must match the version check in decode, or the store cannot read its own
        // file.
        put("version", 1)
        put("monthlyTerms", JSONObject().apply {
            ledger.monthlyTerms.forEach { put(it.key.toString(), it.value.json()) }
        })
        put("attendance", JSONObject().apply {
            // Attendance values are stored by enum name and read back with valueOf, so renaming a
            // constant makes older files fail to load.
            ledger.attendance.forEach { put(it.key.toString(), it.value.name) }
        })
        put("monthlyPayments", JSONObject().apply {
            ledger.monthlyPayments.forEach { put(it.key.toString(), it.value.json()) }
        })
        put("selectedMode", ledger.selectedMode.name)
        put("reminders", ledger.reminders)
        // With org.json, a null value leaves the key out. decode's optString then returns an empty
        // string, which takeIf turns back into null.
        put("reminderMode", ledger.reminderMode?.name)
        put("payDay", ledger.payDay)
        // A null cycle is likewise omitted, and decode's optJSONObject returns null for it.
        put("cycle", ledger.cycle?.let { cycle -> JSONObject().apply {
            put("start", cycle.start.toString())
            put("terms", cycle.terms.json())
            put("payments", JSONArray(cycle.payments.map { it.json() }))
        } })
    }

    private fun decode(json: JSONObject): Ledger {
        // Any other version throws IllegalArgumentException out of load.
        require(json.getInt("version") == 1)
        val monthlyTerms = json.getJSONObject("monthlyTerms")
        val attendance = json.getJSONObject("attendance")
        val monthlyPayments = json.getJSONObject("monthlyPayments")
        val cycleJson = json.optJSONObject("cycle")
        return Ledger(
            monthlyTerms = monthlyTerms.keys().asSequence().associate {
                YearMonth.parse(it) to monthlyTerms.getJSONObject(it).terms()
            },
            attendance = attendance.keys().asSequence().associate {
                LocalDate.parse(it) to Attendance.valueOf(attendance.getString(it))
            },
            monthlyPayments = monthlyPayments.keys().asSequence().associate {
                YearMonth.parse(it) to monthlyPayments.getJSONObject(it).payment()
            },
            selectedMode = PayMode.valueOf(json.getString("selectedMode")),
            reminders = json.getBoolean("reminders"),
            reminderMode = json.optString("reminderMode")
                .takeIf(String::isNotEmpty)
                ?.let(PayMode::valueOf),
            payDay = json.getInt("payDay").also { require(it in 1..28) },
            cycle = cycleJson?.let { item ->
                val payments = item.getJSONArray("payments")
                Cycle(
                    start = LocalDate.parse(item.getString("start")),
                    terms = item.getJSONObject("terms").terms(),
                    payments = List(payments.length()) { payments.getJSONObject(it).payment() },
                )
            },
        )
    }

    private fun PayTerms.json() = JSONObject().apply {
        put("name", name)
        // toPlainString avoids exponent notation and keeps the scale, so BigDecimal(getString)
        // restores the same value. For example, 5000.00 is written as "5000.00" and read back with
        // two decimals.
        put("pay", pay.toPlainString())
        put("baseDays", baseDays)
        put("extraRate", extraRate)
        put("springRate", springRate)
        put("statutoryRate", statutoryRate)
        put("breakRate", breakRate)
    }

    private fun JSONObject.terms() = PayTerms(
        name = getString("name"),
        pay = BigDecimal(getString("pay")),
        baseDays = getInt("baseDays"),
        extraRate = getInt("extraRate"),
        springRate = getInt("springRate"),
        statutoryRate = getInt("statutoryRate"),
        breakRate = getInt("breakRate"),
    )

    /**
     * Each payment stores its own copy of the terms and the computed payroll. This keeps recorded
     * figures fixed even if monthlyTerms is edited later.
     */
    private fun Payment.json() = JSONObject().apply {
        put("start", period.start.toString())
        put("end", period.end.toString())
        put("paidAt", paidAt.toString())
        put("terms", terms.json())
        put("payroll", JSONObject().apply {
            put("baseDays", payroll.baseDays)
            put("extraDays", payroll.extraDays)
            put("workedDays", payroll.workedDays)
            put("restDays", payroll.restDays)
            put("paidRestDays", payroll.paidRestDays)
            put("premiumDays", payroll.premiumDays)
            put("dailyPay", payroll.dailyPay.toPlainString())
            put("basePay", payroll.basePay.toPlainString())
            put("extraPay", payroll.extraPay.toPlainString())
            put("premiumPay", payroll.premiumPay.toPlainString())
        })
    }

    private fun JSONObject.payment() = Payment(
        period = Period(LocalDate.parse(getString("start")), LocalDate.parse(getString("end"))),
        payroll = getJSONObject("payroll").run {
            Payroll(
                baseDays = getInt("baseDays"),
                extraDays = getInt("extraDays"),
                workedDays = getInt("workedDays"),
                restDays = getInt("restDays"),
                paidRestDays = getInt("paidRestDays"),
                premiumDays = getInt("premiumDays"),
                dailyPay = BigDecimal(getString("dailyPay")),
                basePay = BigDecimal(getString("basePay")),
                extraPay = BigDecimal(getString("extraPay")),
                premiumPay = BigDecimal(getString("premiumPay")),
            )
        },
        paidAt = Instant.parse(getString("paidAt")),
        terms = getJSONObject("terms").terms(),
    )

    /**
     * The lock lives in the companion so that all instances share it, since every instance writes
     * the same ledger.json.
     */
    companion object { private val lock = Any() }
}
