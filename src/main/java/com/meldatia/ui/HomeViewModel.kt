/*
 * Drives the home screen's plugin list. It keeps one HomeUiState in a StateFlow, loads the remote
 * catalogue paired with each plugin's installed state, and runs install, update, uninstall and
 * open through the repository in viewModelScope. Every change goes through mutableState.update,
 * and per-plugin changes go through updateCard, which rewrites only the card whose remote id
 * matches. Actions skip a card whose isBusy is set and mark its operation before launching,
 * resetting it to IDLE on success or failure. Outcomes surface as UiMessage values that stay in
 * state until consumeMessage clears them.
 */
package com.meldatia.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.meldatia.data.PluginRepositoryContract
import com.meldatia.model.PluginInstallProgress
import com.meldatia.model.PluginInstallStage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(
    private val repository: PluginRepositoryContract,
    private val appVersionCode: Int,
) : ViewModel() {
    /**
     * Builds HomeViewModel with the given repository and version code; any class it cannot assign
     * HomeViewModel to throws IllegalArgumentException.
     */
    class Factory(
        private val repository: PluginRepositoryContract,
        private val appVersionCode: Int,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(HomeViewModel::class.java)) {
                return HomeViewModel(repository, appVersionCode) as T
            }
            throw IllegalArgumentException("Unsupported ViewModel: ${modelClass.name}")
        }
    }

    private val mutableState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = mutableState.asStateFlow()

    /**
     * Creating the model immediately starts the first load, which also starts the app update
     * check, and sends the start report.
     */
    init {
        refresh()
        reportAppStart()
    }

    fun refresh() {
        val snapshot = mutableState.value
        // Prevents overlapping loads, and stops a refresh from replacing the card list while an
        // install or uninstall is still writing progress into it.
        if (snapshot.isLoading || snapshot.isRefreshing || snapshot.hasBusyPlugin) return
        // With no cards yet, isLoading is set for a first load; with cards present, isRefreshing
        // is set instead so the existing cards stay visible.
        mutableState.update {
            it.copy(
                isLoading = it.plugins.isEmpty(),
                isRefreshing = it.plugins.isNotEmpty(),
                loadError = null,
            )
        }
        viewModelScope.launch {
            try {
                // Runs before the catalogue fetch and before any per-plugin installed lookup.
                repository.restoreInstalledPlugins()
                val remotePlugins = repository.fetchPlugins()
                val cards = remotePlugins.map { remote ->
                    PluginCardUiState(
                        remote = remote,
                        installed = repository.getInstalledState(remote),
                    )
                }
                // On success the whole list is replaced, so any per-card operation or progress is
                // reset to what PluginCardUiState defaults to.
                mutableState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        plugins = cards,
                        loadError = null,
                    )
                }
            } catch (throwable: CancellationException) {
                // Rethrown so coroutine cancellation, such as when the ViewModel is cleared, is
                // not shown as a load error.
                throw throwable
            } catch (throwable: Throwable) {
                // Previous cards are kept; only the error text is set, using the throwable's own
                // message when it is not blank.
                mutableState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        loadError = throwable.userMessage("插件列表加载失败"),
                    )
                }
            }
        }
        // Launched in parallel with the load each time refresh passes its guard.
        checkAppUpdate()
    }

    fun installOrUpdate(pluginId: Long) {
        val card = pluginById(pluginId) ?: return
        // Proceeds only for a plugin that is not installed, or installed with an update; an
        // up-to-date install returns silently.
        if (card.isBusy || (card.isInstalled && !card.hasUpdate)) return
        // For example, installed with hasUpdate gives UPDATING, not installed gives INSTALLING;
        // the value also picks the success message.
        val operation = if (card.hasUpdate) PluginOperation.UPDATING else PluginOperation.INSTALLING
        setOperation(
            pluginId = pluginId,
            operation = operation,
            progress = PluginInstallProgress(PluginInstallStage.RESOLVING_DOWNLOAD),
        )
        viewModelScope.launch {
            try {
                // The card captured before launch supplies remote; each progress callback rewrites
                // only installProgress on the matching card.
                val installed = repository.installOrUpdate(card.remote) { progress ->
                    updateCard(pluginId) { it.copy(installProgress = progress) }
                }
                updateCard(pluginId) {
                    it.copy(
                        installed = installed,
                        operation = PluginOperation.IDLE,
                        installProgress = null,
                    )
                }
                showMessage(if (operation == PluginOperation.UPDATING) "插件已更新" else "插件安装完成")
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                // Resets operation to IDLE and clears progress through the default argument,
                // leaving installed unchanged.
                setOperation(pluginId, PluginOperation.IDLE)
                showMessage(throwable.userMessage("插件安装失败"), isError = true)
            }
        }
    }

    fun uninstall(pluginId: Long) {
        val card = pluginById(pluginId) ?: return
        if (card.isBusy || !card.isInstalled) return
        setOperation(pluginId, PluginOperation.UNINSTALLING)
        viewModelScope.launch {
            try {
                repository.uninstall(card.remote)
                updateCard(pluginId) {
                    it.copy(installed = null, operation = PluginOperation.IDLE)
                }
                showMessage("插件已卸载")
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                setOperation(pluginId, PluginOperation.IDLE)
                showMessage(throwable.userMessage("插件卸载失败"), isError = true)
            }
        }
    }

    fun openPlugin(pluginId: Long) {
        val card = pluginById(pluginId) ?: return
        // Opening requires an installed plugin with no pending update.
        if (card.isBusy || !card.isInstalled || card.hasUpdate) return
        viewModelScope.launch {
            try {
                repository.openPlugin(card.remote)
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                showMessage(throwable.userMessage("插件启动失败"), isError = true)
            }
        }
    }

    fun consumeMessage(messageId: Long) {
        mutableState.update {
            // Clears only when the id matches, so a newer message shown in the meantime is not
            // dropped.
            if (it.message?.id == messageId) it.copy(message = null) else it
        }
    }

    private fun checkAppUpdate() {
        viewModelScope.launch {
            try {
                val update = repository.checkAppUpdate(appVersionCode)
                // Publishes only a flagged update with a non-blank URL; otherwise appUpdate keeps
                // its previous value.
                if (update.hasUpdate && update.downloadUrl.isNotBlank()) {
                    mutableState.update { it.copy(appUpdate = update) }
                }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (_: Throwable) {
                // Update check failures are ignored.
            }
        }
    }

    private fun reportAppStart() {
        viewModelScope.launch {
            // runCatching swallows every failure of the report, so it never reaches the UI.
            runCatching { repository.reportAppStart() }
        }
    }

    private fun pluginById(pluginId: Long): PluginCardUiState? =
        mutableState.value.plugins.firstOrNull { it.remote.id == pluginId }

    private fun setOperation(
        pluginId: Long,
        operation: PluginOperation,
        progress: PluginInstallProgress? = null,
    ) {
        updateCard(pluginId) {
            it.copy(operation = operation, installProgress = progress)
        }
    }

    private fun updateCard(
        pluginId: Long,
        transform: (PluginCardUiState) -> PluginCardUiState,
    ) {
        // If no card has the id, for example after the list was replaced, the state is rewritten
        // with identical cards.
        mutableState.update { state ->
            state.copy(
                plugins = state.plugins.map { card ->
                    if (card.remote.id == pluginId) transform(card) else card
                },
            )
        }
    }

    private fun showMessage(text: String, isError: Boolean = false) {
        mutableState.update {
            // nanoTime gives each message its own id, so two identical texts are distinct values
            // and consumeMessage clears only the one it names.
            it.copy(message = UiMessage(System.nanoTime(), text, isError))
        }
    }

    private fun Throwable.userMessage(default: String): String =
        message?.takeIf { it.isNotBlank() } ?: default
}
