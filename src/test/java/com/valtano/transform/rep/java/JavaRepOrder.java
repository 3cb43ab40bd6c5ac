package com.valtano.transform.rep.java;

import java.util.List;

/** A bean read and written by the maps of JavaRepTest. */
public class JavaRepOrder
{
    private String id;

    private List<JavaRepItem> items;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public List<JavaRepItem> getItems()
    {
        return items;
    }

    public void setItems(List<JavaRepItem> items)
    {
        this.items = items;
    }
}
