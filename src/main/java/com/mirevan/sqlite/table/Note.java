/*
 * Plain data holder for one note: an int id and string title, date, time, favorite flag, body text
 * and photo.
 */
package com.mirevan.sqlite.table;

public class Note {

	private int id;
	private String title;
	private String date;
	private String time;
	/**
	 * The favorite flag is a string, not a boolean; its values are whatever callers store.
	 */
	private String favorite;
	private String note;
	private String photo;

	public Note() {
		
	}

	public Note(int id, String title, String date, String time, String favorite, String note, String photo){
		this.id = id;
		this.title = title;
		this.date = date;
		this.time = time;
		this.favorite = favorite;
		this.note = note;
		this.photo = photo;
	}

	/**
	 * Sets only body text and photo; id stays 0 and title, date, time and favorite stay null.
	 */
	public Note(String note, String photo){
		this.note = note;
		this.photo = photo;
	}

	/**
	 * Same as the full constructor without the id, which stays 0 until setNoteId is called.
	 */
	public Note(String title, String date, String time, String favorite, String note, String photo){
		this.title = title;
		this.date = date;
		this.time = time;
		this.favorite = favorite;
		this.note = note;
		this.photo = photo;
	}

	// getting ID
	public int getNoteId(){
		return this.id;
	}

	// setting id
	public void setNoteId(int id){
		this.id = id;
	}

	// getting title
	public String getNoteTitle(){
		return this.title;
	}

	// setting title
	public void setNoteTitle(String title){
		this.title = title;
	}

	// getting date
	public String getNoteDate(){
		return this.date;
	}

	// setting date
	public void setNoteDate(String date){
		this.date = date;
	}

	// getting time
	public String getNoteTime(){
		return this.time;
	}

	// setting time
	public void setNoteTime(String time){
		this.time = time;
	}

	public String getNoteFavorite(){
		return this.favorite;
	}

	public void setNoteFavorite(String favorite){
		this.favorite = favorite;
	}

	/**
	 * Returns the body text held in the note field.
	 */
	public String getNoteNote(){
		return this.note;
	}

	public void setNoteNote(String note){
		this.note = note;
	}

	public String getNotePhoto(){
		return this.photo;
	}

	public void setNotePhoto(String photo){
		this.photo = photo;
	}
}
