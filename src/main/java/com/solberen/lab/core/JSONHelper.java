package com.solberen.lab.core;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Maps the public fields of a plain object to a JSON object and back.
 */
public class JSONHelper {

    public static String toJSON(Object obj) {
        JSONObject json = new JSONObject();
        // getFields lists public fields only, inherited ones included, in no fixed order.
        for (Field f : obj.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers()))
                continue;
            try {
                // Public fields of a package-private class (KPayTransaction) need this to be read.
                f.setAccessible(true);
                // wrap turns null into JSONObject.NULL, so a null field appears as null instead of
                // being dropped.
                json.put(f.getName(), JSONObject.wrap(f.get(obj)));
            } catch (Exception e) {
                // A field that cannot be read is left out; the others are still written.
                e.printStackTrace();
            }
        }
        return json.toString();
    }

    /**
     * Fields missing from the JSON keep their defaults; a value of the wrong type throws.
     */
    public static <T> T parseObject(String json, Class<T> cls) throws JSONException {
        JSONObject obj = new JSONObject(json);
        T result;
        try {
            // Needs an accessible no-argument constructor; any failure to create the object
            // becomes a JSONException.
            result = cls.newInstance();
        } catch (Exception e) {
            throw new JSONException("cannot create " + cls.getName());
        }
        for (Field f : cls.getFields()) {
            String name = f.getName();
            if (Modifier.isStatic(f.getModifiers()) || !obj.has(name))
                continue;
            Class<?> type = f.getType();
            try {
                // Only these primitive types and String are set; fields of any other type keep
                // their defaults. A float takes the double narrowed.
                if (type == int.class) f.setInt(result, obj.getInt(name));
                else if (type == long.class) f.setLong(result, obj.getLong(name));
                else if (type == float.class) f.setFloat(result, (float) obj.getDouble(name));
                else if (type == double.class) f.setDouble(result, obj.getDouble(name));
                else if (type == boolean.class) f.setBoolean(result, obj.getBoolean(name));
                else if (type == String.class) f.set(result, obj.isNull(name) ? null : obj.getString(name));
            } catch (IllegalAccessException e) {
                throw new JSONException(name + ": " + e.getMessage());
            }
        }
        return result;
    }
}
