/*
 * Builds the app's single Compose screen from shared objects held by the application. The activity
 * takes the plugin repository and ad manager from MeldatiaApplication and reads the installed
 * build number. It then feeds both the HomeViewModel state and the ad state into HomeScreen. User
 * actions on the screen flow back as method references to the view model, while the reward and
 * dialog-dismiss callbacks go straight to the ad manager. The cast to MeldatiaApplication requires
 * that class to be the app's registered application, and its onCreate must already have set both
 * properties.
 */
package com.meldatia

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meldatia.ui.MeldatiaTheme
import com.meldatia.ui.HomeScreen
import com.meldatia.ui.HomeViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val pluginRepository = (application as MeldatiaApplication).pluginRepository
        val adManager = (application as MeldatiaApplication).adManager
        // The app's build number, which the update check compares against.
        val appVersionCode = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0)).toInt()

        setContent {
            MeldatiaTheme {
                // The factory supplies the shared repository and the app's build number; viewModel
                // returns the existing instance after rotation instead of building a new one.
                val viewModel: HomeViewModel = viewModel(
                    factory = HomeViewModel.Factory(pluginRepository, appVersionCode)
                )
                val uiState by viewModel.uiState.collectAsStateWithLifecycle()
                // Ad state comes from the application-wide manager rather than the view model, so
                // it is not tied to this activity's instance.
                val adState by adManager.state.collectAsStateWithLifecycle()
                // The arguments are positional, so their order must match HomeScreen's parameter
                // list exactly.
                HomeScreen(
                    uiState,
                    adState,
                    viewModel::refresh,
                    viewModel::installOrUpdate,
                    viewModel::uninstall,
                    viewModel::openPlugin,
                    viewModel::consumeMessage,
                    { adManager.watchReward(this) },
                    adManager::dismissCompletedDialog
                )
            }
        }
    }
}
