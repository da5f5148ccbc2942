package com.dalravel.notepad

// One row of the note list: the stored id, the title and the creation date.
class NoteItem(val id: Int, val title: String, val date: String)
