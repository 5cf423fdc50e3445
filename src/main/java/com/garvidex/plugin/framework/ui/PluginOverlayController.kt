/*
 * Holds three Compose state slots for toast, loading and progress that overlay UI reads, and
 * routes every write through updateState so mutations happen on the main thread. Loading and
 * progress exclude each other, since showing one clears the other, and clear resets all three.
 */
package com.garvidex.plugin.framework.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 插件全局反馈控制器：Toast、加载与进度状态。
 *
 * 状态总在主线程上更新。
 */
class PluginOverlayController internal constructor() {
  private val mainHandler = Handler(Looper.getMainLooper())
  internal val toastState = mutableStateOf<PluginToastState?>(null)
  internal val loadingState = mutableStateOf<String?>(null)
  internal val progressState = mutableStateOf<PluginProgressState?>(null)

  fun showToast(message: String, kind: PluginToastKind = PluginToastKind.INFO) {
    // Blank messages are dropped; any other message is trimmed before it is shown.
    if (message.isBlank()) return
    updateState {
      toastState.value = PluginToastState(
          message = message.trim(),
          kind = kind,
          token = System.nanoTime(),
      )
    }
  }

  fun showLoading(message: String = "加载中…") {
    updateState {
      // 同时只展示一个模态；普通 loading 会取代进度卡片。
      progressState.value = null
      loadingState.value = message.ifBlank { "加载中…" }
    }
  }

  fun hideLoading() {
    updateState { loadingState.value = null }
  }

  fun showProgress(
      title: String,
      message: String,
      progress: Float? = null,
      downloadedBytes: Long = 0,
      totalBytes: Long = 0,
  ) {
    updateState {
      // 进度显示时清除仍在运行的普通 loading。
      loadingState.value = null
      // Progress is clamped into 0..1, so 1.4f becomes 1f, and null passes through unchanged;
      // negative byte counts become 0.
      progressState.value = PluginProgressState(
          title = title,
          message = message,
          progress = progress?.coerceIn(0f, 1f),
          downloadedBytes = downloadedBytes.coerceAtLeast(0),
          totalBytes = totalBytes.coerceAtLeast(0),
      )
    }
  }

  fun hideProgress() {
    updateState { progressState.value = null }
  }

  fun clear() {
    updateState {
      toastState.value = null
      loadingState.value = null
      progressState.value = null
    }
  }

  /**
   * Calls on the main thread apply immediately; others are posted and apply later, so state read
   * right after a background call may not reflect it yet.
   */
  private fun updateState(update: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      update()
    } else {
      mainHandler.post { update() }
    }
  }
}
