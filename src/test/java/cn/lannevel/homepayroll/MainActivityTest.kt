/*
 * Drives MainActivity under Robolectric: launch saves a ledger first and can add the reminder
 * extras for a month, the helpers find views by their text or a field's hint, and stored reads the
 * ledger back from disk. Each test checks both the saved ledger and what the screen shows,
 * including the toasts and dialogs that mark refused input.
 */
package cn.lannevel.homepayroll

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.math.BigDecimal
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Preferences holding the last_check time; tests read them to see whether an update check ran.
     */
    private val checks = context.getSharedPreferences("update-checks", Context.MODE_PRIVATE)
    private val february = YearMonth.of(2026, 2)
    private val terms = PayTerms(pay = BigDecimal("5200"), extraRate = 2)
    private val thisMonth = YearMonth.now(payrollZone)

    // A check an hour ago holds back the automatic one.
    @Before
    fun lastCheckAnHourAgo() {
        checks.edit().putLong("last_check", System.currentTimeMillis() - 3_600_000).commit()
    }

    private fun launch(ledger: Ledger? = null, month: YearMonth? = null): Activity {
        ledger?.let(LedgerStore(context)::save)
        val intent = Intent(context, MainActivity::class.java)
        // A month extra is always paired with the MONTHLY mode extra.
        month?.let { intent.putExtra(Reminders.MONTH, it.toString()).putExtra(Reminders.MODE, PayMode.MONTHLY.name) }
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun Activity.texts() = window.decorView.texts()

    /**
     * Buttons are TextViews, so this finds them too; the first exact text match wins.
     */
    private fun Activity.click(text: String) = window.decorView.views().first { (it as? TextView)?.text?.toString() == text }.performClick()

    /**
     * Day cells are the clickable views whose first line is the day number, which the header and
     * navigation views never match.
     */
    private fun Activity.tapDay(day: Int) =
        window.decorView.views().first { it.hasOnClickListeners() && (it as? TextView)?.text?.lines()?.first() == "$day" }.performClick()

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun AlertDialog.fill(vararg fields: Pair<String, String>) = fields.forEach { (hint, value) ->
        window!!.decorView.views().filterIsInstance<EditText>().first { it.hint == hint }.setText(value)
    }

    private fun AlertDialog.save() {
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idles the main looper so work posted by the click has run before the test checks.
        ShadowLooper.idleMainLooper()
    }

    private fun stored() = LedgerStore(context).load()

    @Test
    fun startsAndChecksForUpdatesFromTheMenu() {
        val before = checks.getLong("last_check", 0)
        val activity = launch()
        // Launch leaves last_check untouched; only menu item 1, CHECK_UPDATE, moves it forward.
        assertEquals(before, checks.getLong("last_check", 0))
        shadowOf(activity).clickMenuItem(1)
        assertEquals("正在检查更新…", ShadowToast.getTextOfLatestToast())
        assertTrue(checks.getLong("last_check", 0) > before)
        // Nothing serves the feed here, so the check ends in its failure message.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == "检查更新失败" }
    }

    @Test
    fun termsSetForTheShownMonthApplyToLaterMonths() {
        val activity = launch()
        assertTrue("请先设置${thisMonth.displayMonth()}的工资标准。" in activity.texts())
        activity.click("工资标准")
        dialog().fill("称呼" to "王阿姨", "月工资（元）" to "5200", "加班倍数" to "2")
        dialog().save()
        // Fields left alone keep PayTerms' defaults, so only the name, pay and overtime rate
        // differ.
        assertEquals(mapOf(thisMonth to terms.copy(name = "王阿姨")), stored().monthlyTerms)
        // The next month has no entry of its own but inherits these terms, so its payroll and pay
        // button appear.
        activity.click("›")
        assertTrue(activity.texts().any { it.startsWith("出勤 ") })
        assertTrue("标记已付" in activity.texts())
    }

    @Test
    fun tappedDayTakesTheChosenAttendance() {
        val activity = launch(Ledger(monthlyTerms = mapOf(february to terms)), february)
        activity.tapDay(16)
        shadowOf(dialog()).clickOnItem(Attendance.REST.ordinal)
        assertEquals(mapOf(LocalDate.of(2026, 2, 16) to Attendance.REST), stored().attendance)
        // The cell shows the day, the chosen label and the holiday name, one per line.
        assertTrue("16\n休息\n春节" in activity.texts())
        activity.tapDay(16)
        shadowOf(dialog()).clickOnItem(Attendance.AUTOMATIC.ordinal)
        assertEquals(emptyMap<LocalDate, Attendance>(), stored().attendance)
    }

    @Test
    fun monthShowsItsPayrollWithHolidayRates() {
        val rests = mapOf(LocalDate.of(2026, 2, 1) to Attendance.REST, LocalDate.of(2026, 2, 2) to Attendance.PAID_REST)
        val activity = launch(Ledger(monthlyTerms = mapOf(february to terms), attendance = rests), february)
        val shown = activity.texts().single { it.startsWith("出勤 ") }
        // Same figures as the ledger test's calculation case, formatted by yuan with a thousands
        // separator.
        assertTrue(shown, "节假日工资 ¥1,600.00" in shown && "合计 ¥7,200.00" in shown)
    }

    @Test
    fun payingAMonthStoresAndShowsThePayment() {
        val activity = launch(Ledger(monthlyTerms = mapOf(february to terms)), february)
        activity.click("标记已付")
        val payment = stored().monthlyPayments.getValue(february)
        assertEquals(terms, payment.terms)
        val paidOn = LocalDate.now(payrollZone).displayDate()
        // paidAt is Instant.now(), so the shown date is today in payrollZone.
        assertTrue("2026年2月已于 $paidOn 付清 ${payment.payroll.total.yuan()}" in activity.texts())
        assertFalse("标记已付" in activity.texts())
    }

    @Test
    fun payModeChoiceIsSaved() {
        val activity = launch()
        activity.click(PayMode.CYCLE.label)
        assertEquals(PayMode.CYCLE, stored().selectedMode)
        assertTrue("开始满 26 天结算" in activity.texts())
    }

    @Test
    fun cycleStartsPaysAndReopens() {
        val activity = launch(Ledger(selectedMode = PayMode.CYCLE))
        activity.click("开始满 26 天结算")
        // Starting 40 days back puts all 26 days of the first period in the past, so it shows 26 /
        // 26 and can be paid.
        val start = LocalDate.now(payrollZone).minusDays(40)
        dialog().fill("开始日期（如 2026-01-01）" to start.toString(), "月工资（元）" to "5200")
        dialog().save()
        // Only the pay was filled in, so the terms equal defaults with that pay.
        assertEquals(Cycle(start, PayTerms(pay = BigDecimal("5200"))), stored().cycle)
        val period = Period(start, start.plusDays(25))
        assertTrue("本期 ${period.title}\n已出勤 26 / 26 天" in activity.texts())
        activity.click("结算本期")
        assertEquals(listOf(period), stored().cycle!!.payments.map { it.period })
        assertTrue(activity.texts().any { it.startsWith("${period.title} 已付 ") })
        activity.click("撤销最近一次结算")
        assertEquals(emptyList<Payment>(), stored().cycle!!.payments)
    }

    @Test
    fun remindersAreSetAndArmed() {
        // Granted up front, so saving the reminder settings arms the alarm instead of asking.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch(Ledger(monthlyTerms = mapOf(thisMonth to terms)))
        activity.click("提醒")
        dialog().window!!.decorView.views().filterIsInstance<CheckBox>().single().performClick()
        dialog().window!!.decorView.views().first { (it as? TextView)?.text == PayMode.MONTHLY.label }.performClick()
        dialog().fill("每月付款日（1–28）" to "5")
        dialog().save()
        val ledger = stored()
        assertEquals(Triple(true, PayMode.MONTHLY, 5), Triple(ledger.reminders, ledger.reminderMode, ledger.payDay))
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        // The alarm is set for 09:00 in payrollZone on the chosen day of the next month.
        assertEquals(thisMonth.plusMonths(1).atDay(5).atTime(9, 0).atZone(payrollZone).toInstant().toEpochMilli(), alarm!!.triggerAtTime)
    }

    @Test
    fun remindersAskForTheNotificationPermission() {
        val activity = launch()
        activity.click("提醒")
        dialog().window!!.decorView.views().filterIsInstance<CheckBox>().single().performClick()
        dialog().save()
        assertTrue(stored().reminders)
        // Without a grant, turning reminders on saves them and then asks for POST_NOTIFICATIONS.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun ledgerIsThereAfterARestartAndAnUnreadableOneIsKept() {
        launch().click(PayMode.CYCLE.label)
        // A second launch reads the saved mode back.
        assertTrue("开始满 26 天结算" in launch().texts())

        val file = File(context.filesDir, "ledger.json")
        file.writeText("{broken")
        val activity = launch()
        assertEquals("无法读取账本", shadowOf(dialog()).title)
        // The settings buttons are missing because render stops when load failed, and the broken
        // file is left untouched.
        assertFalse("工资标准" in activity.texts())
        assertEquals("{broken", file.readText())
    }

    @Test
    fun refusedInputsChangeNothing() {
        val activity = launch(Ledger(monthlyTerms = mapOf(february to terms), monthlyPayments = emptyMap()), february)
        // Non-numeric pay fails to parse and zero base days is refused by PayTerms; each shows the
        // toast and keeps the saved terms.
        for (input in listOf("月工资（元）" to "五千", "每月基本天数" to "0")) {
            activity.click("工资标准")
            dialog().fill(input)
            dialog().save()
            assertEquals("输入有误，未保存。", ShadowToast.getTextOfLatestToast())
            assertEquals(mapOf(february to terms), stored().monthlyTerms)
        }

        activity.click("提醒")
        dialog().fill("每月付款日（1–28）" to "29")
        dialog().save()
        assertEquals("付款日须为 1 到 28。", ShadowToast.getTextOfLatestToast())
        // A refused pay day keeps the default of 1.
        assertEquals(1, stored().payDay)

        activity.click("标记已付")
        val shown = dialog()
        activity.tapDay(3)
        assertEquals("这一天已结算，出勤不能再改。", ShadowToast.getTextOfLatestToast())
        // The latest dialog is still the earlier one, so tapping a paid month's day opened none.
        assertEquals(shown, dialog())

        activity.click(PayMode.CYCLE.label)
        activity.click("开始满 26 天结算")
        // Saving the form untouched starts the cycle from its suggested start date, whose first
        // period isn't complete yet, so paying is refused.
        dialog().save()
        activity.click("结算本期")
        assertEquals("本期还没有满 26 个出勤日。", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Payment>(), stored().cycle!!.payments)
    }
}
