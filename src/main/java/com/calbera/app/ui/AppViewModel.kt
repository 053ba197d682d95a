/*
 * Holds the app's session and screen state as StateFlows and loads or changes server data through
 * a CalberaRepository built from the current SessionSnapshot. It also pushes one-off texts for the
 * user through a shared message flow. Most public methods mark a target flow as loading, launch a
 * coroutine in viewModelScope, call the repository, and then write either the data or a
 * user-facing error back. The snapshot and repository fields are shared mutable state that login,
 * logout and server changes replace together. Update checking, APK download and the install
 * handoff form a separate state machine kept in _updateState.
 */
package com.calbera.app.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calbera.app.BuildConfig
import com.calbera.app.data.Account
import com.calbera.app.data.AccountCreateRequest
import com.calbera.app.data.AccountUpdateRequest
import com.calbera.app.data.ApiException
import com.calbera.app.data.ApiFactory
import com.calbera.app.data.AppVersion
import com.calbera.app.data.BalanceResponse
import com.calbera.app.data.CredentialsResponse
import com.calbera.app.data.FeePreviewResponse
import com.calbera.app.data.Game
import com.calbera.app.data.CalberaRepository
import com.calbera.app.data.LedgerCreateRequest
import com.calbera.app.data.MarketItem
import com.calbera.app.data.MarketItemsUpdateRequest
import com.calbera.app.data.PreviewValueResponse
import com.calbera.app.data.RemindersResponse
import com.calbera.app.data.SessionPreferences
import com.calbera.app.data.SessionSnapshot
import com.calbera.app.data.SettingsResponse
import com.calbera.app.data.SettingsUpdateRequest
import com.calbera.app.data.StatsResponse
import com.calbera.app.data.UnauthorizedEvents
import com.calbera.app.data.UploadResponse
import com.calbera.app.data.ValuationEstimateResponse
import com.calbera.app.data.ValuationUsageResponse
import com.calbera.app.data.absoluteMediaUrl
import com.calbera.app.data.normalizeBaseUrl
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = SessionPreferences(application)

    /**
     * Starts as the default SessionSnapshot until the init coroutine reads the stored session. It
     * is internal, so code elsewhere in the module can read or replace it.
     */
    internal var snapshot = SessionSnapshot()
    /**
     * Built from the default snapshot. Until init replaces it, any call uses that default base
     * URL.
     */
    internal var repository: CalberaRepository = createRepository(snapshot)
    /**
     * Holds the running estimate coroutine, so resetValuation can cancel it and estimateValue can
     * refuse to start a second one.
     */
    private var valuationJob: Job? = null
    /**
     * Set by the first checkUpdateOnce call and cleared only by resetUpdateSession, which runs on
     * logout and on server change.
     */
    private var automaticUpdateChecked = false

    /**
     * Stays Initializing until the stored session has been read in init.
     */
    private val _session = MutableStateFlow<SessionUiState>(SessionUiState.Initializing)
    val session: StateFlow<SessionUiState> = _session.asStateFlow()

    /**
     * Replay is zero, so messages sent while nothing is collecting are dropped. The buffer of 8
     * lets tryEmit succeed while up to 8 messages wait for slow collectors; past that, tryEmit
     * returns false and the text is lost.
     */
    internal val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    private val _reminders = MutableStateFlow(AsyncData<RemindersResponse>())
    val reminders: StateFlow<AsyncData<RemindersResponse>> = _reminders.asStateFlow()

    private val _games = MutableStateFlow(AsyncData<List<Game>>())
    val games: StateFlow<AsyncData<List<Game>>> = _games.asStateFlow()

    private val _marketItems = MutableStateFlow(AsyncData<List<MarketItem>>())
    val marketItems: StateFlow<AsyncData<List<MarketItem>>> = _marketItems.asStateFlow()

    internal val _accounts = MutableStateFlow(AsyncData<List<Account>>())
    val accounts: StateFlow<AsyncData<List<Account>>> = _accounts.asStateFlow()

    private val _detail = MutableStateFlow(AsyncData<DetailBundle>())
    val detail: StateFlow<AsyncData<DetailBundle>> = _detail.asStateFlow()

    private val _credentials = MutableStateFlow(AsyncData<CredentialsResponse>())
    val credentials: StateFlow<AsyncData<CredentialsResponse>> = _credentials.asStateFlow()

    private val _stats = MutableStateFlow(AsyncData<StatsResponse>())
    val stats: StateFlow<AsyncData<StatsResponse>> = _stats.asStateFlow()

    internal val _settings = MutableStateFlow(AsyncData<SettingsResponse>())
    val settings: StateFlow<AsyncData<SettingsResponse>> = _settings.asStateFlow()

    private val _balance = MutableStateFlow(AsyncData<BalanceResponse>())
    val balance: StateFlow<AsyncData<BalanceResponse>> = _balance.asStateFlow()

    private val _usage = MutableStateFlow(AsyncData<ValuationUsageResponse>())
    val usage: StateFlow<AsyncData<ValuationUsageResponse>> = _usage.asStateFlow()

    /**
     * An empty string means no model is chosen. updateSettings overwrites it with the model the
     * server returns, and clearPrivateStates empties it again.
     */
    private val _selectedValuationModel = MutableStateFlow("")
    val selectedValuationModel: StateFlow<String> = _selectedValuationModel.asStateFlow()

    internal val _valuation = MutableStateFlow(AsyncData<ValuationEstimateResponse>())
    val valuation: StateFlow<AsyncData<ValuationEstimateResponse>> = _valuation.asStateFlow()

    /**
     * Null hides the progress bar. During an estimate it runs from 0f to 1f.
     */
    internal val _valuationProgress = MutableStateFlow<Float?>(null)
    val valuationProgress: StateFlow<Float?> = _valuationProgress.asStateFlow()

    internal val _intakeActions = MutableStateFlow(IntakeActionState())
    val intakeActions: StateFlow<IntakeActionState> = _intakeActions.asStateFlow()

    private val _updateState = MutableStateFlow(UpdateUiState())
    val updateState: StateFlow<UpdateUiState> = _updateState.asStateFlow()
    private val _latestVersion = MutableStateFlow<AppVersion?>(null)
    val latestVersion: StateFlow<AppVersion?> = _latestVersion.asStateFlow()
    /**
     * Used only by downloadApk; the APK request does not go through the repository.
     */
    private val downloadClient: OkHttpClient = ApiFactory.createClient()
    /**
     * Each upload takes the next id, and only the upload holding the newest id may write the
     * shared uploadProgress. Example: upload A gets 1 and then B gets 2; from then on, A's
     * progress still reaches A's own onProgress callback but no longer moves the shared bar.
     */
    private val uploadSequence = AtomicLong(0)

    /**
     * Reads the snapshot on each access, so it follows the latest login or server change.
     */
    val baseUrl: String
        get() = snapshot.baseUrl

    init {
        // Reads the stored session once. A blank token leads to LoggedOut with the stored URL and
        // username prefilled. Any non-blank token goes straight to Authenticated, with no server
        // check and no PIN gate.
        viewModelScope.launch {
            snapshot = preferences.session.first()
            repository = createRepository(snapshot)
            _session.value = if (snapshot.token.isBlank()) {
                SessionUiState.LoggedOut(snapshot.baseUrl, snapshot.username)
            } else {
                SessionUiState.Authenticated(snapshot.username)
            }
        }
        viewModelScope.launch {
            // Collects for the whole life of the view model. The collector is handed this view
            // model.
            UnauthorizedEvents.events.collect(TokenExpiryCollector(this@AppViewModel))
        }
    }

    fun login(baseUrl: String, username: String, password: String) {
        // If normalizeBaseUrl throws, its exception message is shown together with the raw input
        // the user typed.
        val normalizedBaseUrl = runCatching { normalizeBaseUrl(baseUrl) }.getOrElse {
            _session.value = SessionUiState.LoggedOut(baseUrl, username, errorMessage = it.message)
            return
        }
        if (username.isBlank() || password.isBlank()) {
            _session.value = SessionUiState.LoggedOut(normalizedBaseUrl, username, errorMessage = "请输入用户名和密码")
            return
        }
        // Marked as loading synchronously, before the coroutine starts.
        _session.value = SessionUiState.LoggedOut(normalizedBaseUrl, username, isLoading = true)
        viewModelScope.launch {
            try {
                // A throwaway repository for the new URL whose token supplier returns an empty
                // string, so it does not depend on the current snapshot.
                val loginRepository = CalberaRepository(getApplication(), normalizedBaseUrl) { "" }
                // The username is trimmed for the request, while the password is sent exactly as
                // typed. The error state below keeps the untrimmed username.
                val response = loginRepository.login(username.trim(), password)
                // The new snapshot takes the username the server returns and clears any PIN left
                // from an earlier session.
                snapshot = SessionSnapshot(
                    baseUrl = normalizedBaseUrl,
                    token = response.accessToken,
                    username = response.username,
                    pin = ""
                )
                preferences.saveLogin(normalizedBaseUrl, response.accessToken, response.username)
                // Rebuilt because the base URL may have changed; the token alone would not need a
                // new repository.
                repository = createRepository(snapshot)
                // PinRequired blocks the app until setInitialPin succeeds and moves the state to
                // Authenticated.
                _session.value = if (response.needPin) {
                    SessionUiState.PinRequired(response.username)
                } else {
                    SessionUiState.Authenticated(response.username)
                }
            } catch (error: Exception) {
                _session.value = SessionUiState.LoggedOut(normalizedBaseUrl, username, errorMessage = error.userMessage())
            }
        }
    }

    fun setInitialPin(pin: String, confirmation: String) {
        // Both checks run before any network call. For example, "12a456" fails the digit check and
        // "12345" fails the length check.
        if (pin.length != 6 || !pin.all(Char::isDigit)) {
            _session.value = SessionUiState.PinRequired(snapshot.username, errorMessage = "PIN 必须为 6 位数字")
            return
        }
        if (pin != confirmation) {
            _session.value = SessionUiState.PinRequired(snapshot.username, errorMessage = "两次输入的 PIN 不一致")
            return
        }
        _session.value = SessionUiState.PinRequired(snapshot.username, isSubmitting = true)
        viewModelScope.launch {
            try {
                // The server change comes first. The PIN is saved locally and put into the
                // snapshot only after the server accepts it, so a failure keeps the old PIN.
                repository.changePin(pin)
                preferences.savePin(pin)
                snapshot = snapshot.copy(pin = pin)
                _session.value = SessionUiState.Authenticated(snapshot.username)
                _messages.emit("PIN 设置成功")
            } catch (error: Exception) {
                _session.value = SessionUiState.PinRequired(snapshot.username, errorMessage = error.userMessage())
            }
        }
    }

    /**
     * The optional message is shown as the login screen error. The base URL and username are kept,
     * so the form is prefilled.
     */
    fun logout(message: String? = null) {
        viewModelScope.launch {
            preferences.clearLogin()
            snapshot = snapshot.copy(token = "", pin = "")
            repository = createRepository(snapshot)
            _session.value = SessionUiState.LoggedOut(snapshot.baseUrl, snapshot.username, errorMessage = message)
            clearPrivateStates()
        }
    }

    /**
     * Goes through launchLoad, so the previous reminders stay visible while reloading and after a
     * failure.
     */
    fun loadReminders() = launchLoad(_reminders) { repository.reminders() }

    fun loadGames() {
        launchLoad(_games) { repository.games() }
    }

    fun loadMarketItems(gameId: Int) {
        // Unlike launchLoad, this wipes the previous items, so items of another game never show
        // under the new gameId.
        _marketItems.value = AsyncData(loading = true)
        viewModelScope.launch {
            try {
                val items = repository.marketItems(gameId)
                _marketItems.value = AsyncData(loading = false, data = items)
            } catch (error: Exception) {
                _marketItems.value = AsyncData(loading = false, error = error.userMessage())
            }
        }
    }

    fun saveMarketItems(gameId: Int, items: List<MarketItem>) {
        // The loading flag blocks a double save and also blocks saving while a load is running.
        if (_marketItems.value.loading) return
        _marketItems.value = _marketItems.value.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val saved = repository.updateMarketItems(MarketItemsUpdateRequest(gameId, items))
                _marketItems.value = AsyncData(loading = false, data = saved)
                _messages.emit("物品行情表已保存")
            } catch (error: Exception) {
                // On failure the flow keeps the items it already held; the edited list passed in
                // is not written back.
                _marketItems.value = _marketItems.value.copy(loading = false, error = error.userMessage())
            }
        }
    }

    fun resetMarketItems() {
        _marketItems.value = AsyncData()
    }

    fun loadStats() = launchLoad(_stats) { repository.stats() }

    fun loadSettings() = launchLoad(_settings) { repository.settings() }

    fun loadBalance() = launchLoad(_balance) { repository.balance() }

    fun loadUsage() = launchLoad(_usage) { repository.valuationUsage() }

    fun checkUpdateOnce() {
        // The flag is set before the check runs, so a failed automatic check is not retried until
        // resetUpdateSession clears it.
        if (automaticUpdateChecked) return
        automaticUpdateChecked = true
        checkUpdate(showResultMessage = false)
    }

    fun checkUpdate(showResultMessage: Boolean = false) {
        val current = _updateState.value
        // Ignored while a check or a download is already running.
        if (current.checking || current.downloading) return
        _updateState.update { it.copy(checking = true, error = null) }
        viewModelScope.launch {
            try {
                val version = repository.appVersion()
                _latestVersion.value = version
                // Compared against the build's VERSION_CODE. For example, server 42 against app 41
                // means an update exists.
                val updateAvailable = version.versionCode > BuildConfig.VERSION_CODE
                // A forced version always prompts. Otherwise a version prompts only if its code is
                // not yet in the stored set. Example: 42 is not forced and is already recorded, so
                // there is no dialog; a manual check then emits the "already prompted" text.
                val shouldPrompt = updateAvailable && (
                    version.force ||
                        version.versionCode !in preferences.promptedUpdateVersions.first()
                    )
                // Only optional versions are recorded, so each one prompts once, while forced
                // versions keep prompting.
                if (shouldPrompt && !version.force) {
                    preferences.markUpdateVersionPrompted(version.versionCode)
                }
                // latest becomes null when there is no prompt, which hides the dialog. All
                // download fields are reset and any earlier APK reference is dropped.
                // _latestVersion above is set either way.
                _updateState.update {
                    it.copy(
                        latest = if (shouldPrompt) version else null,
                        checking = false,
                        installing = false,
                        progress = 0,
                        error = null,
                        installBlocked = false,
                        downloadedApk = null
                    )
                }
                // A message is emitted only for a manual check that shows no dialog.
                if (showResultMessage && !shouldPrompt) {
                    _messages.emit(
                        if (updateAvailable) "发现新版本 v${version.versionName}，该版本已提示过"
                        else "已是最新版本"
                    )
                }
            } catch (error: Exception) {
                val message = error.userMessage()
                _updateState.update { it.copy(checking = false, error = message) }
                if (showResultMessage) _messages.emit(message)
            }
        }
    }

    fun downloadUpdate(onDownloaded: (File) -> Unit) {
        // Needs a version currently being prompted; otherwise nothing happens.
        val version = _updateState.value.latest ?: return
        if (_updateState.value.downloading) return
        _updateState.update {
            it.copy(
                downloading = true,
                installing = false,
                progress = 0,
                error = null,
                installBlocked = false,
                downloadedApk = null
            )
        }
        // The APK path is resolved against the base URL in use when the download starts.
        val source = absoluteMediaUrl(snapshot.baseUrl, version.apkUrl)
        viewModelScope.launch {
            try {
                val file = downloadApk(source)
                _updateState.update {
                    // Marks the state as installing before handing the file to the callback.
                    // requestInstall refuses while this flag is set, until one of the onInstall
                    // callbacks clears it.
                    it.copy(
                        downloading = false,
                        installing = true,
                        progress = 100,
                        error = null,
                        installBlocked = false,
                        downloadedApk = file
                    )
                }
                onDownloaded(file)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _updateState.update {
                    it.copy(
                        downloading = false,
                        installing = false,
                        progress = 0,
                        error = error.userMessage(),
                        installBlocked = false,
                        downloadedApk = null
                    )
                }
            }
        }
    }

    /**
     * Returns the file only when an APK is downloaded and no download, install or block is
     * pending; otherwise returns null. After onInstallBlocked, it keeps returning null until
     * another state change clears installBlocked.
     */
    fun requestInstall(): File? {
        val current = _updateState.value
        val downloaded = current.downloadedApk ?: return null
        if (current.downloading || current.installing || current.installBlocked) return null
        _updateState.update { it.copy(installing = true, error = null, installBlocked = false) }
        return downloaded
    }

    fun onInstallBlocked(message: String) {
        // The downloaded APK reference is kept, so the same file can be offered again.
        _updateState.update {
            it.copy(downloading = false, installing = false, error = message, installBlocked = true)
        }
    }

    fun onInstallFailed(message: String) {
        _updateState.update {
            it.copy(downloading = false, installing = false, error = message, installBlocked = false)
        }
    }

    fun onInstallLaunched() {
        _updateState.update {
            // For a forced update, latest and downloadedApk are kept, so the dialog stays and the
            // install can be retried. An optional update clears everything.
            if (it.latest?.force == true) {
                it.copy(
                    downloading = false,
                    installing = false,
                    progress = 100,
                    error = null,
                    installBlocked = false
                )
            } else {
                it.copy(
                    latest = null,
                    downloading = false,
                    installing = false,
                    progress = 0,
                    error = null,
                    installBlocked = false,
                    downloadedApk = null
                )
            }
        }
    }

    fun dismissUpdate() {
        val current = _updateState.value
        // Forced updates cannot be dismissed, and no update can be dismissed during a download or
        // an install.
        if (current.latest?.force != true && !current.downloading && !current.installing) {
            _updateState.value = UpdateUiState()
        }
    }

    fun selectValuationModel(model: String) {
        _selectedValuationModel.value = model
    }

    fun loadAccounts(keyword: String = "", filter: String = "all", gameId: Int? = null) {
        // The loading state is set synchronously. The work runs in LoadAccounts inside the
        // launched coroutine, using the keyword, filter ("all" by default) and an optional gameId.
        _accounts.value = _accounts.value.copy(loading = true, error = null)
        viewModelScope.launch {
            LoadAccounts(filter, this@AppViewModel, gameId, keyword).run(this)
        }
    }

    fun loadDetail(accountId: Int) {
        // The old data is kept while reloading, so the screen does not go blank. If fetching the
        // account or ledger fails, the data is dropped in favour of the error.
        _detail.value = AsyncData(loading = true, data = _detail.value.data)
        viewModelScope.launch {
            try {
                val account = repository.account(accountId)
                val ledger = repository.ledger(accountId)
                var fee: FeePreviewResponse? = null
                var feeError: String? = null
                // A fee preview is fetched only for pawn-mode accounts whose status is pawn or
                // due. Its failure goes into feeError instead of failing the whole detail.
                if (account.mode == "pawn" && setOf("pawn", "due").contains(account.status)) {
                    runCatching { repository.feePreview(accountId) }
                        .onSuccess { fee = it }
                        .onFailure { feeError = it.userMessage() }
                }
                _detail.value = AsyncData(loading = false, data = DetailBundle(account, ledger, fee, feeError))
            } catch (error: Exception) {
                _detail.value = AsyncData(loading = false, error = error.userMessage())
            }
        }
    }

    fun previewValue(gameId: Int, fields: Map<String, Double>, onResult: (PreviewValueResponse) -> Unit) {
        // The result goes to the callback, not to a flow. A failure becomes a message, and
        // previewing is cleared in both cases.
        if (_intakeActions.value.previewing) return
        _intakeActions.update { it.copy(previewing = true) }
        viewModelScope.launch {
            runCatching { repository.preview(gameId, fields) }
                .onSuccess { onResult(it) }
                .onFailure { error -> _messages.emit(error.userMessage()) }
            _intakeActions.update { it.copy(previewing = false) }
        }
    }

    fun resetValuation() {
        // Cancelling the job triggers its CancellationException handler, which also clears the
        // progress.
        valuationJob?.cancel()
        valuationJob = null
        _valuationProgress.value = null
        _valuation.value = AsyncData()
    }

    fun estimateValue(gameId: Int, screenshotUrls: List<String>) {
        if (_valuation.value.loading || valuationJob?.isActive == true) return
        // Only an explicit false stops the estimate here. Settings that are not yet loaded (null)
        // still go to the server, which may answer with the 400 handled below.
        if (_settings.value.data?.valuationLlmConfigured == false) {
            // 未配置视觉模型时直接提示去设置页配置。
            _valuationProgress.value = null
            _valuation.value = AsyncData(error = "请先到设置页配置视觉模型")
            return
        }
        _valuationProgress.value = 0f
        _valuation.value = AsyncData(loading = true, statusMessage = "AI 正在识别…")
        valuationJob = viewModelScope.launch {
            // Started as a child of the valuation job, so cancelling valuationJob stops it as
            // well.
            val progressJob = launch { ProgressJob(this@AppViewModel).run(this) }
            try {
                val result = repository.estimate(gameId, screenshotUrls)
                // The progress coroutine is stopped and joined before setting 1f, so it cannot
                // write after the bar is full.
                progressJob.cancelAndJoin()
                _valuationProgress.value = 1f
                _valuation.value = AsyncData(data = result)
                // Keeps the full bar visible for 400 ms before hiding it. Balance and usage are
                // then reloaded after the successful estimate.
                delay(400)
                _valuationProgress.value = null
                loadBalance()
                loadUsage()
            } catch (error: CancellationException) {
                _valuationProgress.value = null
                throw error
            } catch (error: Exception) {
                val message = when {
                    // 400 且提示未配置识别模型时，引导用户去设置页配置。
                    error is ApiException && error.code == 400 -> {
                        val detail = error.message.orEmpty()
                        if (detail.contains("未配置识别模型")) "请先在设置页配置 AI 识别模型"
                        else error.userMessage()
                    }
                    else -> error.userMessage()
                }
                _valuationProgress.value = null
                _valuation.value = AsyncData(error = message)
            } finally {
                // Covers the failure paths. Cancelling a progress job that has already finished
                // does nothing.
                progressJob.cancel()
            }
        }
    }

    fun uploadImage(uri: Uri, onProgress: (Float) -> Unit = {}, onResult: (UploadResponse) -> Unit) {
        val requestId = uploadSequence.incrementAndGet()
        // uploading is a counter: each overlapping upload adds one here and takes one away in
        // finally, never going below 0. The shared progress restarts at 0 for every new upload.
        _intakeActions.update { it.copy(uploading = it.uploading + 1, uploadProgress = 0f, error = null) }
        viewModelScope.launch {
            try {
                val response = repository.upload(uri) { progress ->
                    if (uploadSequence.get() == requestId) {
                        _intakeActions.update { it.copy(uploadProgress = progress.coerceIn(0f, 1f)) }
                    }
                    onProgress(progress)
                }
                // The result is delivered before the newest upload clears the bar.
                onResult(response)
                if (uploadSequence.get() == requestId) {
                    _intakeActions.update { it.copy(uploadProgress = null) }
                }
            } catch (error: CancellationException) {
                if (uploadSequence.get() == requestId) {
                    _intakeActions.update { it.copy(uploadProgress = null, error = null) }
                }
                throw error
            } catch (error: Exception) {
                // The error is written whatever the request id, so an older failing upload also
                // sets the shared error.
                _intakeActions.update { it.copy(error = error.userMessage()) }
            } finally {
                _intakeActions.update { it.copy(uploading = (it.uploading - 1).coerceAtLeast(0)) }
            }
        }
    }

    fun saveAccount(body: AccountCreateRequest, onSaved: (Account) -> Unit) {
        // The same saving flag guards both saveAccount and updateAccount, so only one save of
        // either kind runs at a time.
        if (_intakeActions.value.saving) return
        _intakeActions.update { it.copy(saving = true) }
        viewModelScope.launch {
            runCatching { repository.createAccount(body) }
                .onSuccess { account ->
                    onSaved(account)
                    // onSaved runs first. The text then depends on whether the saved account's
                    // mode is pawn.
                    _messages.emit(if (account.mode == "pawn") "入典成功" else "寄售成功")
                }
                .onFailure { error -> _intakeActions.update { it.copy(error = error.userMessage()) } }
            _intakeActions.update { it.copy(saving = false) }
        }
    }

    fun updateAccount(id: Int, body: AccountUpdateRequest, onSaved: (Account) -> Unit) {
        if (_intakeActions.value.saving) return
        _intakeActions.update { it.copy(saving = true) }
        viewModelScope.launch {
            runCatching { repository.updateAccount(id, body) }
                .onSuccess { account ->
                    onSaved(account)
                    _messages.emit("入库信息已保存")
                }
                .onFailure { error -> _intakeActions.update { it.copy(error = error.userMessage()) } }
            _intakeActions.update { it.copy(saving = false) }
        }
    }

    fun postMessage(message: String) {
        // Does not suspend. The text is dropped when the buffer is full or nothing is collecting.
        _messages.tryEmit(message)
    }

    /**
     * Each account operation reports through runOperation and then reloads the detail. For
     * example, extendAccount(7, 30) puts 30 into the success text.
     */
    fun extendAccount(id: Int, days: Int) = accountOperation(id, "已延期 $days 天") { repository.extend(id, days) }

    fun redeemAccount(id: Int) = accountOperation(id, "账号已赎回，流水已自动生成") { repository.redeem(id) }

    fun forfeitAccount(id: Int) = accountOperation(id, "账号已绝当并转入待售库存") { repository.forfeit(id) }

    fun sellAccount(id: Int, price: Double, method: String) = accountOperation(id, "卖出成功") {
        repository.sell(id, price, method)
    }

    fun addLedger(id: Int, body: LedgerCreateRequest) = runOperation("流水已记录") {
        // loadDetail launches its own coroutine, so the success message may appear before the
        // reload finishes.
        repository.addLedger(id, body)
        loadDetail(id)
    }

    fun resetCredentials() {
        _credentials.value = AsyncData()
    }

    fun viewCredentials(id: Int, pin: String) {
        // The same 6-digit rule as setInitialPin, but the failure goes to the credentials flow.
        // The entered PIN is sent to the server, not the stored one.
        if (pin.length != 6 || !pin.all(Char::isDigit)) {
            _credentials.value = AsyncData(error = "请输入 6 位数字 PIN")
            return
        }
        launchLoad(_credentials) { repository.credentials(id, pin) }
    }

    fun saveSettings(body: SettingsUpdateRequest) {
        updateSettings(body, "设置已保存")
    }

    /**
     * A null apiKey is passed through unchanged in the request. Only this path refreshes balance
     * and usage afterwards.
     */
    fun saveValuationSettings(baseUrl: String, apiKey: String?, model: String) {
        updateSettings(
            SettingsUpdateRequest(
                valuationLlmBaseUrl = baseUrl,
                valuationLlmApiKey = apiKey,
                valuationLlmModel = model
            ),
            "模型配置已保存",
            refreshBalance = true
        )
    }

    private fun updateSettings(body: SettingsUpdateRequest, successMessage: String, refreshBalance: Boolean = false) {
        // The old settings stay visible while saving and after a failure.
        _settings.value = _settings.value.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val settings = repository.updateSettings(body)
                _settings.value = AsyncData(data = settings)
                // Keeps the selected model in step with the model the server stored.
                _selectedValuationModel.value = settings.valuationLlmModel
                _messages.emit(successMessage)
                if (refreshBalance) {
                    loadBalance()
                    loadUsage()
                }
            } catch (error: Exception) {
                _settings.value = _settings.value.copy(loading = false, error = error.userMessage())
            }
        }
    }

    fun changePin(oldPin: String, newPin: String, confirmation: String) {
        // Validation failures are sent with tryEmit. The old PIN is not checked here; it goes to
        // the server alongside the new one.
        if (newPin.length != 6 || !newPin.all(Char::isDigit)) {
            _messages.tryEmit("新 PIN 必须为 6 位数字")
            return
        }
        if (newPin != confirmation) {
            _messages.tryEmit("两次输入的新 PIN 不一致")
            return
        }
        runOperation("PIN 修改成功") {
            repository.changePin(newPin, oldPin)
            // Saved locally only after the server accepts the change.
            preferences.savePin(newPin)
            snapshot = snapshot.copy(pin = newPin)
        }
    }

    /**
     * Changing the server always logs out. The new URL is stored, the login is cleared, the
     * repository is rebuilt for that URL, and the username is kept for the login form.
     */
    fun changeServerAndLogout(newBaseUrl: String) {
        val normalized = runCatching { normalizeBaseUrl(newBaseUrl) }.getOrElse {
            _messages.tryEmit(it.message ?: "服务器地址格式不正确")
            return
        }
        viewModelScope.launch {
            preferences.saveBaseUrl(normalized)
            preferences.clearLogin()
            snapshot = snapshot.copy(baseUrl = normalized, token = "", pin = "")
            repository = createRepository(snapshot)
            _session.value = SessionUiState.LoggedOut(normalized, snapshot.username)
            clearPrivateStates()
        }
    }

    /**
     * The returned Account is ignored; the detail is fetched again instead.
     */
    private fun accountOperation(id: Int, message: String, operation: suspend () -> Account) = runOperation(message) {
        operation()
        loadDetail(id)
    }

    private fun <T> launchLoad(
        target: MutableStateFlow<AsyncData<T>>,
        block: suspend () -> T
    ) {
        // The previous data is kept during loading and after a failure. Success replaces the whole
        // AsyncData.
        target.value = target.value.copy(loading = true, error = null)
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess { target.value = AsyncData(loading = false, data = it) }
                .onFailure { target.value = target.value.copy(loading = false, error = it.userMessage()) }
        }
    }

    /**
     * Sets no loading state. The outcome is reported only through messages, and nothing is emitted
     * on success when successMessage is null.
     */
    private fun runOperation(successMessage: String? = null, block: suspend () -> Unit) {
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess { successMessage?.let { _messages.emit(it) } }
                .onFailure { _messages.emit(it.userMessage()) }
        }
    }

    /**
     * The base URL is captured when the repository is created, but the token lambda reads the view
     * model's current snapshot on every call. So a token change is seen without a rebuild, while a
     * base URL change needs a new repository.
     */
    private fun createRepository(value: SessionSnapshot) =
        CalberaRepository(getApplication(), value.baseUrl) { snapshot.token }

    // APK 下载到应用外部私有目录，不可用时退回缓存目录。
    private suspend fun downloadApk(url: String): File = withContext(Dispatchers.IO) {
        val context = getApplication<Application>()
        val parent = context.getExternalFilesDir(null) ?: context.cacheDir
        // The download is written to a .part file and renamed only once complete, so the target
        // name never holds a half-written APK.
        val target = File(parent, "calbera_update.apk")
        val partial = File(parent, "calbera_update.apk.part")
        val request = Request.Builder().url(url).get().build()

        try {
            downloadClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw ApiException("安装包下载失败（HTTP ${response.code}）", response.code)
                }
                val body = response.body ?: throw ApiException("服务器未返回安装包")
                val contentLength = body.contentLength()
                var downloadedBytes = 0L
                var lastProgress = -1

                body.byteStream().use { input ->
                    partial.outputStream().buffered().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            downloadedBytes += count
                            // Example: 5,000,000 of 20,000,000 bytes gives 25. The value is capped
                            // at 99, so 100 is set only by downloadUpdate after completion. An
                            // unknown length stays at 0 throughout.
                            val progress = if (contentLength > 0) {
                                ((downloadedBytes * 100) / contentLength).toInt().coerceIn(0, 99)
                            } else {
                                0
                            }
                            // The flow is updated only when the whole percent changes, not on
                            // every buffer.
                            if (progress != lastProgress) {
                                lastProgress = progress
                                _updateState.update { it.copy(progress = progress) }
                            }
                        }
                    }
                }

                // A body that ends without a single byte counts as a failure.
                if (downloadedBytes <= 0L) {
                    throw ApiException("服务器返回的安装包为空")
                }
            }

            // When the rename fails, the file is copied over the target and the partial file is
            // removed.
            if (!partial.renameTo(target)) {
                partial.copyTo(target, overwrite = true)
                partial.delete()
            }
            target
        } catch (error: Exception) {
            // Any failure, including an HTTP error, removes the partial file before rethrowing.
            partial.delete()
            throw error
        }
    }

    private fun resetUpdateSession() {
        // Lets the next session run its automatic update check again.
        automaticUpdateChecked = false
        _updateState.value = UpdateUiState()
        _latestVersion.value = null
    }

    /**
     * Resets every per-user flow, so the next account sees nothing from the previous one. It also
     * cancels any running estimate and resets the update state. The session flow, the messages
     * flow and uploadSequence are not touched.
     */
    private fun clearPrivateStates() {
        _reminders.value = AsyncData()
        _accounts.value = AsyncData()
        _detail.value = AsyncData()
        _credentials.value = AsyncData()
        _stats.value = AsyncData()
        _settings.value = AsyncData()
        _balance.value = AsyncData()
        _usage.value = AsyncData()
        _selectedValuationModel.value = ""
        _games.value = AsyncData()
        _marketItems.value = AsyncData()
        resetValuation()
        _intakeActions.value = IntakeActionState()
        resetUpdateSession()
    }
}
