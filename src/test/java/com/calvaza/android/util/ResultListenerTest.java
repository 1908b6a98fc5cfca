/*
 * onComplete(int) and onFailed(int) store their code before calling the matching no-argument hook,
 * so getCode inside the hook gives that call's code and afterwards holds the last one.
 */
package com.calvaza.android.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ResultListenerTest {

    @Test
    public void codeIsStoredBeforeCallback() {
        List<String> seen = new ArrayList<>();
        ResultListener listener = new ResultListener() {
            @Override
            public void onComplete() {
                seen.add("complete " + getCode());
            }

            @Override
            public void onFailed() {
                seen.add("failed " + getCode());
            }
        };

        listener.onComplete(7);
        listener.onFailed(-2);
        assertEquals(List.of("complete 7", "failed -2"), seen);
        assertEquals(-2, listener.getCode());
    }
}
