package d0;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

/**
 * One instance per process. Set b collects the discovered classes, and map a caches each class's
 * created result.
 */
public final class a_2 {
    public static final Object               e = new Object();
    /**
     * Volatile so the double-checked read in c never sees a partly built instance.
     */
    public static volatile a_2               d;
    public final           Context           c;
    public final           HashSet           b;
    public final           HashMap           a;

    public a_2(Context context) {
        // Only the application context is kept, so the singleton does not pin a shorter-lived
        // context.
        this.c = context.getApplicationContext();
        this.b = new HashSet();
        this.a = new HashMap();
    }

    // Lazily creates the shared instance with double-checked locking.
    public static a_2 c(Context context) {
        if (d == null) {
            synchronized (e) {
                if (d == null) {
                    // Only the first caller's context is used. Later calls return this instance
                    // and ignore their argument.
                    d = new a_2(context);
                }
            }
        }
        return d;
    }

    // Collects the classes named in the metadata bundle whose value matches the marker string, then initializes each.
    public final void a(Bundle bundle) {
        // A bundle key is taken only when its value equals this string. Keys with other values, or
        // non-string values, are skipped.
        String string = this.c.getString(2131755035);
        if (bundle != null) {
            try {
                HashSet hashSet = new HashSet();
                Iterator<String> it = bundle.keySet().iterator();
                while (it.hasNext()) {
                    String next = it.next();
                    if (string.equals(bundle.getString(next, null))) {
                        Class<?> cls = Class.forName(next);
                        // Named classes that are not initializers are skipped silently. A class that cannot
                        // be loaded aborts the whole call.
                        if (Initializer.class.isAssignableFrom(cls)) {
                            this.b.add(cls);
                        }
                    }
                }
                // b keeps classes from earlier calls, so they are walked again. The cache check in
                // b makes that a lookup.
                Iterator it2 = this.b.iterator();
                while (it2.hasNext()) {
                    b((Class<?>) it2.next(), hashSet);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    // Initializes the class after its dependencies; the set holds the classes currently in progress to detect cycles.
    public final Object b(Class cls, HashSet hashSet) {
        Object create;
        boolean tracing = androidx.tracing.Trace.isEnabled();
        try {
            if (tracing) {
                Trace.beginSection(cls.getSimpleName());
            }
            if (hashSet.contains(cls)) {
                // A cycle at the top level escapes as IllegalStateException. One raised while
                // resolving a dependency is wrapped by the catch below.
                throw new IllegalStateException("Cannot initialize " + cls.getName() + ". Cycle detected.");
            }
            HashMap hashMap = this.a;
            // The cache is checked before marking the class in progress, so a shared dependency is
            // created once and is never reported as a cycle.
            if (hashMap.containsKey(cls)) {
                return hashMap.get(cls);
            }
            hashSet.add(cls);
            try {
                Initializer initializer = (Initializer) cls.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                List dependencies = initializer.dependencies();
                if (!dependencies.isEmpty()) {
                    for (Class dependency : (List<Class>) dependencies) {
                        if (!hashMap.containsKey(dependency)) {
                            b(dependency, hashSet);
                        }
                    }
                }
                create = initializer.create(this.c);
                hashSet.remove(cls);
                // The result is cached only after a successful create, so a class that threw is
                // attempted again on a later call.
                hashMap.put(cls, create);
            } catch (Throwable th) {
                throw new StartupException(th);
            }
            return create;
        } finally {
            Trace.endSection();
        }
    }
}
