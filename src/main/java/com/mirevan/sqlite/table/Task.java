/*
 * Plain data holder for one task: an int id and string title, date, time, favorite, items and
 * color.
 */
package com.mirevan.sqlite.table;

public class Task {

	private int id;
	private String title;
	private String date;
	private String time;
	private String favorite;
	/**
	 * All of a task's items live in this one string; how they are packed into it is left to
	 * callers.
	 */
	private String items;
	private String color;

	public Task() {
	}

	/**
	 * Leaves color null; use the seven-argument form or setTaskColor to set it.
	 */
	public Task(int id, String title, String date, String time, String favorite, String items){
		this.id = id;
		this.title = title;
		this.date = date;
		this.time = time;
		this.favorite = favorite;
		this.items = items;
	}

	/**
	 * Mind the argument order: color comes before favorite here, while in the six-argument form
	 * favorite directly follows time, so switching constructors means rewriting the call.
	 */
	public Task(int id, String title, String date, String time, String color, String favorite, String items){
		this.id = id;
		this.title = title;
		this.date = date;
		this.time = time;
		this.color = color;
		this.favorite = favorite;
		this.items = items;
	}

	public String getTaskColor(){
		return this.color;
	}

	public void setTaskColor(String color){
		this.color = color;
	}

	// getting ID
	public int getTaskId(){
		return this.id;
	}

	// setting id
	public void setTaskId(int id){
		this.id = id;
	}

	// getting title
	public String getTaskTitle(){
		return this.title;
	}

	// setting title
	public void setTaskTitle(String title){
		this.title = title;
	}

	// getting date
	public String getTaskDate(){
		return this.date;
	}

	// setting date
	public void setTaskDate(String date){
		this.date = date;
	}

	// getting time
	public String getTaskTime(){
		return this.time;
	}

	// setting time
	public void setTaskTime(String time){
		this.time = time;
	}

	public String getTaskFavorite(){
		return this.favorite;
	}

	public void setTaskFavorite(String favorite){
		this.favorite = favorite;
	}

	public String getTaskItems(){
		return this.items;
	}

	public void setTaskItems(String items){
		this.items = items;
	}
}
