/*
 * Loading the class builds a WeakHashMap-backed set and keeps no reference to it.
 */
package app.tasks;

import java.util.Collections;
import java.util.WeakHashMap;

public abstract class WeakSets {
    static {
        Collections.newSetFromMap(new WeakHashMap<>());
    }
}
