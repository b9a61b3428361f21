/*
 * Wraps an argument array for a message and converts entries on demand through their toString
 * text. Values are read either by index or in order through a cursor that resetOffset rewinds.
 */
package com.solberen.lab.core;

public class KMessageParams
{
    protected Object[] list;
    protected int length;
    /**
     * Next index for the no-argument getters; each of them advances it by one.
     */
    protected int curIndex;

    static KMessageParams Init(Object... obj)
    {
        return new KMessageParams(obj);
    }
    public KMessageParams(Object[] obj)
    {
        this.list = obj;
        this.length = obj != null ? obj.length : 0;
        this.curIndex = 0;
    }
    public int getCount() {
        return this.list == null ? 0 : this.list.length;
    }

    public void resetOffset() {
        this.curIndex = 0;
    }

    public Object getObject(int i) {
        return this.list[i];
    }

    /**
     * Parses the toString text, so the entry may be a String or a boxed number; a missing or null
     * entry gives a null string, which parsing rejects with an exception.
     */
    public int getInt(int i) {
        return Integer.parseInt(this.getString(i));
    }
    public long getLong(int i)
    {
        return Long.parseLong(this.getString(i));
    }
    public float getFloat(int i)
    {
        return Float.parseFloat(this.getString(i));
    }
    public double getDouble(int i)
    {
        return Double.parseDouble(this.getString(i));
    }
    /**
     * An index past the end returns null instead of throwing.
     */
    public String getString(int i) {
        if (i >= this.list.length)
            return null;
        Object obj = this.list[i];
        return obj != null ? obj.toString() : null;
    }
    /**
     * Case-insensitive: "TRUE" or Boolean.TRUE give true; null, missing entries and any other text
     * give false.
     */
    public boolean getBoolean(int i)
    {
        String value = this.getString(i);
        if (value == null) return false;
        return value.toLowerCase().equals("true");
    }

    /**
     * Reads at the cursor and moves on, e.g. getString() then getInt() read indexes 0 and 1.
     */
    public int getInt() {
        return this.getInt(this.curIndex++);
    }
    public long getLong() {
        return this.getLong(this.curIndex++);
    }
    public float getFloat() {
        return this.getFloat(this.curIndex++);
    }
    public double getDouble() {
        return this.getDouble(this.curIndex++);
    }
    public String getString() {
        return this.getString(this.curIndex++);
    }
    public boolean getBoolean() {
        return this.getBoolean(this.curIndex++);
    }

}
