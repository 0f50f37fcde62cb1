/*
 * Checks PlayerStack's suspend and resume order with plain JVM stubs, without an Android runtime.
 * Each stub Suspendable logs its calls into events, so one assertion covers the whole sequence.
 */
package com.obmeria.playerlibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PlayerStackTest {

    private final List<String> events = new ArrayList<>();

    /**
     * Returns a stub that logs "suspend id" or "resume id" and reports id as its video id.
     */
    private PlayerStack.Suspendable player(final String id) {
        return new PlayerStack.Suspendable() {
            @Override
            public void suspend() {
                events.add("suspend " + id);
            }

            @Override
            public void resume() {
                events.add("resume " + id);
            }

            @Override
            public String getVideoId() {
                return id;
            }
        };
    }

    @Test
    public void onlyTheTopPlayerPlays() {
        PlayerStack stack = new PlayerStack();
        PlayerStack.Suspendable a = player("a");
        PlayerStack.Suspendable b = player("b");
        PlayerStack.Suspendable c = player("c");
        stack.push(a);
        stack.push(b);
        stack.push(c);
        // Removing a lower player resumes nobody; popping the top resumes the one below.
        stack.pop(b);
        stack.pop(c);
        // Trace: push b suspends a and push c suspends b. pop b is not the top, so nothing is
        // logged. pop c leaves a on top, so a resumes.
        assertEquals("[suspend a, suspend b, resume a]", events.toString());
    }
}
