/*
 * Shows the user's notes in a list and routes them to viewing, creating, editing, deleting,
 * sorting and theme choices. Stored preferences pick the night mode and the sort order, and
 * loadNotes reads the sort order each time it rebuilds the list from NoteDatabase. The notes list
 * and the adapter rows are built in the same order, so a list position indexes both. The
 * single-note context menu records its row in selectedPosition before the item handlers and the
 * delete dialog read it. The multi-choice action mode deletes checked rows on a background thread,
 * then reloads the list on the UI thread.
 */
package com.dalravel.notepad

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ActionMode
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton

class MainActivity : AppCompatActivity(), OnItemClickListener {

    /**
     * Rebuilt by every loadNotes call in cursor order, so index i matches row i of the adapter;
     * click, context menu and delete handlers look up note ids here by position.
     */
    private lateinit var notes: ArrayList<NoteItem>
    private lateinit var noteList: ListView
    private lateinit var addNoteButton: FloatingActionButton
    private lateinit var emptyView: TextView

    /**
     * Created in onCreate before the first loadNotes call, which needs it to open the database.
     */
    private lateinit var dbHelper: NoteDatabase
    private lateinit var adapter: SimpleAdapter
    /**
     * Reassigned on each loadNotes call and closed before that call returns, so it holds no open
     * rows between calls.
     */
    private lateinit var cursor: Cursor
    private lateinit var sortPrefs: SharedPreferences //holds sorting order for memos
    private lateinit var themePrefs: SharedPreferences

    /**
     * Set in onCreateContextMenu and read afterwards by onContextItemSelected and by
     * confirmDeleteNote's Yes handler; it stays 0 until a context menu has opened.
     */
    private var selectedPosition = 0

