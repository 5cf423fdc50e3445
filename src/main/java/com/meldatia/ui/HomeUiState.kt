/*
 * Immutable home-screen state holding loading flags, plugin cards, errors and messages.
 */
package com.meldatia.ui

import com.meldatia.model.AppUpdateInfo

data class HomeUiState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val plugins: List<PluginCardUiState> = emptyList(),
    val loadError: String? = null,
    val appUpdate: AppUpdateInfo? = null,
    val message: UiMessage? = null,
) {
    /**
     * True while any card has a non-idle operation.
     */
    val hasBusyPlugin: Boolean
        get() = plugins.any(PluginCardUiState::isBusy)
}
