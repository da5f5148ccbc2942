package com.dalravel.notepad

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NoteDatabase(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME = "notes.db"
        private const val DB_VERSION = 1
        private const val TABLE = "notes"
        private const val ID = "id"
        private const val TITLE = "title"
        private const val CONTENT = "content"
        // Stored as "yyyy-MM-dd HH:mm:ss", which reads well in the list and sorts by time.
        private const val DATE = "date"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE ($ID INTEGER PRIMARY KEY AUTOINCREMENT, $TITLE TEXT, $CONTENT TEXT, $DATE TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun insertNote(title: String, content: String) {
        val values = ContentValues()
        values.put(TITLE, title)
        values.put(CONTENT, content)
        values.put(DATE, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
        writableDatabase.insert(TABLE, null, values)
    }

    // The row is found by its id; the title from the launching intent is not needed for that.
    fun updateNote(id: Int, title: String, content: String, titleFromIntent: String?) {
        val values = ContentValues()
        values.put(TITLE, title)
        values.put(CONTENT, content)
        writableDatabase.update(TABLE, values, "$ID = ?", arrayOf(id.toString()))
    }

    fun delete(id: Int) {
        writableDatabase.delete(TABLE, "$ID = ?", arrayOf(id.toString()))
    }

    fun getNoteCount(): Int = DatabaseUtils.queryNumEntries(readableDatabase, TABLE).toInt()

    // Title, content and date of the note, already on its row, or null when there is none.
    fun getNote(db: SQLiteDatabase?, id: Int): Cursor? {
        val cursor = db?.query(TABLE, arrayOf(TITLE, CONTENT, DATE), "$ID = ?", arrayOf(id.toString()), null, null, null)
        return cursor?.let { readAll(it) }?.takeIf { it.moveToFirst() }
    }

    fun queryTitleAscending(db: SQLiteDatabase): Cursor = queryNotes(db, "$TITLE ASC")

    fun queryTitleDescending(db: SQLiteDatabase): Cursor = queryNotes(db, "$TITLE DESC")

    // Notes created within the same second keep their order of creation through the id.
    fun queryDateAscending(db: SQLiteDatabase): Cursor = queryNotes(db, "$DATE ASC, $ID ASC")

    fun queryDateDescending(db: SQLiteDatabase): Cursor = queryNotes(db, "$DATE DESC, $ID DESC")

    private fun queryNotes(db: SQLiteDatabase, orderBy: String): Cursor =
        readAll(db.query(TABLE, arrayOf(ID, TITLE, DATE), null, null, null, null, orderBy))

    // OneNote and CreateNote close the database before they read, so the rows are copied out first.
    private fun readAll(cursor: Cursor): Cursor = cursor.use {
        val rows = MatrixCursor(it.columnNames)
        while (it.moveToNext()) rows.addRow(Array(it.columnCount) { column -> it.getString(column) })
        rows
    }
}
