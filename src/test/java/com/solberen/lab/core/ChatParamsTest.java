package com.solberen.lab.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** KMessageParams as the chat codes read them: values boxed by Unity, index and cursor reads. */
public class ChatParamsTest {

    @Test
    public void chatArgumentsReadAsUnityBoxesThem() {
        // Set size (7) reads by index; an Integer, a string and a Boolean read alike.
        KMessageParams size = new KMessageParams(new Object[] {400, "120", Boolean.TRUE});
        assertEquals(400, size.getInt(0));
        assertEquals(120, size.getInt(1));
        assertTrue(size.getBoolean(2));
        // Index reads leave the cursor at the start, then the cursor walks the slots in order.
        assertEquals(400, size.getInt());
        assertEquals("120", size.getString());
        assertTrue(size.getBoolean());

        // Toggle tween (12) and auto toggle (13) take floats.
        KMessageParams tween = new KMessageParams(new Object[] {-348, 0.25f});
        assertEquals(-348, tween.getInt(0));
        // Delta 0: the float must come through exactly.
        assertEquals(0.25f, tween.getFloat(1), 0);
        // getFloat(1) did not move the cursor, so the next cursor read is still slot 0, -348.
        assertEquals(-348f, tween.getFloat(), 0);

        // A flag is true only as "true": open (1) with "1" or "yes" opens without the keyboard.
        assertFalse(new KMessageParams(new Object[] {"1"}).getBoolean());
        assertFalse(new KMessageParams(new Object[] {"yes"}).getBoolean());
        // The no-arg codes (close 2, relayout 1000) carry params with no list.
        assertEquals(0, new KMessageParams(null).getCount());
    }

    @Test(expected = NullPointerException.class)
    public void argumentCodeSentWithoutArgumentsThrows() {
        // A code that reads an argument fails with a NullPointerException when its params carry no
        // list.
        new KMessageParams(null).getBoolean();
    }
}
