/*
 * Hands every broadcast it receives straight to Reminders.receive, passing its context and intent
 * unchanged.
 */
package cn.lannevel.homepayroll

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Alarms, boot and package replacement all end in Reminders.receive, which arms the next alarm. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Reminders.receive(context, intent)
}
