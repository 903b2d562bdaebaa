package cn.lannevel.homepayroll

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndChecksForUpdatesFromTheMenu() {
        // A check an hour ago holds back the automatic one.
        val checks = RuntimeEnvironment.getApplication().getSharedPreferences("update-checks", Context.MODE_PRIVATE)
        val before = System.currentTimeMillis() - 3_600_000
        checks.edit().putLong("last_check", before).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(before, checks.getLong("last_check", 0))
        shadowOf(activity).clickMenuItem(1)
        assertEquals("正在检查更新…", ShadowToast.getTextOfLatestToast())
        assertTrue(checks.getLong("last_check", 0) > before)
    }
}
