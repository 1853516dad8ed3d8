package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import com.selvaren.express.R;

/**
 * One instance per process. Set discovered collects the discovered classes, and map initialized
 * caches each class's created result.
 */
public final class AppInitializer {
    public static final Object               LOCK = new Object();
    /**
     * Volatile so the double-checked read in getInstance never sees a partly built instance.
     */
    public static volatile AppInitializer    instance;
    public final           Context           context;
    public final           HashSet           discovered;
    public final           HashMap           initialized;

    public AppInitializer(Context context) {
        // Only the application context is kept, so the singleton does not pin a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.discovered = new HashSet();
        this.initialized = new HashMap();
    }

    // Lazily creates the shared instance with double-checked locking.
    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    // Only the first caller's context is used. Later calls return this instance
                    // and ignore their argument.
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    // Collects the classes named in the metadata bundle whose value matches the marker string, then initializes each.
    public final void discoverAndInitialize(Bundle bundle) {
        // A bundle key is taken only when its value equals this string. Keys with other values, or
        // non-string values, are skipped.
        String marker = this.context.getString(R.string.androidx_startup);
        if (bundle != null) {
            try {
                HashSet initializing = new HashSet();
                Iterator<String> it = bundle.keySet().iterator();
                while (it.hasNext()) {
                    String next = it.next();
                    if (marker.equals(bundle.getString(next, null))) {
                        Class<?> cls = Class.forName(next);
                        // Named classes that are not initializers are skipped silently. A class that cannot
                        // be loaded aborts the whole call.
                        if (Initializer.class.isAssignableFrom(cls)) {
                            this.discovered.add(cls);
                        }
                    }
                }
                // discovered keeps classes from earlier calls, so they are walked again. The cache
                // check in doInitialize makes that a lookup.
                Iterator it2 = this.discovered.iterator();
                while (it2.hasNext()) {
                    doInitialize((Class<?>) it2.next(), initializing);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    // Initializes the class after its dependencies; the set holds the classes currently in progress to detect cycles.
    public final Object doInitialize(Class cls, HashSet initializing) {
        Object create;
        boolean tracing = androidx.tracing.Trace.isEnabled();
        try {
            if (tracing) {
                Trace.beginSection(cls.getSimpleName());
            }
            if (initializing.contains(cls)) {
                // A cycle at the top level escapes as IllegalStateException. One raised while
                // resolving a dependency is wrapped by the catch below.
                throw new IllegalStateException("Cannot initialize " + cls.getName() + ". Cycle detected.");
            }
            // The cache is checked before marking the class in progress, so a shared dependency is
            // created once and is never reported as a cycle.
            if (this.initialized.containsKey(cls)) {
                return this.initialized.get(cls);
            }
            initializing.add(cls);
            try {
                Initializer initializer = (Initializer) cls.getDeclaredConstructor().newInstance();
                List dependencies = initializer.dependencies();
                if (!dependencies.isEmpty()) {
                    for (Class dependency : (List<Class>) dependencies) {
                        if (!this.initialized.containsKey(dependency)) {
                            doInitialize(dependency, initializing);
                        }
                    }
                }
                create = initializer.create(this.context);
                initializing.remove(cls);
                // The result is cached only after a successful create, so a class that threw is
                // attempted again on a later call.
                this.initialized.put(cls, create);
            } catch (Throwable th) {
                throw new StartupException(th);
            }
            return create;
        } finally {
            Trace.endSection();
        }
    }
}
