package com.garvidex.plugin.framework.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

private const val TOAST_DURATION_MILLIS = 2_000L

/**
 * 插件页容器：先画插件内容，再在其上叠加 [controller] 的 Toast、加载与进度状态。
 */
@Composable
fun PluginOverlayHost(
    controller: PluginOverlayController,
    content: @Composable () -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        content()

        val loading = controller.loadingState.value
        val progress = controller.progressState.value
        if (loading != null || progress != null) {
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)),
                contentAlignment = Alignment.Center,
            ) {
                Card(Modifier.padding(32.dp)) {
                    Column(
                        Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        if (progress != null) {
                            Text(progress.title, style = MaterialTheme.typography.titleMedium)
                            Text(progress.message)
                            if (progress.progress != null) {
                                LinearProgressIndicator(progress = { progress.progress }, modifier = Modifier.fillMaxWidth())
                            } else {
                                LinearProgressIndicator(Modifier.fillMaxWidth())
                            }
                            if (progress.totalBytes > 0) {
                                Text("${progress.downloadedBytes} / ${progress.totalBytes} B")
                            }
                        } else {
                            CircularProgressIndicator()
                            Text(loading.orEmpty())
                        }
                    }
                }
            }
        }

        val toast = controller.toastState.value
        if (toast != null) {
            // The toast clears itself after a short while, unless a newer one replaced it.
            LaunchedEffect(toast.token) {
                delay(TOAST_DURATION_MILLIS)
                if (controller.toastState.value?.token == toast.token) controller.toastState.value = null
            }
            val colors = MaterialTheme.colorScheme
            val (container, onContainer) = when (toast.kind) {
                PluginToastKind.INFO -> colors.inverseSurface to colors.inverseOnSurface
                PluginToastKind.SUCCESS -> Color(0xFF1E6B3A) to Color.White
                PluginToastKind.ERROR -> colors.errorContainer to colors.onErrorContainer
            }
            Surface(
                modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
                shape = RoundedCornerShape(12.dp),
                color = container,
                contentColor = onContainer,
            ) {
                Text(toast.message, Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
            }
        }
    }
}
