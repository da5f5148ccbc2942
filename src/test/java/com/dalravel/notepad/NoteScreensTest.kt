/*
 * Drives CreateNote and OneNote through the intents that MainActivity and OneNote start, and
 * checks the stored rows through NoteDatabase after each step. Helpers open the list, tap a row
 * and open the started activity, or open the editor and fill its fields after setup. Each test
 * stores its own rows first, so ids start at 1 in insertion order.
 */
package com.dalravel.notepad

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

// Jobs 2 to 5: create, open, edit and delete one note, through the activities as the app starts them.
@RunWith(RobolectricTestRunner::class)
class NoteScreensTest : AppTest() {

    private fun note(id: Int): List<String> {
        // getNote leaves the cursor on the row, and the !! fails the test if the id has no row.
        // The list holds title, content and date in that order.
        return database.getNote(database.readableDatabase, id)!!.use { listOf(it.getString(0), it.getString(1), it.getString(2)) }
    }

    private fun editor(intent: Intent, title: String? = null, content: String? = null): CreateNote {
        val activity = open(CreateNote::class.java, intent).get()
        // Fields are set after setup, so they replace any text the editor filled in; null leaves
        // that text as it was.
        title?.let { activity.findViewById<EditText>(R.id.TitleEditText).setText(it) }
        content?.let { activity.findViewById<EditText>(R.id.ContentEditText).setText(it) }
        return activity
    }

    private fun newNote(title: String? = null, content: String? = null) =
        editor(Intent(context, CreateNote::class.java), title, content)

    // Opens the note on the given row of the list, as a tap on that row does.
    private fun openRow(position: Int): OneNote {
        val main = open(MainActivity::class.java, Intent(context, MainActivity::class.java)).get()
        // Row 0 is the newest note. The started intent is handed to a new OneNote activity, since
        // Robolectric does not start it by itself.
        shadowOf(main.findViewById<ListView>(R.id.noteList)).performItemClick(position)
        return open(OneNote::class.java, shadowOf(main).nextStartedActivity).get()
    }

    /**
     * These are the extras the list's context menu sends for editing.
     */
    private fun editIntent(id: Int) = Intent(context, CreateNote::class.java).putExtra("id", id).putExtra("isEdit", true)

    @Test
    fun addButtonOpensEditorThatSavesAndListShowsNote() {
        val mainController = open(MainActivity::class.java, Intent(context, MainActivity::class.java))
        val main = mainController.get()
        main.findViewById<View>(R.id.addNoteBtn).performClick()
        val create = editor(shadowOf(main).nextStartedActivity, "Groceries", "milk, eggs")

        create.findViewById<View>(R.id.addNoteToDB).performClick()

        assertTrue(create.isFinishing)
        assertEquals("Note saved", ShadowToast.getTextOfLatestToast())
        // Pausing and resuming stands in for returning from the editor; the list must show the
        // saved note after that.
        mainController.pause().resume()
        val list = main.findViewById<ListView>(R.id.noteList)
        assertEquals(1, list.adapter.count)
        assertEquals("Groceries", (list.adapter.getItem(0) as Map<*, *>)["title"])
    }

    @Test
    fun backAndUpButtonSaveTheNote() {
        val byBack = newNote("By back", "text")
        byBack.onBackPressed()
        val byUp = newNote("By up", "text")
        shadowOf(byUp).clickMenuItem(android.R.id.home)

        assertTrue(byBack.isFinishing && byUp.isFinishing)
        // Read by date ascending with ties broken by id, so the order is the order of saving.
        assertEquals(listOf("By back", "By up"), titlesStored())
    }

    @Test
    fun blankTitleGetsUntitledWithCountBefore() {
        database.insertNote("One", "a")
        database.insertNote("Two", "b")

        newNote("  ", "content only").findViewById<View>(R.id.addNoteToDB).performClick()

        // The title of spaces counts as blank and takes the number of notes stored before saving,
        // which is 2.
        assertEquals(listOf("One", "Two", "Untitled 2"), titlesStored())
    }

