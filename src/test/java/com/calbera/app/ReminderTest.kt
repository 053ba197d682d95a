/*
 * Checks the reminder notifications: the start-up state, what ReminderWorker posts for accounts
 * near or past their due date, how it answers failures, and where a tap on a notification leads.
 * runWorker builds the worker by hand and calls doWork directly with an inline executor, so each
 * run finishes before the call returns. Accounts are seeded through the repository from signIn.
 * Posted notifications are read back by title through Robolectric's notification manager shadow.
 */
package com.calbera.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.calbera.app.data.Account
import com.calbera.app.data.AccountCreateRequest
import com.calbera.app.data.CalberaRepository
import com.calbera.app.data.SessionPreferences
import com.calbera.app.notifications.REMINDER_CHANNEL_ID
import com.calbera.app.notifications.ReminderWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.Executor

/** The channel and periodic poll at start-up, ReminderWorker's runs, and a notification's tap. */
class ReminderTest : AppTestBase() {
    private val manager get() = context.getSystemService(NotificationManager::class.java)
    /**
     * A getter, so each read sees the notifications posted at that moment.
     */
    private val titles get() = shadowOf(manager).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet()

    private fun runWorker(): Result = runBlocking {
        // Runs submitted tasks on the calling thread.
        val direct = Executor(Runnable::run)
        val workManager = WorkManager.getInstance(context)
        // The two trailing lambdas are the progress and foreground updaters; they throw if called,
        // so a run that used either would fail.
        ReminderWorker(context, WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(),
            1, 0, direct, Dispatchers.Default, WorkManagerTaskExecutor(direct), workManager.configuration.workerFactory,
            { _, _, _ -> TODO() }, { _, _, _ -> TODO() })).doWork()
    }

    /**
     * Each account gets its own username from the day offset, a start 30 days back and a due date
     * dueInDays from today; a negative value makes it overdue.
     */
    private fun CalberaRepository.pawn(dueInDays: Long): Account = runBlocking {
        val today = LocalDate.now()
        createAccount(AccountCreateRequest(1, "user$dueInDays", "pw", "pawn", appraisedValue = 1000.0,
            pawnStartDate = today.minusDays(30).toString(), dueDate = today.plusDays(dueInDays).toString()))
    }

    private fun grantNotifications() = shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun startupCreatesTheChannelAndSchedulesThePoll() {
        // No activity is launched here, so the channel and the unique periodic work must already
        // exist once the test starts.
        assertNotNull(manager.getNotificationChannel(REMINDER_CHANNEL_ID))
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("calbera_reminder_poll").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
    }

    @Test
    fun workerPostsEachDueAccountOnce() {
        val repo = signIn()
        val today = repo.pawn(0)
        val soon = repo.pawn(1)
        val late = repo.pawn(-3)
        // Due in ten days, this account gets no notification, as the three expected titles show.
        repo.pawn(10)
        grantNotifications()
        assertEquals(Result.success(), runWorker())
        assertEquals(setOf("今日到期 · ${today.accountNo}", "临近到期 · ${soon.accountNo}", "账号已逾期 · ${late.accountNo}"), titles)
        // After clearing, a second run posts nothing, so an account already notified is not
        // notified again.
        manager.cancelAll()
        assertEquals(Result.success(), runWorker())
        assertEquals(emptySet<String>(), titles)
    }

    @Test
    fun workerEndsOnA401RetriesOnOtherErrorsAndSkipsWithoutAToken() {
        signIn().pawn(0)
        grantNotifications()
        val session = runBlocking { SessionPreferences(context).session.first() }
        val probe = MockWebServer().apply { start() }
        // With an empty token and a fresh endpoint, the worker succeeds without sending any
        // request.
        runBlocking { SessionPreferences(context).saveLogin(probe.url("/").toString(), "", session.username) }
        assertEquals(Result.success(), runWorker())
        assertEquals(0, probe.requestCount)
        probe.shutdown()
        runBlocking { SessionPreferences(context).saveLogin(session.baseUrl, session.token, session.username) }
        // A server failure makes the worker ask for a retry.
        server.today = { throw RuntimeException("down") }
        assertEquals(Result.retry(), runWorker())
        server.today = { LocalDate.now() }
        // Clearing the server's sessions leaves the saved token unknown to it; the worker then
        // ends with success and posts nothing.
        server.withState { sessions.clear() }
        assertEquals(Result.success(), runWorker())
        assertEquals(emptySet<String>(), titles)
    }

    @Test
    fun notificationTapOpensTheAccountDetail() {
        val account = signIn().pawn(0)
        grantNotifications()
        runWorker()
        val notification = shadowOf(manager).allNotifications.single()
        // The PendingIntent's saved intent launches the activity, as a tap would.
        launchApp(shadowOf(notification.contentIntent).savedIntent)
        compose.waitUntilText("查看账号密码")
        compose.waitUntilText(account.accountNo, substring = true)
    }
}
