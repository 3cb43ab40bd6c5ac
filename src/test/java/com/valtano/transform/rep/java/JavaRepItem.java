/*
 * Holds one order line, a name and a quantity, as a bean: the empty constructor lets it be built
 * first and filled through its setters.
 */
package com.valtano.transform.rep.java;

/** A line of a JavaRepOrder. */
public class JavaRepItem
{
    private String name;

    private int qty;

    public JavaRepItem()
    {
    }

    public JavaRepItem(String name, int qty)
    {
        this.name = name;
        this.qty = qty;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getQty()
    {
        return qty;
    }

    public void setQty(int qty)
    {
        this.qty = qty;
    }
}
