package com.belrovex

import android.Manifest
import android.provider.Settings
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startScreenShowsVersionAndStatusAsksPermissionsAndOpensAccessibilitySettings() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val version = activity.findViewById<TextView>(R.id.version_text)!!.text.toString()
        assertTrue(version, version.contains("1.1.2") && version.contains("26") && version.contains("2026-12-01 14:43"))
        assertTrue(activity.findViewById<TextView>(R.id.status_text)!!.text.startsWith("Watcher off"))
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        activity.findViewById<TextView>(R.id.a11y_button)!!.performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
