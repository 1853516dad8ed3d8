/*
 * Drives AppInitializer with metadata bundles in which each initializer class name is a key. The
 * static fields created and failures are shared with the initializer classes, so setUp resets them
 * and builds a new AppInitializer before each test. The tests check dependency order, a single run
 * per class, caching in initialized, and how cycles, missing classes and failing create calls
 * surface as StartupException.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.startup.AppInitializer;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Static because the initializers are created by class, with no reference back to the test
     * instance.
     */
    static final List<String> created = new ArrayList<>();
    static int failures;

    public static class Base implements Initializer<String> {
        public String create(Context context) { created.add("Base"); return "base"; }
        public List<Class<? extends Initializer<?>>> dependencies() { return Collections.emptyList(); }
    }

    public static class Top implements Initializer<String> {
        public String create(Context context) { created.add("Top"); return "top"; }
        public List<Class<? extends Initializer<?>>> dependencies() { return List.of(Base.class); }
    }

    public static class CycleA implements Initializer<String> {
        public String create(Context context) { return "a"; }
        public List<Class<? extends Initializer<?>>> dependencies() { return List.of(CycleB.class); }
    }

    public static class CycleB implements Initializer<String> {
        public String create(Context context) { return "b"; }
        public List<Class<? extends Initializer<?>>> dependencies() { return List.of(CycleA.class); }
    }

    public static class FailsOnce implements Initializer<String> {
        public String create(Context context) {
            // Post-increment: the first call sees 0 and throws, and every later call returns
            // "done".
            if (failures++ == 0) throw new IllegalStateException("not yet");
            return "done";
        }
        public List<Class<? extends Initializer<?>>> dependencies() { return Collections.emptyList(); }
    }

    private AppInitializer startup;

    @Before
    public void setUp() {
        created.clear();
        failures = 0;
        startup = new AppInitializer(RuntimeEnvironment.getApplication());
    }

    private static Bundle metadata(String... classNames) {
        Bundle bundle = new Bundle();
        // Every name gets the value "androidx.startup", the value the discovery looks for.
        for (String name : classNames) bundle.putString(name, "androidx.startup");
        return bundle;
    }

    @Test
    public void initializersRunOnceDependenciesFirstAndAreCached() {
        // String.class carries the marker value but is not an Initializer, and Base carries a
        // different value. Discovery ends with one entry, Top, while Base still runs as Top's
        // dependency.
        Bundle bundle = metadata(Top.class.getName(), String.class.getName());
        bundle.putString(Base.class.getName(), "something else");
        startup.discoverAndInitialize(bundle);
        // The second call must not run either create again: created holds each name once, Base
        // before Top.
        startup.discoverAndInitialize(bundle);
        assertEquals(List.of("Base", "Top"), created);
        assertEquals("top", startup.initialized.get(Top.class));
        assertEquals("base", startup.initialized.get(Base.class));
        assertEquals(1, startup.discovered.size());
        // getInstance(null) returns the same instance as the call with a context.
        assertSame(AppInitializer.getInstance(RuntimeEnvironment.getApplication()), AppInitializer.getInstance(null));
    }

    @Test
    public void cycleMissingClassAndFailureSurfaceAsStartupException() {
        try {
            startup.discoverAndInitialize(metadata(CycleA.class.getName()));
            fail();
        } catch (StartupException e) {
            Throwable cause = e;
            while (cause.getCause() != null) cause = cause.getCause();
            assertTrue(cause.getMessage().endsWith("Cycle detected."));
        }
        try {
            startup.discoverAndInitialize(metadata("app.NoSuchInitializer"));
            fail();
        } catch (StartupException e) {
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
        // A new initializer, so state left by the failed calls above cannot affect the FailsOnce
        // case.
        startup = new AppInitializer(RuntimeEnvironment.getApplication());
        try {
            startup.discoverAndInitialize(metadata(FailsOnce.class.getName()));
            fail();
        } catch (StartupException e) {
            assertEquals("not yet", e.getCause().getMessage());
        }
        // The failed create was not cached, so the second discovery runs it again and stores
        // "done".
        startup.discoverAndInitialize(metadata(FailsOnce.class.getName()));
        assertEquals("done", startup.initialized.get(FailsOnce.class));
    }
}
