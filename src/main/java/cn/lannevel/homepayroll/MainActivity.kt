/*
 * Shows the payroll screen, built entirely in code: a pay-mode switch, a month calendar of
 * attendance, then either the month's pay or the 26-day cycle. The ledger is loaded once in
 * onCreate; each edit goes through change, which saves it, keeps the new copy, rearms reminders
 * and rebuilds everything with render. Lifecycle callbacks are passed on to UpdateController, and
 * the options menu starts a manual update check.
 */
package cn.lannevel.homepayroll

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth

class MainActivity : Activity() {
    private lateinit var updates: UpdateController
    private lateinit var store: LedgerStore
    private lateinit var content: LinearLayout

    // Null when the stored ledger can't be read, so nothing is ever saved over it.
    private var ledger: Ledger? = null
    /**
     * The stored selectedMode replaces this default, and a MODE extra then replaces that, in that
     * order.
     */
    private var mode = PayMode.MONTHLY
    /**
     * Only the ‹ and › buttons and a MONTH extra move this; it is never saved, so each launch
     * opens on the current month unless an extra says otherwise.
     */
    private var month: YearMonth = YearMonth.now(payrollZone)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updates = UpdateController(this, savedInstanceState)
        store = LedgerStore(this)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(16))
        }
        setContentView(ScrollView(this).apply { addView(content) })
        // runCatching turns any exception from load into null, so an unreadable file leaves the
        // screen empty and every edit path closed.
        ledger = runCatching { store.load() }.getOrNull()
        if (ledger == null) message("无法读取账本", "已保存的账本无法读取。为免覆盖原有记录，本次不会保存任何修改。")
        mode = ledger?.selectedMode ?: mode
        // The reminder notification opens the screen on its mode and month.
        intent.getStringExtra(Reminders.MODE)?.let { mode = PayMode.valueOf(it) }
        intent.getStringExtra(Reminders.MONTH)?.let { month = YearMonth.parse(it) }
        render()
    }

    override fun onResume() {
        super.onResume()
        updates.resume()
    }

    override fun onPause() {
        updates.pause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        updates.save(outState)
    }

    override fun onDestroy() {
        updates.destroy()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, CHECK_UPDATE, 0, "检查更新")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != CHECK_UPDATE) return super.onOptionsItemSelected(item)
        updates.checkUpdate(manual = true)
        return true
    }

    // Reminders.schedule sets no alarm without the permission, so the answer arms it.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        ledger?.let { Reminders.schedule(this, it) }
    }

    private fun change(next: Ledger) {
        // Saving comes first, so if store.save throws, the in-memory ledger, the alarms and the
        // screen all stay as they were.
        store.save(next)
        ledger = next
        Reminders.schedule(this, next)
        render()
    }

    private fun render() {
        // Views are cleared before the null check, so with no readable ledger the screen stays
        // blank and no button can call change.
        content.removeAllViews()
        val ledger = ledger ?: return
        val today = LocalDate.now(payrollZone)
        content.addView(RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
            PayMode.values().forEach { choice ->
                addView(RadioButton(context).apply {
                    text = choice.label
                    isChecked = choice == mode
                    // Sets mode at once for the rebuild that change triggers, and saves it as
                    // selectedMode so the next launch opens on it.
                    setOnClickListener { mode = choice; change(ledger.copy(selectedMode = choice)) }
                })
            }
        })
        content.addView(row(
            button("‹") { month = month.minusMonths(1); render() },
            text(month.displayMonth()).apply { gravity = Gravity.CENTER },
            button("›") { month = month.plusMonths(1); render() },
        ))
        content.addView(row(*"一二三四五六日".map { text(it.toString()).apply { gravity = Gravity.CENTER } }.toTypedArray()))
        // Leading nulls pad the first week to the month's weekday, Monday being 1: a month
        // starting on a Wednesday gets two blanks before day 1.
        val days = List(month.atDay(1).dayOfWeek.value - 1) { null } + (1..month.lengthOfMonth()).map(month::atDay)
        days.chunked(7).forEach { week ->
            content.addView(row(*Array(7) { index -> week.getOrNull(index)?.let { dayCell(ledger, it) } ?: text("") }))
        }
        content.addView(row(button("工资标准") { editTerms(ledger) }, button("提醒") { editReminders(ledger) }))
        if (mode == PayMode.MONTHLY) monthly(ledger) else cycle(ledger, today)
    }

    private fun dayCell(ledger: Ledger, date: LocalDate): View {
        val status = ledger.status(date)
        // Day number first, then the attendance label unless AUTOMATIC, then the holiday name if
        // listed, one per line; tests find a day by its first line.
        val lines = listOfNotNull(
            date.dayOfMonth.toString(),
            status.label.takeIf { status != Attendance.AUTOMATIC },
            ChinaHolidays.days[date]?.name,
        )
        return text(lines.joinToString("\n")).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(6), 0, dp(6))
            setOnClickListener {
                if (ledger.attendanceLocked(date)) toast("这一天已结算，出勤不能再改。") else pickAttendance(ledger, date)
            }
        }
    }

    private fun pickAttendance(ledger: Ledger, date: LocalDate) {
        // Items follow Attendance.values() order, so which indexes straight back into the same
        // array.
        AlertDialog.Builder(this)
            .setTitle(date.displayDate())
            .setItems(Attendance.values().map { it.label }.toTypedArray()) { _, which ->
                val choice = Attendance.values()[which]
                // AUTOMATIC removes the date instead of storing it, so the map holds only explicit
                // choices and returns to empty when all are cleared.
                change(ledger.copy(attendance =
                    if (choice == Attendance.AUTOMATIC) ledger.attendance - date else ledger.attendance + (date to choice)))
            }
            .show()
    }

    private fun monthly(ledger: Ledger) {
        val payment = ledger.monthlyPayments[month]
        val terms = ledger.termsFor(month)
        // A stored payment wins: its saved payroll is shown, not recalculated, so later edits
        // don't alter a paid month. Without terms only a prompt shows; otherwise the live figures
        // and a pay button.
        when {
            payment != null -> {
                val paidOn = payment.paidAt.atZone(payrollZone).toLocalDate().displayDate()
                content.addView(text("${month.displayMonth()}已于 $paidOn 付清 ${payment.payroll.total.yuan()}"))
                showPayroll(payment.payroll)
            }
            terms == null -> content.addView(text("请先设置${month.displayMonth()}的工资标准。"))
            else -> {
                showPayroll(ledger.calculate(ledger.monthPeriod(month), terms))
                content.addView(button("标记已付") { change(ledger.payMonth(month, Instant.now())) })
            }
        }
    }

    private fun cycle(ledger: Ledger, today: LocalDate) {
        // With no cycle yet only the start button is drawn, and the function returns right after
        // adding it.
        val cycle = ledger.cycle ?: return content.addView(button("开始满 26 天结算") { startCycle(ledger, today) })
        // workPeriod runs from nextStart to the day the 26th worked day falls on, so rest days
        // lengthen it.
        val period = ledger.workPeriod(cycle.nextStart)
        content.addView(text("本期 ${period.title}\n已出勤 ${ledger.workedThrough(period, today)} / 26 天"))
        showPayroll(ledger.calculate(period, cycle.terms))
        content.addView(button("结算本期") {
            val paid = ledger.payCycle(period, Instant.now())
            // payCycle hands back the very same instance when the period isn't due, so an identity
            // check tells a refusal from a payment.
            if (paid === ledger) toast("本期还没有满 26 个出勤日。") else change(paid)
        })
        cycle.payments.forEach { content.addView(text("${it.period.title} 已付 ${it.payroll.total.yuan()}")) }
        // Only the latest payment gets an undo button, since only it can be reopened.
        cycle.payments.lastOrNull()?.let { latest ->
            content.addView(button("撤销最近一次结算") { change(ledger.reopenCycle(latest)) })
        }
    }

    private fun showPayroll(payroll: Payroll) = content.addView(text(
        "出勤 ${payroll.workedDays} 天，休息 ${payroll.restDays} 天，带薪休息 ${payroll.paidRestDays} 天\n" +
            "加班 ${payroll.extraDays} 天，节假日 ${payroll.premiumDays} 天，日薪 ${payroll.dailyPay.yuan()}\n" +
            "基本工资 ${payroll.basePay.yuan()}\n加班工资 ${payroll.extraPay.yuan()}\n" +
            "节假日工资 ${payroll.premiumPay.yuan()}\n合计 ${payroll.total.yuan()}"
    ))

    /**
     * Terms are keyed by the shown month and, through termsFor, also apply to later months until
     * another entry; the form starts from the terms in force or from defaults.
     */
    private fun editTerms(ledger: Ledger) =
        termsDialog("${month.displayMonth()}起的工资标准", ledger.termsFor(month) ?: PayTerms(), null) { terms, _ ->
            change(ledger.copy(monthlyTerms = ledger.monthlyTerms + (month to terms)))
        }

    /**
     * start!! holds because a non-null start makes termsDialog add the date field, and a date that
     * won't parse fails before save is called.
     */
    private fun startCycle(ledger: Ledger, today: LocalDate) =
        termsDialog("开始满 26 天结算", ledger.termsFor(month) ?: PayTerms(), ledger.defaultCycleStart(today)) { terms, start ->
            change(ledger.copy(cycle = Cycle(start!!, terms)))
        }

    // Input that doesn't parse, or that PayTerms refuses, saves nothing.
    private fun termsDialog(title: String, terms: PayTerms, start: LocalDate?, save: (PayTerms, LocalDate?) -> Unit) {
        val form = form()
        val startField = start?.let { form.field("开始日期（如 2026-01-01）", it.toString(), InputType.TYPE_CLASS_DATETIME) }
        val number = InputType.TYPE_CLASS_NUMBER
        // Field order matters: values[0] is the name, values[1] the pay, and the five rest are
        // read as integers in the order PayTerms takes them.
        val fields = listOf(
            form.field("称呼", terms.name, InputType.TYPE_CLASS_TEXT),
            form.field("月工资（元）", terms.pay.toPlainString(), number or InputType.TYPE_NUMBER_FLAG_DECIMAL),
            form.field("每月基本天数", terms.baseDays.toString(), number),
            form.field("加班倍数", terms.extraRate.toString(), number),
            form.field("春节倍数", terms.springRate.toString(), number),
            form.field("法定节假日倍数", terms.statutoryRate.toString(), number),
            form.field("调休假日倍数", terms.breakRate.toString(), number),
        )
        dialog(title, form) {
            val values = fields.map { it.text.toString().trim() }
            // Any failure in toInt, BigDecimal, LocalDate.parse or PayTerms lands in onFailure;
            // save runs in onSuccess, outside the catch, so its own errors are not turned into the
            // toast.
            runCatching {
                val rates = values.drop(2).map(String::toInt)
                PayTerms(values[0], BigDecimal(values[1]), rates[0], rates[1], rates[2], rates[3], rates[4]) to
                    startField?.let { LocalDate.parse(it.text.toString().trim()) }
            }.onSuccess { save(it.first, it.second) }.onFailure { toast("输入有误，未保存。") }
        }
    }

    private fun editReminders(ledger: Ledger) {
        val form = form()
        val enabled = CheckBox(this).apply { text = "开启付款提醒"; isChecked = ledger.reminders }
        form.addView(enabled)
        // null follows the pay mode.
        val modes = listOf(null) + PayMode.values()
        val group = RadioGroup(this)
        // Button ids are index + 1 on both sides: check below maps null to id 1, and the save
        // reads back modes[id - 1].
        modes.forEachIndexed { index, choice ->
            group.addView(RadioButton(this).apply { id = index + 1; text = choice?.label ?: "跟随结算方式" })
        }
        group.check(modes.indexOf(ledger.reminderMode) + 1)
        form.addView(group)
        val payDay = form.field("每月付款日（1–28）", ledger.payDay.toString(), InputType.TYPE_CLASS_NUMBER)
        dialog("提醒", form) {
            // Blank, non-numeric or out-of-range days all give the toast and return before
            // anything is saved; 29, for instance, is refused.
            val day = payDay.text.toString().trim().toIntOrNull()?.takeIf { it in 1..28 }
                ?: return@dialog toast("付款日须为 1 到 28。")
            change(ledger.copy(reminders = enabled.isChecked, reminderMode = modes[group.checkedRadioButtonId - 1], payDay = day))
            // The permission is asked after saving, only when reminders are on, not yet allowed,
            // and on API 33 or later, where POST_NOTIFICATIONS is a runtime permission.
            if (enabled.isChecked && !Reminders.allowed(this) && Build.VERSION.SDK_INT >= 33) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        }
    }

    private fun form() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(24), dp(12), dp(24), 0)
    }

    private fun LinearLayout.field(label: String, value: String, type: Int): EditText {
        addView(text(label))
        return EditText(context).apply { hint = label; setText(value); inputType = type }.also(::addView)
    }

    /**
     * save runs only from the positive button; cancel just closes.
     */
    private fun dialog(title: String, view: View, save: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(ScrollView(this).apply { addView(view) })
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ -> save() }
            .show()
    }

    private fun row(vararg views: View) = LinearLayout(this).apply {
        views.forEach { addView(it, LinearLayout.LayoutParams(0, -2, 1f)) }
    }

    private fun text(value: String) = TextView(this).apply { text = value }

    private fun button(label: String, click: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { click() }
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private fun message(title: String, body: String) {
        AlertDialog.Builder(this).setTitle(title).setMessage(body).setPositiveButton("好", null).show()
    }

    private companion object {
        const val CHECK_UPDATE = 1
    }
}
