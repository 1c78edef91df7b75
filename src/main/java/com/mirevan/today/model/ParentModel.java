package com.mirevan.today.model;

import com.mirevan.lib.expandablerecyclerview.Parent;
import com.mirevan.sqlite.table.Todo;
import com.mirevan.task.TaskItem;

import java.util.ArrayList;

public class ParentModel implements Parent<TaskItem> {

    private Todo todo;

    //for child items
    private ArrayList<TaskItem> listChilds;

    /**
     * Starts true, so a new parent shows its children until setExpand(false) is called.
     */
    private boolean isExpand = true;


    public ParentModel(Todo todo, ArrayList<TaskItem> listChilds){
        this.todo = todo;
        this.listChilds = listChilds;
    }

    @Override
    public ArrayList<TaskItem> getListChild() {
        return listChilds;
    }

    public Todo getTodo() {
        return todo;
    }


    @Override
    public boolean isExpand() {
        return isExpand;
    }

    public void setExpand(boolean expand) {
        isExpand = expand;
    }


    public void setListChilds(ArrayList<TaskItem> listChilds) {
        this.listChilds = listChilds;
    }

    public void setTodo(Todo todo) {
        this.todo = todo;
    }
}
