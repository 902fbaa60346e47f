/*
 * Pins down how AndroidCppLoadedInfo queues work. Runnables given before loading wait and run in
 * order on the first load call, and a second call runs nothing again. Runnables given after
 * loading run at once. Reset clears both the loaded flag and the queue, so a later load runs
 * nothing that was queued before it.
 */
package com.brivario.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AndroidCppLoadedInfoTest {
    private final List<String> ran = new ArrayList<>();

    @Test
    public void queuedRunnablesRunOnceInOrderWhenLoadedAndResetDropsThem() {
        AndroidCppLoadedInfo.reset();
        AndroidCppLoadedInfo.runWhenCppLoaded(() -> ran.add("first"));
        AndroidCppLoadedInfo.runWhenCppLoaded(() -> ran.add("second"));
        assertEquals(List.of(), ran);

        AndroidCppLoadedInfo.nativeCallSetIsCppLoaded();
        AndroidCppLoadedInfo.nativeCallSetIsCppLoaded();
        assertEquals(List.of("first", "second"), ran);
        AndroidCppLoadedInfo.runWhenCppLoaded(() -> ran.add("later"));
        assertEquals(List.of("first", "second", "later"), ran);

        AndroidCppLoadedInfo.reset();
        AndroidCppLoadedInfo.runWhenCppLoaded(() -> ran.add("dropped"));
        AndroidCppLoadedInfo.reset();
        AndroidCppLoadedInfo.nativeCallSetIsCppLoaded();
        assertEquals(List.of("first", "second", "later"), ran);
    }
}
