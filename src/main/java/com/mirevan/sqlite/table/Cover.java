/*
 * Plain data holder for one cover record: an int id and name, account, avatar and background
 * strings. Only the default constructor exists, so each field starts as 0 or null.
 */
package com.mirevan.sqlite.table;

public class Cover {

	private int id;
	private String cover_name;
	private String cover_account;
	private String cover_avatar;
	private String cover_background;

	public String getCoverAccount(){
		return cover_account;
	}

	public String getCoverAvatar(){
		return cover_avatar;
	}

	public String getCoverBackground(){
		return cover_background;
	}

	public String getCoverName(){
		return cover_name;
	}

	public int getId(){
		return id;
	}

	/**
	 * Stores the string as given; no setter here validates its input.
	 */
	public void setCoverAccount(String email){
		this.cover_account = email;
	}

	public void setCoverAvatar(String url){
		this.cover_avatar = url;
	}

	public void setCoverBackground(String color){
		this.cover_background = color;
	}

	public void setCoverName(String name){
		this.cover_name = name;
	}

	public void setId(int id){
		this.id = id;
	}
}
