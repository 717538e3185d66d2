/*
 * Checks which elements the signaling list and map report on their add and remove signals. Each
 * Recorder keeps every dispatched list in order, so one assertion compares the whole history of a
 * signal. A class-level setup gives both collections' static _signalFactory fields one
 * SignalFactory before any test builds a collection.
 */
package com.evlaria.vector.free01.signal.collection;

import static org.junit.Assert.assertEquals;

import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class SignalingCollectionsTest {

    /** Records each dispatch; held by the test because signals keep their handlers weakly. */
    static class Recorder<T> implements Signal.Handler<List<T>> {
        final List<List<T>> dispatched = new ArrayList<List<T>>();

        @Override
        public void onDispatch(List<T> changed) {
            // Stores the dispatched list object as given.
            dispatched.add(changed);
        }
    }

    /** What the application graph's static injection hands both collections. */
    @BeforeClass
    public static void injectStatics() {
        SignalFactory signalFactory = new SignalFactory();
        SignalingArrayList._signalFactory = signalFactory;
        SignalingHashMap._signalFactory = signalFactory;
    }

    @Test
    public void listDispatchesAddedAndRemovedElements() {
        SignalingArrayList<String> list = new SignalingArrayList<String>();
        Recorder<String> added = new Recorder<String>();
        Recorder<String> removed = new Recorder<String>();
        list.getAddSignal().add(added);
        list.getRemoveSignal().add(removed);

        // add and addAll each dispatch once with their new elements. Removing an absent element
        // and clearing an empty list dispatch nothing, so removed records ["b"] and then ["a",
        // "c"].
        list.add("a");
        list.addAll(Arrays.asList("b", "c"));
        list.remove("b");
        list.remove("missing");
        list.clear();
        list.clear();

        assertEquals(Arrays.asList(Arrays.asList("a"), Arrays.asList("b", "c")), added.dispatched);
        assertEquals(Arrays.asList(Arrays.asList("b"), Arrays.asList("a", "c")), removed.dispatched);
    }

    @Test
    public void mapDispatchesPutAndRemovedValues() {
        SignalingHashMap<String, Integer> map = new SignalingHashMap<String, Integer>();
        Recorder<Integer> added = new Recorder<Integer>();
        Recorder<Integer> removed = new Recorder<Integer>();
        map.getAddSignal().add(added);
        map.getRemoveSignal().add(removed);

        map.put("a", 1);
        // Replacing key "a" reports the new value 2 as added but does not report the old 1 as
        // removed. remove("a") then reports 2, and removeAll reports only the 3 of "b", skipping
        // "absent".
        map.put("a", 2);
        map.put("b", 3);
        map.remove("a");
        map.remove("absent");
        map.removeAll(Arrays.asList("b", "absent"));

        assertEquals(Arrays.asList(Arrays.asList(1), Arrays.asList(2), Arrays.asList(3)), added.dispatched);
        assertEquals(Arrays.asList(Arrays.asList(2), Arrays.asList(3)), removed.dispatched);
    }
}
