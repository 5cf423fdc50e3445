package com.meldatia.sample

import android.os.Bundle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvidex.plugin.framework.activity.BasePluginActivity
import com.garvidex.plugin.framework.ui.PluginToastKind

/** The sample plugin's launcher page: one line and a button that shows a toast. */
class SampleActivity : BasePluginActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setContent {
            Surface(Modifier.fillMaxSize()) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text("你好，这里是示例插件")
                    Button(onClick = { showPluginToast("来自示例插件的提示", PluginToastKind.SUCCESS) }) {
                        Text("弹出提示")
                    }
                }
            }
        }
    }
}
