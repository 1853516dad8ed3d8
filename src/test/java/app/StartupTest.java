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

import d0.a_2;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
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
            if (failures++ == 0) throw new IllegalStateException("not yet");
            return "done";
        }
        public List<Class<? extends Initializer<?>>> dependencies() { return Collections.emptyList(); }
    }

    private a_2 startup;

    @Before
    public void setUp() {
        created.clear();
        failures = 0;
        startup = new a_2(RuntimeEnvironment.getApplication());
    }

    private static Bundle metadata(String... classNames) {
        Bundle bundle = new Bundle();
        for (String name : classNames) bundle.putString(name, "androidx.startup");
        return bundle;
    }

    @Test
    public void initializersRunOnceDependenciesFirstAndAreCached() {
        Bundle bundle = metadata(Top.class.getName(), String.class.getName());
        bundle.putString(Base.class.getName(), "something else");
        startup.a(bundle);
        startup.a(bundle);
        assertEquals(List.of("Base", "Top"), created);
        assertEquals("top", startup.a.get(Top.class));
        assertEquals("base", startup.a.get(Base.class));
        assertEquals(1, startup.b.size());
        assertSame(a_2.c(RuntimeEnvironment.getApplication()), a_2.c(null));
    }

    @Test
    public void cycleMissingClassAndFailureSurfaceAsStartupException() {
        try {
            startup.a(metadata(CycleA.class.getName()));
            fail();
        } catch (StartupException e) {
            Throwable cause = e;
            while (cause.getCause() != null) cause = cause.getCause();
            assertTrue(cause.getMessage().endsWith("Cycle detected."));
        }
        try {
            startup.a(metadata("app.NoSuchInitializer"));
            fail();
        } catch (StartupException e) {
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
        startup = new a_2(RuntimeEnvironment.getApplication());
        try {
            startup.a(metadata(FailsOnce.class.getName()));
            fail();
        } catch (StartupException e) {
            assertEquals("not yet", e.getCause().getMessage());
        }
        startup.a(metadata(FailsOnce.class.getName()));
        assertEquals("done", startup.a.get(FailsOnce.class));
    }
}
