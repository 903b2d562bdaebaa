/*
 * Schedules and shows payment-reminder notifications. schedule asks the ledger for the next
 * reminder and sets one wake-up alarm that carries its planned time. When that broadcast arrives,
 * receive reloads the ledger and shows the notification only if the alarm still matches the plan.
 * It then always schedules again, so one alarm stays pending.
 */
package cn.lannevel.homepayroll

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.Instant
import java.time.YearMonth

object Reminders {
    private const val CHANNEL = "payment-reminders"
    private const val PLANNED_TIME = "planned_time"
    const val ALARM = "cn.lannevel.homepayroll.PAYMENT_REMINDER"
    const val MODE = "open_reminder_mode"
    const val MONTH = "open_reminder_month"

    fun allowed(context: Context): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        // From API 33 the runtime notification permission is also required; earlier versions check
        // only the app-level switch.
        return manager.areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED)
    }

    fun schedule(context: Context, ledger: Ledger) {
        val alarms = context.getSystemService(AlarmManager::class.java)
        val receiver = Intent(context, ReminderReceiver::class.java).setAction(ALARM)
        val reminder = ledger.nextReminder(Instant.now())
        // Request code 1 and the fixed action give the same PendingIntent every time; the extra is
        // 0 when nothing is planned.
        val pending = PendingIntent.getBroadcast(
            context,
            1,
            receiver.putExtra(PLANNED_TIME, reminder?.at?.toEpochMilli() ?: 0L),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Clears any earlier alarm first, so turning reminders off or losing permission leaves
        // none set.
        alarms.cancel(pending)
        if (reminder != null && allowed(context)) {
            alarms.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                reminder.at.toEpochMilli(),
                pending
            )
        }
    }

    fun receive(context: Context, intent: Intent) {
        // If the stored ledger fails to load, the receiver stops and no new alarm is set.
        val ledger = runCatching { LedgerStore(context).load() }.getOrNull() ?: return
        if (intent.action == ALARM && allowed(context)) {
            val scheduled = Instant.ofEpochMilli(intent.getLongExtra(PLANNED_TIME, 0))
            // 只有当闹钟时间仍是下一次计划提醒时才显示
            val reminder = ledger.nextReminder(scheduled.minusMillis(1))
            // Searching from just before the planned time finds the first reminder at or after it.
            // If the ledger changed, or the extra was missing and read as 0, the times differ and
            // nothing is shown.
            if (reminder != null && reminder.at == scheduled && !scheduled.isAfter(Instant.now())) show(context, reminder)
        }
        // Runs for every intent, whether or not a notification was shown, so the following
        // reminder is armed.
        schedule(context, ledger)
    }

    @SuppressLint("MissingPermission")
    private fun show(context: Context, reminder: PlannedReminder) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "付款提醒",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        // A cycle is filed under the month it ends in, a monthly period under its own month.
        val month = YearMonth.from(
            if (reminder.mode == PayMode.CYCLE) {
                reminder.period.end
            } else {
                reminder.period.start
            }
        )

        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra(MODE, reminder.mode.name)
            putExtra(MONTH, month.toString())
        }
        val pending = PendingIntent.getActivity(
            context,
            2,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val title = if (reminder.mode == PayMode.CYCLE) {
            "已满 26 个出勤日，工资待结算"
        } else {
            "${month.displayMonth()}工资待结算"
        }

        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText("按已记录的出勤，应付 ${reminder.payroll.total.yuan()}。")
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // The fixed id 1 means a newer reminder replaces one still showing.
        manager.notify(1, notification)
    }
}
