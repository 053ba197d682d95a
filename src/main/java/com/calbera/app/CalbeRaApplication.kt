/*
 * At process start, creates the reminder notification channel, then schedules periodic reminder
 * polling.
 */
package com.calbera.app

import android.app.Application
import com.calbera.app.notifications.createReminderChannel
import com.calbera.app.notifications.scheduleReminderPolling

class CalbeRaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        createReminderChannel(this)
        scheduleReminderPolling(this)
    }
}
