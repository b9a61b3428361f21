package com.solberen.lab.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Captures System.out during each test: the Unity stand-in prints what it is sent, other stand-ins print their calls. */
public class Printed extends ExternalResource {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Override
    protected void before() {
        stdout = System.out;
        // Autoflush, so each println lands in the buffer straight away.
        System.setOut(new PrintStream(out, true));
    }

    @Override
    protected void after() {
        System.setOut(stdout);
        // The captured output is replayed to the real stdout, so it still shows in the test log.
        stdout.print(out);
    }

    /** Idles the main looper, then returns what was printed since the last call. */
    public String get() {
        // Work posted to the main looper prints only when it runs, so idling comes before the
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return take();
    }

    /** What was printed since the last call, without idling the main looper; echoed to stdout. */
    public String take() {
        String s;
        // Holding the stream's own lock makes read-and-reset one step, so a print from another
        // thread between them is not lost.
        synchronized (out) {
            s = out.toString();
            out.reset();
        }
        stdout.print(s);
        return s;
    }
}
