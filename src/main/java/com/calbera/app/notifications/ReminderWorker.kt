/*
 * Polls the server for accounts due today, due soon or overdue, and posts one notification for
 * each account not already announced. scheduleReminderPolling enqueues ReminderWorker, which reads
 * the stored session, fetches the reminders and hands each one to notifyAccount. Keys for
 * announced reminders are kept in SessionPreferences and saved back after each run, so later runs
 * skip them. The notification channel must exist before posting on Android 8 and later, which is
 * why createReminderChannel is kept separate from the polling code.
 */
package com.calbera.app.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.calbera.app.MainActivity
import com.calbera.app.R
import com.calbera.app.data.ApiException
import com.calbera.app.data.CalberaRepository
import com.calbera.app.data.ReminderAccount
import com.calbera.app.data.SessionPreferences
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

const val REMINDER_CHANNEL_ID = "account_due_reminders"
const val EXTRA_ACCOUNT_ID = "account_id"
private const val PERIODIC_WORK_NAME = "calbera_reminder_poll"

fun createReminderChannel(context: Context) {
    val channel = NotificationChannel(
        REMINDER_CHANNEL_ID,
        context.getString(R.string.notification_channel_name),
        NotificationManager.IMPORTANCE_HIGH
    ).apply {
        description = context.getString(R.string.notification_channel_description)
    }
    context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
}

fun scheduleReminderPolling(context: Context) {
    // Fifteen minutes is the shortest period WorkManager allows. The network constraint delays
    // each run until a connection is available.
    val request = PeriodicWorkRequestBuilder<ReminderWorker>(15, TimeUnit.MINUTES)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build()
    WorkManager.getInstance(context)
        .enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
}

class ReminderWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val preferences = SessionPreferences(applicationContext)
        val session = preferences.session.first()
        // Without a token there is nothing to fetch, so the run reports success instead of
        // retrying.
        if (session.token.isBlank()) return Result.success()

        return try {
            val repository = CalberaRepository(applicationContext, session.baseUrl) { session.token }
            val reminders = repository.reminders()
            val notifiedKeys = preferences.readNotifiedKeys().toMutableSet()
            // This flag is threaded through all three lists, so after one failed post, such as a
            // missing permission, the remaining reminders are skipped but not marked.
            var foregroundNoticed = true

            reminders.dueToday.forEach {
                foregroundNoticed = notifyAccount(notifiedKeys, foregroundNoticed, "today", "今日到期", it)
            }
            reminders.dueSoon.forEach {
                foregroundNoticed = notifyAccount(notifiedKeys, foregroundNoticed, "soon", "临近到期", it)
            }
            reminders.overdue.forEach {
                foregroundNoticed = notifyAccount(notifiedKeys, foregroundNoticed, "overdue", "账号已逾期", it)
            }

            // The keys are saved only after every list is processed. An exception before this line
            // leaves the stored set unchanged.
            preferences.saveNotifiedKeys(notifiedKeys)
            Result.success()
        } catch (error: ApiException) {
            // A 401 ends the run as a success, so WorkManager does not retry it. Any other API
            // error asks WorkManager to retry later.
            if (error.code == 401) Result.success() else Result.retry()
        }
    }

    // Once a notification fails to post, no further ones are attempted in this run.
    private fun notifyAccount(
        notifiedKeys: MutableSet<String>,
        canNotify: Boolean,
        kind: String,
        label: String,
        item: ReminderAccount
    ): Boolean {
        // The key includes kind and due date. An account that moves from soon to today, or gets a
        // new due date, therefore notifies again.
        val key = "$kind-${item.id}-${item.dueDate}"
        // A key that is already known keeps canNotify unchanged, so skipping a duplicate never
        // stops later posts.
        if (key in notifiedKeys || !canNotify) return canNotify
        val wasNotified = postReminderNotification(applicationContext, label, item)
        if (wasNotified) notifiedKeys.add(key)
        return wasNotified
    }
}

internal fun postReminderNotification(context: Context, label: String, item: ReminderAccount): Boolean {
    // On Android 13 and later, a missing permission returns false. The key stays unrecorded, so
    // the next run tries again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        return false
    }

    val intent = Intent(context, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        putExtra(EXTRA_ACCOUNT_ID, item.id)
    }
    // Using the account id as the request code, together with FLAG_UPDATE_CURRENT, gives one
    // PendingIntent per account and refreshes its extras.
    val contentIntent = PendingIntent.getActivity(
        context,
        item.id,
        intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val notification =
        NotificationCompat.Builder(context, REMINDER_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("$label · ${item.accountNo}")
            .setContentText("${item.gameName}，到期日 ${item.dueDate}，放款 ¥${String.format("%.2f", item.loanAmount ?: 0.0)}")
            .setStyle(NotificationCompat.BigTextStyle().bigText("${item.gameName} · ${item.counterpartyName.orEmpty().ifBlank { item.loginUsername }}\n到期日 ${item.dueDate}，点击查看账号详情"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setGroup("calbera-${LocalDate.now()}")
            .build()

    // The notification id is the account id, so a later post for the same account replaces the one
    // already shown.
    NotificationManagerCompat.from(context).notify(item.id, notification)
    return true
}
