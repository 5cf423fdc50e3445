/*
 * Runs full reward flows through the application's own AdManager and reads each result from its
 * state flow. A MainActivity is set up and the main looper idled until the config is usable and an
 * ad is ready; watchReward calls then move the state. Backend data changed by a test is reset
 * after it.
 */
package com.meldatia.ad

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.meldatia.MainActivity
import com.meldatia.MeldatiaApplication
import com.meldatia.TestBackend
import com.meldatia.data.HostPreferences
import com.meldatia.model.PendingRewardTransaction
import java.io.File
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** AdManager as MeldatiaApplication builds it, against the backend/reward and ad SDK stand-ins. */
@RunWith(AndroidJUnit4::class)
class AdManagerTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.start(reward = true)
        }
    }

    private val app = ApplicationProvider.getApplicationContext<MeldatiaApplication>()
    private val ads = app.adManager

    @After
    fun restoreData() = TestBackend.resetData()

    /** Idles the main looper (advancing its clock) until [done] holds for the state, or fails. */
    private fun idleUntil(done: (AdUiState) -> Boolean): AdUiState {
        TestBackend.idleUntil { done(ads.state.value) }
        // Re-checking after idling makes an unmet condition fail with the last state in the
        // message.
        return ads.state.value.also { assertTrue("condition not reached: $it", done(it)) }
    }

    /** MainActivity resumed and the config loaded with an ad ready to show. */
    private fun readyActivity(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val state = idleUntil { it.configUsable && it.adReady && !it.isBusy }
        assertTrue(state.showUnlockDialog)
        return activity
    }

    @Test
    fun watchingRequiredAdsUnlocksAndDismissClearsCompletion() {
        val activity = readyActivity()
        ads.watchReward(activity)
        // Two watches unlock here, so after the first the count is 1 and a new ad must be loaded
        // before the second call.
        idleUntil { it.watchedCount == 1 && it.adReady && !it.isBusy }
        ads.watchReward(activity)
        val done = idleUntil { it.unlocked && !it.isBusy }
        assertEquals(2, done.watchedCount)
        assertTrue(done.justCompleted)
        ads.dismissCompletedDialog()
        assertFalse(ads.state.value.justCompleted)
        assertFalse(ads.state.value.showUnlockDialog)
    }

    @Test
    fun refusedTransactionIsNotCountedAndShowsMessage() {
        val activity = readyActivity()
        // Leaves "other" as the only configured placement, so the watch is expected to be refused
        // with an error and not counted.
        File(TestBackend.dataDir, "reward.json").writeText("""{"app_key":"demo-key","placements":["other"],"purpose":"unlock"}""")
        ads.watchReward(activity)
        val state = idleUntil { it.error != null && !it.isBusy }
        assertEquals("广告位未在奖励服务中配置。", state.error)
        assertEquals(0, state.watchedCount)
    }

    @Test
    fun pendingTransactionFromBeforeRestartIsGrantedOnStart() {
        val prefs = HostPreferences(app)
        // A pending transaction saved before the manager has applied its config, as if left from
        // an earlier run; no ad is watched in this test, so the grant must come from start-up.
        prefs.savePendingRewardTransaction(
            PendingRewardTransaction(
                transId = UUID.randomUUID().toString(),
                deviceId = prefs.deviceId,
                placementId = "reward-unlock",
                createdAtMs = System.currentTimeMillis()
            )
        )
        assertFalse("config not applied yet", ads.state.value.configLoaded)
        idleUntil { it.watchedCount == 1 && !it.isBusy }
        // Granting also removes the transaction from the pending store.
        assertTrue(prefs.pendingRewardTransactions().isEmpty())
    }
}
