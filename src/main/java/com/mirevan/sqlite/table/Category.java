/*
 * Plain data holder for one category: an int id and string name, image, color and position.
 */
package com.mirevan.sqlite.table;

public class Category {

    private int id;
    private String category_name;
    private String category_image;
    /**
     * The color is kept as a string; nothing here checks its format.
     */
    private String category_color;
    /**
     * No constructor sets the position; it stays null until setCategoryPosition is called.
     */
    private String category_position;

    public Category(){
    }

    public Category(int id, String category_name, String category_image, String category_color){
        this.id = id;
        this.category_name = category_name;
        this.category_image = category_image;
        this.category_color = category_color;
    }

    /**
     * With no id argument the id stays 0 until setCategoryId is called; position stays null as in
     * every constructor.
     */
    public Category(String category_name, String category_image, String category_color){
        this.category_name = category_name;
        this.category_image = category_image;
        this.category_color = category_color;
    }

    public String getCategoryColor(){
        return this.category_color;
    }

    public int getCategoryId(){
        return this.id;
    }

    public String getCategoryImage(){
        return this.category_image;
    }

    public String getCategoryName(){
        return this.category_name;
    }

    public String getCategoryPosition(){
        return this.category_position;
    }

    public void setCategoryColor(String category_color){
        this.category_color = category_color;
    }

    public void setCategoryId(int id){
        this.id = id;
    }

    public void setCategoryImage(String category_image){
        this.category_image = category_image;
    }

    public void setCategoryName(String category_name){
        this.category_name = category_name;
    }

    public void setCategoryPosition(String category_position){
        this.category_position = category_position;
    }

}
