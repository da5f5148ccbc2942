package com.dalravel.notepad

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Starts activities as the app does and ends them after each test, so that a change of AppCompat's
// static night mode reaches no activity of an earlier test; then restores that mode.
abstract class AppTest {

    protected val context: Context = RuntimeEnvironment.getApplication()
    protected val database = NoteDatabase(context)
    private val controllers = ArrayList<ActivityController<*>>()

    protected fun <T : Activity> open(type: Class<T>, intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { controllers.add(it) }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    protected fun titlesStored(): List<String> = database.queryDateAscending(database.readableDatabase).use { cursor ->
        generateSequence { if (cursor.moveToNext()) cursor.getString(1) else null }.toList()
    }

    @After
    fun endActivities() {
        controllers.forEach { it.close() }
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }
}
