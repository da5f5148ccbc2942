/*
 * Shows one stored note and lets the user edit or delete it. When created, and again on each
 * resume, it reads the note id from the launching intent, loads the title, content and creation
 * date through NoteDatabase, and shows them in the action bar and text views. The edit button, or
 * a long press on the layout (with a short vibration), starts CreateNote with the same id and an
 * edit flag. The menu offers delete behind a confirmation dialog, after which the activity goes
 * back. Views must be found in onCreate before loadNote runs.
 */
package com.dalravel.notepad

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton

class OneNote : AppCompatActivity() {
    private var rootLayout: RelativeLayout? = null
    protected var dbHelper: NoteDatabase? = null
    private var database: SQLiteDatabase? = null
    private var noteContentView: TextView? = null
    private var createdAtView: TextView? = null
    /**
     * Stays 0 when the intent has no "id" extra; the delete dialog uses whatever value loadNote or
     * openEditNote last set.
     */
    private var noteId:Int = 0
    private var vibrator: Vibrator? = null
    private var intent: Intent?= null
    private var editButton: FloatingActionButton? = null
    private var title: String = "defaultTitle"
    private var content: String = "defaultContent"
    private var createdDate: String = "date"

    /**
     * A single shared listener whose only action is to dismiss the dialog.
     */
    private object CancelClickListener : DialogInterface.OnClickListener{
        override fun onClick(di: DialogInterface?, i: Int) {
            di!!.cancel()
        }

    }

    protected fun showDeleteDialog() {
        val dialog = AlertDialog.Builder(this)

        dialog.setTitle("Delete")
        dialog.setMessage("Would you like to delete this note?")

        // Yes deletes the row for the current noteId, shows a toast, then leaves the screen, since
        // the note it was showing no longer exists.
        dialog.setPositiveButton("Yes"){
            _,_ ->
            dbHelper!!.delete(noteId)
            Toast.makeText(applicationContext, "Note Deleted", Toast.LENGTH_SHORT).show()
            onBackPressed()
        }
        dialog.setNegativeButton("No",CancelClickListener)
        dialog.show()
    }

    /**
     * Reads the id from the intent again rather than relying on loadNote, then passes it with
     * isEdit=true so CreateNote opens in edit mode.
     */
    protected fun openEditNote(){
        intent = getIntent()
        noteId = intent!!.getIntExtra("id",0)
        val i = Intent(this,CreateNote::class.java)
        val bundle = Bundle()
        bundle.putInt("id",noteId)
        bundle.putBoolean("isEdit",true)
        i.putExtras(bundle)
        startActivity(i)
    }

    // Reads title, content and creation date of the note whose id came with the intent
    protected fun loadNote(){
        try {
            dbHelper = NoteDatabase(applicationContext)
            intent = getIntent()
            noteId = intent!!.getIntExtra("id",0)

            database = dbHelper!!.readableDatabase
            val cursor = dbHelper!!.getNote(database,noteId)
            database!!.close()

            // Columns are read by index, so getNote must return title, content and date in
            // positions 0, 1 and 2.
            title = cursor!!.getString(0)
            content = cursor.getString(1)
            createdDate = cursor.getString(2)
            cursor.close()

            val actionBar = getSupportActionBar()
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setHomeButtonEnabled(true)
                actionBar.setTitle(title)
            }
            noteContentView!!.text = content
            createdAtView!!.text = createdDate
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    // Short haptic feedback before opening the editor
    fun vibrateDevice(){
        try {
            // Returns quietly if the service lookup in onCreate failed or the device has no
            // vibrator.
            if (vibrator == null) return

            if (!vibrator!!.hasVibrator()) return

            // API 26 and later use a one-shot VibrationEffect; older versions use the millisecond
            // overload. Both give 50 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator!!.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
            else vibrator!!.vibrate(50)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById calls and loadNote, which writes into
        // these views.
        setContentView(R.layout.onenote)

        try {
            vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }catch (e:Exception) {
            e.printStackTrace()
        }

        rootLayout = findViewById(R.id.relativeLayout_OneNote)
        noteContentView = findViewById(R.id.noteContent)
        createdAtView = findViewById(R.id.createdAt)
        editButton = findViewById(R.id.editNoteDB)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = ContextCompat.getColor(this ,R.color.navigationBarColorOneNote)
        }
        // onResume runs right after onCreate and calls loadNote again.
        loadNote()

        editButton!!.setOnClickListener {
            openEditNote()
        }

        rootLayout!!.setOnLongClickListener {
            vibrateDevice()
            openEditNote()
            // Returning false reports the long click as not consumed.
            false
        }

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.onenote_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // This is the up arrow that loadNote enables on the action bar.
        if (item.itemId == android.R.id.home){
            onBackPressed()
            return true
        }
        if (item.itemId == R.id.delete_button_menu_oneNote){
            showDeleteDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPostResume() {
        super.onPostResume()
        Log.i("POST_RESUME","onPostResume called")
    }

    override fun onResume() {
        super.onResume()
        Log.i("RESUME","onResume called")
        // Reloading here lets changes saved in CreateNote appear when the user comes back.
        loadNote()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = ContextCompat.getColor(this ,R.color.navigationBarColorOneNote)
        }
    }

}
