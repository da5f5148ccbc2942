/*
 * Drives MainActivity through Robolectric, started from the package's launch intent, and checks
 * the note list against rows put in through NoteDatabase. Each test fills the table before
 * starting the activity, and drives menus and dialogs through shadows. Results are read both from
 * the list adapter and from the stored rows.
 */
package com.dalravel.notepad

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.ActionMode
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

// Jobs 1 and 6 to 9: the note list, as the launcher starts it.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    private fun start(): MainActivity {
        // The !! fails the test if the package has no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return open(MainActivity::class.java, launch).get()
    }

    private fun noteList(main: MainActivity): ListView = main.findViewById(R.id.noteList)

    private fun titles(main: MainActivity): List<Any?> {
        val adapter = noteList(main).adapter
        // Each adapter item is a map keyed by column name, so only the title is read, in list
        // order.
        return (0 until adapter.count).map { (adapter.getItem(it) as Map<*, *>)["title"] }
    }

    // Created in this order, mostly within one second; the newest is listed first.
    private fun insertThree() {
        // Ids 1, 2 and 3 go to Banana, Cherry and Apple, so newest first reads Apple, Cherry,
        // Banana; equal dates fall back to the id.
        database.insertNote("Banana", "b")
        database.insertNote("Cherry", "c")
        database.insertNote("Apple", "a")
    }

    @Test
    fun launcherShowsEmptyTextOrRowsWithTitleAndDate() {
        val empty = start()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.noMemoTextView).visibility)
        assertEquals(View.GONE, noteList(empty).visibility)

        database.insertNote("Shopping", "milk")
        val main = start()
        // Idling lets the list lay out its rows, without which getChildAt(0) finds no row.
        idle()
        assertEquals(View.GONE, main.findViewById<View>(R.id.noMemoTextView).visibility)
        val row = noteList(main).getChildAt(0)
        assertEquals("Shopping", row.findViewById<TextView>(R.id.textTitle).text.toString())
        assertTrue(row.findViewById<TextView>(R.id.textDate).text.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
    }

    @Test
    fun orderDialogReordersAndChoiceStaysForNextStart() {
        insertThree()
        val main = start()
        assertEquals(listOf("Apple", "Cherry", "Banana"), titles(main))
        // mapOf keeps this order: 0 is title ascending, 1 date ascending, 2 title descending and 3
        // date descending. Choice 3 comes first and repeats the starting order, and 0 comes last
        // so that it differs from it.
        val expected = mapOf(
            3 to listOf("Apple", "Cherry", "Banana"),
            1 to listOf("Banana", "Cherry", "Apple"),
            2 to listOf("Cherry", "Banana", "Apple"),
            0 to listOf("Apple", "Banana", "Cherry")
        )
        for ((choice, order) in expected) {
            shadowOf(main).clickMenuItem(R.id.orderNotesBy)
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice)
            assertEquals(order, titles(main))
        }

        // A fresh start still lists by title, which shows that the last choice outlived the
        // activity.
        assertEquals(listOf("Apple", "Banana", "Cherry"), titles(start()))
    }

    @Test
    fun themeChoiceIsSavedAppliedAndRestartsTheList() {
        val main = start()
        // With no saved choice the start applies light mode, shown checked at position 1 of three.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        shadowOf(main).clickMenuItem(R.id.uiTheme)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(3, dialog.listView.count)
        assertEquals(1, dialog.listView.checkedItemPosition)

        // Position 0 is the dark theme: it is applied and saved under UI_THEME, and the activity
        // finishes and starts itself again.
        shadowOf(dialog).clickOnItem(0)

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(0, context.getSharedPreferences("themePrefs", Context.MODE_PRIVATE).getInt("UI_THEME", -1))
        assertTrue(main.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Resetting the mode first makes the next assertion prove that the start reads the saved
        // choice.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        val next = start()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        shadowOf(next).clickMenuItem(R.id.uiTheme)
        assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().listView.checkedItemPosition)
    }

    @Test
    fun choosingTheThemeInUseOnlyToasts() {
        val main = start()
        shadowOf(main).clickMenuItem(R.id.uiTheme)

        // Position 1 is the theme already in use, so nothing is saved and the activity stays.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)

        assertEquals("Already using Light Theme", ShadowToast.getTextOfLatestToast())
        assertFalse(context.getSharedPreferences("themePrefs", Context.MODE_PRIVATE).contains("UI_THEME"))
        assertFalse(main.isFinishing)
    }

    @Test
    fun selectionModeDeletesCheckedNotes() {
        insertThree()
        val main = start()
        idle()
        val list = noteList(main)
        val row = list.getChildAt(1)
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val down = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        // Row 1 holds Cherry, id 2. Holding the pointer down past the long-press timeout on the
        // looper's clock fires the long press that starts selection mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 500L))
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        idle()

        // The action mode is private in AbsListView, so it is read by reflection, and it is null
        // when no selection mode runs.
        val field = AbsListView::class.java.getDeclaredField("mChoiceActionMode").apply { isAccessible = true }
        val mode = field.get(list) as ActionMode
        // The title counts the checked rows, with two spaces before Selected. Select all makes 3,
        // and clicking row 0 unchecks Apple, leaving 2.
        assertEquals("1  Selected", mode.title)
        mode.menu.performIdentifierAction(R.id.selectAll, 0)
        assertEquals("3  Selected", mode.title)
        assertEquals(3, list.checkedItemCount)
        shadowOf(list).performItemClick(0)
        assertEquals("2  Selected", mode.title)

        mode.menu.performIdentifierAction(R.id.delete, 0)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Do you  want to delete the selected memo(s)?", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Polls for up to 5 seconds of real time, sleeping and idling the main looper, so that
        // work finishing outside that looper can post its toast.
        val until = System.currentTimeMillis() + 5000
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < until) {
            Thread.sleep(10)
            idle()
        }

        assertEquals("Note(s) Deleted", ShadowToast.getTextOfLatestToast())
        assertNull(field.get(list))
        assertEquals(listOf("Apple"), titles(main))
        assertEquals(listOf("Apple"), titlesStored())
    }

    // Opens the context menu of the second row and picks one of its items.
    private fun contextMenuItem(main: MainActivity, position: Int) {
        // Robolectric shows the context menu as an AlertDialog whose items are clicked by
        // position.
        noteList(main).getChildAt(1).showContextMenu()
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(menu).clickOnItem(position)
        idle()
    }

    @Test
    fun rowContextMenuShowsEditsAndDeletesThatRow() {
        insertThree()
        val main = start()
        idle()

        contextMenuItem(main, 0)
        val show = shadowOf(main).nextStartedActivity
        assertEquals(OneNote::class.java.name, show.component!!.className)
        // Items 0 and 1 pass the row's stored id, 2 for Cherry, rather than its list position.
        assertEquals(2, show.getIntExtra("id", 0))

        contextMenuItem(main, 1)
        val edit = shadowOf(main).nextStartedActivity
        assertEquals(CreateNote::class.java.name, edit.component!!.className)
        assertEquals(2, edit.getIntExtra("id", 0))
        assertTrue(edit.getBooleanExtra("isEdit", false))

        contextMenuItem(main, 2)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The list, newest first, reads Apple, Banana, while the table read by date ascending
        // gives Banana, Apple.
        assertEquals(listOf("Apple", "Banana"), titles(main))
        assertEquals(listOf("Banana", "Apple"), titlesStored())
    }
}