    @Test
    fun tappingSecondRowOpensThatNote() {
        database.insertNote("First", "first content")
        database.insertNote("Second", "second content")

        // Newest first: the second row holds the first note.
        val note = openRow(1)

        // With two notes, the first one inserted, id 1, is on row 1; its title becomes the action
        // bar title.
        assertEquals("First", note.supportActionBar!!.title)
        assertEquals("first content", note.findViewById<TextView>(R.id.noteContent).text.toString())
        assertEquals(note(1)[2], note.findViewById<TextView>(R.id.createdAt).text.toString())
    }

    @Test
    fun editButtonEditsThatNoteOnly() {
        database.insertNote("First", "first content")
        database.insertNote("Second", "second content")
        val before = note(1)
        val note = openRow(1)

        note.findViewById<View>(R.id.editNoteDB).performClick()
        val create = open(CreateNote::class.java, shadowOf(note).nextStartedActivity).get()
        // The editor opens in edit mode with the note's fields already filled in.
        assertEquals("Edit Note", create.supportActionBar!!.title)
        assertEquals("First", create.findViewById<EditText>(R.id.TitleEditText).text.toString())
        val content = create.findViewById<EditText>(R.id.ContentEditText)
        assertEquals("first content", content.text.toString())
        content.setText("changed")
        create.findViewById<View>(R.id.addNoteToDB).performClick()

        assertEquals("Note saved", ShadowToast.getTextOfLatestToast())
        // Only the content changes: the date stays the one set at insert, and note 2 is untouched.
        assertEquals(listOf("First", "changed", before[2]), note(1))
        assertEquals(listOf("Second", "second content"), note(2).take(2))
    }

    @Test
    fun longPressVibratesAndOpensEditor() {
        database.insertNote("First", "first content")
        val note = openRow(0)

        note.findViewById<View>(R.id.relativeLayout_OneNote).performLongClick()

        val started = shadowOf(note).nextStartedActivity
        assertEquals(CreateNote::class.java.name, started.component!!.className)
        assertEquals(1, started.getIntExtra("id", 0))
        assertTrue(started.getBooleanExtra("isEdit", false))
        // The long press also sets the device vibrating, read from Robolectric's shadow vibrator.
        assertTrue(shadowOf(context.getSystemService(android.os.Vibrator::class.java)).isVibrating)
    }

    @Test
    fun deleteFromMenuAsksThenYesDeletesAndNoKeeps() {
        database.insertNote("Keep", "k")
        database.insertNote("Drop", "d")
        // Row 1 holds Keep, and answering no leaves the activity open.
        val keep = openRow(1)
        shadowOf(keep).clickMenuItem(R.id.delete_button_menu_oneNote)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(keep.isFinishing)

        val drop = openRow(0)
        shadowOf(drop).clickMenuItem(R.id.delete_button_menu_oneNote)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Would you like to delete this note?", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        assertEquals("Note Deleted", ShadowToast.getTextOfLatestToast())
        assertTrue(drop.isFinishing)
        assertEquals(listOf("Keep"), titlesStored())
    }

    @Test
    fun cancelPathsStoreNothingAndKeepTheNote() {
        // Saving with both fields empty stores nothing.
        newNote().findViewById<View>(R.id.addNoteToDB).performClick()
        assertEquals("Note cancelled", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), titlesStored())

        database.insertNote("Title", "content")
        val before = note(1)
        // Resetting lets each assertion see the toast of its own save rather than an earlier one.
        ShadowToast.reset()
        // Saving the filled-in note without a change is cancelled too.
        editor(editIntent(1)).findViewById<View>(R.id.addNoteToDB).performClick()
        assertEquals("Note cancelled", ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        editor(editIntent(1), "", "").findViewById<View>(R.id.addNoteToDB).performClick()
        assertEquals("Note cancelled", ShadowToast.getTextOfLatestToast())
        // Neither the unchanged save nor the emptied fields touched the stored row.
        assertEquals(before, note(1))
    }
}
