/*
 * Lets the user write a new note or edit an existing one, stored through NoteDatabase. onCreate
 * binds the views and calls initNoteState, which reads the intent extras and, in edit mode, fills
 * the fields from the stored note and keeps trimmed copies for comparison. saveNote runs from the
 * button, the back press and the Up arrow. It inserts, updates or cancels with a toast, and every
 * path finishes the activity.
 */
package com.dalravel.notepad

import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton

class CreateNote : AppCompatActivity() {

    private lateinit var dbHelper: NoteDatabase
    private lateinit var addNoteButton: FloatingActionButton
    private lateinit var titleEditText: EditText
    private lateinit var contentEditText: EditText
    private var database: SQLiteDatabase? = null
    private lateinit var cancelledMessage: String
    private lateinit var savedMessage: String
    /**
     * Set from the "isEdit" extra; it decides whether saveNote inserts or updates.
     */
    private var isEdit : Boolean = false
    /**
     * Held trimmed, like originalContent, so saveNote can compare it with trimmed input.
     */
    private var originalTitle: String? = null
    private var originalContent: String? = null
    private var intentTitle: String? = null
    /**
     * Stays 0 when the intent carries no "id" extra.
     */
    private var noteId: Int = 0

    companion object {
        private const val logTag = "notepad"
    }

    /**
     * Empty input is checked on the trimmed text, but the untrimmed title and content are what get
     * stored.
     */
    private fun saveNote() {

        //Get text from both edit texts
        val title = titleEditText.text.toString()
        val content = contentEditText.text.toString()

        //Conditions to show different toasts
        if (!isEdit) {
            //Conditions for new note
            if (title.trim() == "" && content.trim() == "") {
                Toast.makeText(this, cancelledMessage, Toast.LENGTH_SHORT).show()
                finish()
                return
            }

            //If Title is empty, set title to untitled
            var newTitle = title
            // A blank title with some content gets a numbered name; for example, a note count of 4
            // gives "Untitled 4". The count is read before the insert.
            if (title.trim() == "" && content.trim() != "" ) {
                val nCount = NoteDatabase(applicationContext).getNoteCount()
                newTitle = "Untitled $nCount"
            }

            //Save the new note
            dbHelper = NoteDatabase(applicationContext)
            dbHelper.insertNote(newTitle, content)
        } else {
            //Conditions when updating a note
            if (title.trim() == originalTitle && content.trim() == originalContent) {
                Toast.makeText(this, cancelledMessage, Toast.LENGTH_SHORT).show()
                finish()
                return
            }

            if (title.trim() == "" && content.trim() == "") {
                Toast.makeText(this, cancelledMessage, Toast.LENGTH_SHORT).show()
                finish()
                return
            }

            //If Title is empty, set title to untitled
            var newTitle = title
            if (title.trim() == "" && content.trim() != "" ) {
                val nCount = NoteDatabase(applicationContext).getNoteCount()
                newTitle = "Untitled $nCount"
            }

            // Reuses the dbHelper created in initNoteState and passes the intent's title along
            // with the new values.
            dbHelper.updateNote(noteId, newTitle, content, intentTitle)
        }

        //Show saved toast
        Toast.makeText(applicationContext, savedMessage, Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Sets text on the edit fields, so it needs the views to be bound first, as onCreate does.
     */
    protected fun initNoteState() {

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
        }

        dbHelper = NoteDatabase(applicationContext)

        intentTitle = intent.getStringExtra("title")
        noteId = intent.getIntExtra("id", 0)
        Log.i("ID_PASSED", intent.getIntExtra("id", 0).toString())
        isEdit = intent.getBooleanExtra("isEdit", false)

        // Only edit mode loads stored data; a new note starts with empty fields.
        if (isEdit) {

            Log.d(logTag, "isEdit")
            database = dbHelper.readableDatabase
            val cursor = dbHelper.getNote(database, noteId)
            database?.close()
            supportActionBar!!.setTitle(R.string.editNote)
            // Columns 0 and 1 of the returned cursor are read as the title and the content.
            titleEditText.setText(cursor?.getString(0))
            contentEditText.setText(cursor?.getString(1))
            originalTitle = cursor?.getString(0)?.trim()
            originalContent = cursor?.getString(1)?.trim()
            cursor?.close()
        }
    }

    /**
     * Replaces the default back behaviour: leaving always goes through saveNote, whose finish call
     * closes the screen.
     */
    override fun onBackPressed() {
        saveNote()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.createlayout)
        cancelledMessage = resources.getString(R.string.note_add_or_edit_cancelled)
        savedMessage = resources.getString(R.string.noteSaved)
        addNoteButton = findViewById(R.id.addNoteToDB)
        titleEditText = findViewById(R.id.TitleEditText)
        contentEditText = findViewById(R.id.ContentEditText)
        //Color the navigation bar on Android 5+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor =
                ContextCompat.getColor(this, R.color.navigationBarColorCreateNote)
        }
        // Runs after the findViewById calls so the edit fields exist when edit mode fills them.
        initNoteState()
        addNoteButton.setOnClickListener { saveNote() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Routes the Up arrow through the same save path as the back button.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Closes the helper whenever the screen pauses, including after saveNote calls finish.
        dbHelper.close()
    }
}
