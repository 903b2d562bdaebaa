/*
 * Robolectric tests that drive ReminderReceiver with broadcasts and check what it leaves behind: a
 * notification and the next alarm when an alarm fires, and only the next alarm after boot. Each
 * test first saves the same ledger through LedgerStore, then delivers an intent and idles the main
 * looper so the broadcast is handled before anything is asserted. The ledger has pay terms only
 * for the month before last, with reminders on, so that month is the one reported as due. The
 * expected alarm time comes from Ledger.nextReminder, evaluated after delivery.
 */
package cn.lannevel.homepayroll

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.math.BigDecimal
import java.time.Instant
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * Taken in payrollZone, the zone the planned instant is also built in, so both agree on where
     * a month starts.
     */
    private val lastMonth = YearMonth.now(payrollZone).minusMonths(1)
    private val ledger = Ledger(
        monthlyTerms = mapOf(lastMonth.minusMonths(1) to PayTerms(pay = BigDecimal("5200"))),
        reminders = true,
    )

    /**
     * setClass makes the broadcast explicit to ReminderReceiver, and idling the main looper runs
     * its onReceive and whatever it posts before the caller asserts.
     */
    private fun deliver(intent: Intent) {
        context.sendBroadcast(intent.setClass(context, ReminderReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun alarmAtItsTimeNotifiesAndArmsTheNext() {
        // Granted here so the receiver is allowed to post a notification.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        LedgerStore(context).save(ledger)
        // The month before last is due at 09:00 on the first of last month.
        val planned = lastMonth.atDay(1).atTime(9, 0).atZone(payrollZone).toInstant()
        deliver(Intent(Reminders.ALARM).putExtra("planned_time", planned.toEpochMilli()))

        // single() fails the test if no notification or more than one was posted.
        val shown = notifications.allNotifications.single()
        assertEquals("${lastMonth.minusMonths(1).displayMonth()}工资待结算", shadowOf(shown).contentTitle)
        // Tapping it opens MainActivity on that mode and month.
        val opens = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        // Both extras are compared as one list; MONTH is YearMonth.toString, in the form yyyy-MM.
        assertEquals(listOf("MONTHLY", lastMonth.minusMonths(1).toString()), listOf(opens.getStringExtra(Reminders.MODE), opens.getStringExtra(Reminders.MONTH)))
        val next = ledger.nextReminder(Instant.now())!!.at.toEpochMilli()
        assertEquals(next, alarms.nextScheduledAlarm!!.triggerAtTime)
    }

    @Test
    fun bootArmsTheNextAlarmWithoutNotifying() {
        // Granted here too, so that zero notifications shows the boot path chose not to notify
        // rather than being blocked.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        LedgerStore(context).save(ledger)
        deliver(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(0, notifications.allNotifications.size)
        assertEquals(ledger.nextReminder(Instant.now())!!.at.toEpochMilli(), alarms.nextScheduledAlarm!!.triggerAtTime)
    }
}