    /**
     * Shared by dialogs whose negative button only closes them; cancel() also fires any cancel
     * listener, which dismiss() in DismissListener does not.
     */
    private object CancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, id: Int) {
            dialog.cancel()
        }
    }

    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Saved theme index read from themePrefs (0 dark, 1 light, 2 follow system); it also
     * preselects the matching row in the theme dialog.
     */
    private var themeMode = 0

    companion object {
        private const val LOG_TAG = "notepad"
        private const val SORT_PREFS_NAME = "noteSortingPrefs"
        private const val THEME_PREFS_NAME = "themePrefs"
    }

    /**
     * Builds a single-choice dialog whose row index is the same theme index stored under
     * "UI_THEME" and passed to applyThemeAndRestart.
     */
    private fun showThemeDialog() {

        val editor = themePrefs.edit()
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Theme")

        // The follow-system choice is only listed from API 27, so on older devices the only
        // possible indexes are 0 and 1.
        val themeList =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                arrayOf(
                    resources.getString(R.string.themeDark),
                    resources.getString(R.string.themeLight),
                    resources.getString(R.string.themeFollowSystem)
                )
            } else {
                arrayOf(
                    resources.getString(R.string.themeDark),
                    resources.getString(R.string.themeLight)
                )
            }

        builder.setSingleChoiceItems(themeList, themeMode, DialogInterface.OnClickListener { dialog, index ->

            when(index) {

                0 -> { //Dark

                    // Comparing with the current default night mode avoids a needless restart; if
                    // the theme is already active, the dialog stays open and shows a toast.
                    if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {

                        // The index is stored before the restart so the new activity instance
                        // reads it in loadThemeSettings.
                        editor.putInt("UI_THEME", index)
                        editor.apply()
                        dialog.dismiss()
                        applyThemeAndRestart(index)

                    } else {
                        Toast.makeText(applicationContext, "Already using Dark Theme", Toast.LENGTH_SHORT).show()
                    }
                }

                1 -> {

                    if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO) {
                        editor.putInt("UI_THEME", index)
                        editor.apply()
                        dialog.dismiss()
                        applyThemeAndRestart(index)

                    } else {
                        Toast.makeText(applicationContext, "Already using Light Theme", Toast.LENGTH_SHORT).show()
                    }
                }

                2 -> {

                    if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {

                        editor.putInt("UI_THEME", index)
                        editor.apply()
                        dialog.dismiss()
                        applyThemeAndRestart(index)

                    } else {
                        Toast.makeText(applicationContext, "Already following system theme", Toast.LENGTH_SHORT).show()
                    }
                }
            }

        })

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    /**
     * Must run before loadNotes, because it also opens sortPrefs, which loadNotes reads.
     */
    private fun loadThemeSettings() {

        sortPrefs = getSharedPreferences(SORT_PREFS_NAME, MODE_PRIVATE)
        themePrefs = getSharedPreferences(THEME_PREFS_NAME, MODE_PRIVATE)

        // With nothing stored yet, 1 is used, so a first launch applies the light theme.
        themeMode = themePrefs.getInt("UI_THEME", 1)
        applyTheme(themeMode)
    }

    /**
     * Sets the night mode for the given index, then replaces this activity with a new instance so
     * the theme takes effect; an index outside 0 to 2 leaves the mode unchanged but still
     * restarts.
     */
    private fun applyThemeAndRestart(index: Int) {

        when(index) {
            0 -> { //Dark
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }

            1 -> { //Light
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }

            2 -> { //Follow System
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
        }

        // finish() is called before startActivity, so the old instance leaves while the new one
        // fades in with the given transition.
        finish()

        val intent = Intent(this@MainActivity, MainActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out) //transition
    }

    /**
     * Same mapping as applyThemeAndRestart without the restart, for use while the activity is
     * being created.
     */
    private fun applyTheme(index: Int) {

        when(index) {
            0 -> { //Dark
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }

            1 -> { //Light
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }

            2 -> { //Follow System
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
        }
    }

    /**
     * Asks before deleting the note at selectedPosition; only Yes removes the row and reloads the
     * list.
     */
    fun confirmDeleteNote() {

        val dialog = AlertDialog.Builder(this)
        dialog.setTitle("Delete")
        dialog.setMessage("Would you like to delete this note?")

        //confirm delete
        dialog.setPositiveButton("Yes", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // The database id comes from notes, not from the list position, so deletes match
                // the row only while notes is in step with the shown list.
                dbHelper.delete(notes[selectedPosition].id)
                Toast.makeText(applicationContext, "Note Deleted", Toast.LENGTH_SHORT).show()
                dialog.cancel()
                // The list is rebuilt from the database so the deleted note's row disappears.
                loadNotes()
            }

        })

        //cancel delete
        dialog.setNegativeButton("No", CancelListener)
        dialog.show()
    }

    /**
     * Stores the chosen order as a string key under "SORT_ORDER" and reloads, so loadNotes picks
     * the matching query; an index other than 0 to 3 returns without saving or reloading.
     */
    fun showSortDialog() {

        val orderBy = arrayOf(
            resources.getString(R.string.titleAscending),
            resources.getString(R.string.dateAscending),
            resources.getString(R.string.titleDescending),
            resources.getString(R.string.dateDescending)
        )

        val db = dbHelper.readableDatabase
        val editor: SharedPreferences.Editor = sortPrefs.edit()

        val orderNoteDialog = AlertDialog.Builder(this)
        orderNoteDialog.setTitle("Order By")

        orderNoteDialog.setItems(orderBy, DialogInterface.OnClickListener { dialog, index ->

            if (index == 0) { //order by title ascending

                // The stored strings must match the when branches in loadNotes exactly; for
                // example, "Title Ascending" selects queryTitleAscending there.
                editor.putString("SORT_ORDER", "Title Ascending")
                editor.apply()

                dbHelper.queryTitleAscending(db).close()

            } else if (index == 1) { //order by date ascending

                editor.putString("SORT_ORDER", "Date Ascending")
                editor.apply()

                dbHelper.queryDateAscending(db).close()

            } else if (index == 2)//order title descending

            {
                editor.putString("SORT_ORDER", "Title Descending")
                editor.apply()

                dbHelper.queryTitleDescending(db).close()

            } else if (index == 3)//order by date descending.
            {
                editor.putString("SORT_ORDER", "Date Descending")
                editor.apply()

                dbHelper.queryDateDescending(db).close()
            } else {
                return@OnClickListener
            }

            //reload listView with the ordered cursor
            loadNotes()

        })

        orderNoteDialog.show()

    }

    /**
     * Reads the saved order, copies every cursor row into notes and a parallel list of title/date
     * maps, then binds the maps to row_item through a new SimpleAdapter.
     */
    fun loadNotes() {

        notes = ArrayList()
        var map: HashMap<String, String>
        var listViewData: ArrayList<HashMap<String, String>> = ArrayList()

        val db = dbHelper.readableDatabase
        // "Date Descending" is used when nothing has been saved yet.
        val sortOrder = sortPrefs.getString("SORT_ORDER", "Date Descending")

        when (sortOrder) {
            "Title Ascending" -> {
                cursor = dbHelper.queryTitleAscending(db)
            }

            "Title Descending" -> {
                cursor = dbHelper.queryTitleDescending(db)
            }

            "Date Ascending" -> {
                cursor = dbHelper.queryDateAscending(db)
            }

            "Date Descending" -> {
                cursor = dbHelper.queryDateDescending(db)
            }
        }

        startManagingCursor(cursor)

        // moveToFirst() returns false for an empty result, so the do/while body never runs and
        // notes stays empty.
        if (cursor.moveToFirst())
            do {
                // Columns are read by position: 0 is the id, 1 the title and 2 the date.
                val id: Int = cursor.getInt(0)
                val title: String = cursor.getString(1)
                val date: String = cursor.getString(2)
                notes.add(NoteItem(id, title, date))
            } while (cursor.moveToNext())

        // Each map carries only the two keys named in the from array, in the same order as notes,
        // so row 3 of the adapter shows notes[3].
        for (item in notes) {
            map = HashMap(2)
            map["title"] = item.title
            map["date"] = item.date
            listViewData.add(map)
        }

        // The rows have been copied into memory, so the cursor and database can be released before
        // the adapter is built.
        stopManagingCursor(cursor)
        cursor.close()
        db.close()

        val from = arrayOf("title", "date")
        val to = intArrayOf(R.id.textTitle, R.id.textDate)

        adapter = SimpleAdapter(this, listViewData, R.layout.row_item, from, to)
        noteList.setAdapter(adapter)
        noteList.setOnItemClickListener(this)

        // With zero notes, the list is hidden and the empty-state text is shown; otherwise the
        // reverse.
        if (adapter.count == 0) {
            emptyView.visibility = View.VISIBLE
            noteList.visibility = View.GONE
        }
        else
        {
            emptyView.visibility = View.GONE
            noteList.visibility = View.VISIBLE
        }
    }

    //onItemClick Listener for the listView
    override fun onItemClick(adapterView: AdapterView<*>, view: View, index: Int, l: Long) {

        // The title is read from the tapped row's text view, while the id comes from notes at the
        // same index.
        val selectedTitle = view.findViewById<TextView>(R.id.textTitle)
        val title = selectedTitle.text.toString()
        val intent = Intent(this, OneNote::class.java)
        intent.putExtra("title", title)
        intent.putExtra("id", notes[index].id)
        startActivity(intent)
    }

    /**
     * Runs on a long press of a list row; the recorded position is what the context item handlers
     * and confirmDeleteNote use.
     */
    override fun onCreateContextMenu(menu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, view, menuInfo)
        menuInflater.inflate(R.menu.context_menu, menu)
        selectedPosition = (menuInfo as AdapterView.AdapterContextMenuInfo).position
    }

    //ContextMenuListener
    override fun onContextItemSelected(menuItem: MenuItem): Boolean {

        var intent: Intent
        // The title is read from the pressed row; in the branches below it is only logged.
        val selectedTitle = (menuItem.menuInfo as AdapterView.AdapterContextMenuInfo).targetView.findViewById<TextView>(R.id.textTitle)
        val title = selectedTitle.text.toString()//text inside selected View

        when (menuItem.itemId) {
            R.id.showNote -> { //show Note short-cut

                intent = Intent(this, OneNote::class.java)
                intent.putExtra("id", notes[selectedPosition].id)
                startActivity(intent)
            }
            R.id.editNote -> { //edit Note short-cut

                intent = Intent(this, CreateNote::class.java)
                intent.putExtra("id", notes[selectedPosition].id)
                Log.d(LOG_TAG, title)
                // isEdit tells CreateNote to treat the id as an existing note rather than create a
                // new one.
                intent.putExtra("isEdit", true)
                startActivity(intent)
            }
            R.id.removeNote -> { //delete Note shortcut

                confirmDeleteNote()
            }
        }
        // Returning false from every branch lets other context item handling run after this one.
        return false
    }

    // overrides the onCreate() method of the Activity class.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)

        // Called after setContentView but before the views are looked up or any notes are loaded.
        loadThemeSettings()

        noteList = findViewById(R.id.noteList)
        addNoteButton = findViewById(R.id.addNoteBtn)
        emptyView = findViewById(R.id.noMemoTextView)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.navigationBarColorMainActivity))
        }

        dbHelper = NoteDatabase(applicationContext)
        // The first load happens here; onResume then loads again when the activity resumes.
        loadNotes()

        // Enables the long-press context menu handled by onCreateContextMenu and
        // onContextItemSelected.
        registerForContextMenu(noteList)

        addNoteButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(applicationContext, CreateNote::class.java))
            }

        })

        // Multiple-choice modal mode starts an action mode on a long press and reports each check
        // change to the listener below.
        noteList.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE_MODAL //view multiple choices

        noteList.setMultiChoiceModeListener(object : AbsListView.MultiChoiceModeListener {

            override fun onActionItemClicked(actionMode: ActionMode?, menuItem: MenuItem?): Boolean {

                when (menuItem!!.itemId) {

                    R.id.delete -> {

                        val alertDialog = AlertDialog.Builder(this@MainActivity)
                        alertDialog.setTitle("Delete?")
                        alertDialog.setMessage("Do you  want to delete the selected memo(s)?")
                        alertDialog.setNegativeButton("No", DismissListener)

                        // Yes starts a worker thread for the deletes; the dialog returns
                        // immediately, and the UI updates only when the posted runnable runs.
                        alertDialog.setPositiveButton("Yes", DialogInterface.OnClickListener { dialog, which ->

                            //go on background thread
                            val background = Thread(
                                Runnable {

                                    //get all checked items through their position and delete them
                                    val checked = noteList.checkedItemPositions

                                    // checkedItemPositions can keep entries for rows that were
                                    // unchecked with a false value, so only entries whose value is
                                    // true lead to a delete.
                                    val size = checked.size()
                                    for(y in (size-1) downTo 0)
                                    {
                                        if (checked.valueAt(y)) {

                                            //delete here
                                            var position = checked.keyAt(y)
                                            val id = noteList.getItemIdAtPosition(position).toInt()

                                            Log.i("ITEM", id.toString())

                                            dbHelper.delete(notes[id].id)
                                        }
                                    }

                                    // Toast, action mode and list updates must run on the main
                                    // thread, so they are posted with runOnUiThread after the
                                    // deletes.
                                    try {
                                        runOnUiThread(object : Runnable {
                                            override fun run() {
                                                Toast.makeText(
                                                    applicationContext,
                                                    "Note(s) Deleted",
                                                    Toast.LENGTH_SHORT
                                                ).show()

                                                // Ending the action mode clears the selection bar;
                                                // clearing checked and calling loadNotes then drops
                                                // the old positions and shows the remaining notes.
                                                actionMode!!.finish()

                                                //delete logical references to objects
                                                checked.clear()

                                                //reload
                                                loadNotes()
                                            }
                                        })
                                    } catch (e: InterruptedException) {
                                        e.printStackTrace()
                                    }
                                })

                            background.start()
                        })

                        //show dialog
                        alertDialog.create().show()
                        return true
                    }

                    R.id.selectAll -> {//Selecting All Listed Memos

                        // The count comes from the adapter, so every row loaded by the last
                        // loadNotes call gets checked; for example, 5 notes make the title "5
                        // Selected".
                        val count = noteList.adapter.count
                        Log.i("LIST_SIZE", count.toString())

                        for (x in 0 until count) {
                            noteList.setItemChecked(x, true)
                        }

                        actionMode!!.title = "$count  Selected"
                        return true
                    }
                }
                return false
            }

            // Inflates the delete and select-all actions; returning true is required for the
            // action mode to start.
            override fun onCreateActionMode(actionMode: ActionMode?, menu: Menu?): Boolean {

                val inflater = actionMode?.menuInflater!!
                inflater.inflate(R.menu.multiple_delete, menu)
                return true
            }

            override fun onDestroyActionMode(actionMode: ActionMode?) {

            }

            override fun onItemCheckedStateChanged(
                actionMode: ActionMode?,
                index: Int,
                id: Long,
                isChecked: Boolean
            ) {

                // The title is recomputed from the list's own checked count on every change, so it
                // stays correct whether a row was checked or unchecked.
                val count = noteList.checkedItemCount
                actionMode?.title = "$count  Selected"
            }

            // Returning false tells the framework the menu was not changed.
            override fun onPrepareActionMode(actionMode: ActionMode?, menu: Menu?): Boolean {
                return false
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.actionbar_menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    //overrides the onOptionsItemSelected() method to handle user  selections
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {

        // Both dialogs are shown before the result of the superclass call is returned; the theme
        // dialog may later restart the activity.
        when (menuItem.itemId) {

            R.id.orderNotesBy -> showSortDialog()

            R.id.uiTheme -> showThemeDialog()

        }
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onResume() {
        super.onResume()

        // Reloading on each resume shows notes that CreateNote or OneNote added, edited or removed
        // while this activity was in the background.
        loadNotes()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.navigationBarColorMainActivity))
        }
    }
}
