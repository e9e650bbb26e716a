/*
 * Tests that a package monitor passes each package broadcast once to each distinct registered
 * listener, through a recording callback. The recorder appends "event package name" strings to a
 * shared list. send broadcasts an intent for com.example.app and runs the main looper, so delivery
 * finishes before any assertion. takeHeard hands back what was recorded and empties the list, so
 * each step checks only its own events. The single test registers one target twice, then steps
 * through install, update, change, removal and unregistration.
 */
package app.briberia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.listeners.Listeners.Listener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageMonitorTest {

    /**
     * A listener that carries only a name, so each recorded line shows which registered listener
     * was told.
     */
    static class Target implements Listener {
        final String name;

        Target(String name) {
            this.name = name;
        }
    }

    /**
     * Filled by the recorder and emptied by takeHeard; arrival order is never asserted.
     */
    final List<String> heard = new ArrayList<>();

    final PackageListener recorder = new PackageListener() {
        @Override
        public void onPackageAdded(String pkg, Listener listener) {
            // The cast only works for Target instances, so the monitor must pass back the listener
            // object that was registered.
            heard.add("added " + pkg + " " + ((Target) listener).name);
        }

        @Override
        public void onPackageRemoved(String pkg, Listener listener) {
            heard.add("removed " + pkg + " " + ((Target) listener).name);
        }

        @Override
        public void onPackageChanged(String pkg, Listener listener) {
            heard.add("changed " + pkg + " " + ((Target) listener).name);
        }

        @Override
        public void onPackageReplaced(String pkg, Listener listener) {
            heard.add("replaced " + pkg + " " + ((Target) listener).name);
        }
    };

    /**
     * The uid and the replacing flag go on every intent. The changed-component list is added only
     * when names are given, so plain add and remove broadcasts carry no such extra.
     */
    static void send(Context context, String action, boolean replacing, String... changed) {
        Intent intent = new Intent(action, Uri.parse("package:com.example.app"));
        intent.putExtra(Intent.EXTRA_UID, 10123);
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);
        if (changed.length > 0) {
            intent.putExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST, changed);
        }
        context.sendBroadcast(intent);
        // Idling the main looper runs the queued broadcast delivery now; without it the receivers
        // could run after the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The copy is sorted so the order listeners are called in does not matter, and clearing makes
     * the next check start empty.
     */
    List<String> takeHeard() {
        List<String> sorted = new ArrayList<>(heard);
        Collections.sort(sorted);
        heard.clear();
        return sorted;
    }

    @Test
    public void eachTargetHearsEachPackageEventOnceAndUpdatesOnlyAsReplaced() {
        Context context = RuntimeEnvironment.getApplication();
        PackageMonitor monitor = new PackageMonitor(recorder);
        Target first = new Target("A");
        monitor.register(context, first);
        monitor.register(context, new Target("B"));
        // The second registration of first must not cause a second delivery, since every expected
        // list holds a single "A" line.
        monitor.register(context, first);

        send(context, Intent.ACTION_PACKAGE_ADDED, false);
        assertEquals(Arrays.asList("added com.example.app A", "added com.example.app B"), takeHeard());

        // An update: removed and added with the replacing flag, then replaced
        send(context, Intent.ACTION_PACKAGE_REMOVED, true);
        // Neither the removal nor the addition flagged as replacing may be reported: the expected
        // list after this holds only the replaced lines.
        send(context, Intent.ACTION_PACKAGE_ADDED, true);
        send(context, Intent.ACTION_PACKAGE_REPLACED, true);
        assertEquals(Arrays.asList("replaced com.example.app A", "replaced com.example.app B"), takeHeard());

        // One component changed: not reported; the whole package changed: reported
        send(context, Intent.ACTION_PACKAGE_CHANGED, false, "com.example.app.MainActivity");
        // A changed list naming only a component yields nothing; a list naming the package itself
        // yields one change per target.
        send(context, Intent.ACTION_PACKAGE_CHANGED, false, "com.example.app");
        assertEquals(Arrays.asList("changed com.example.app A", "changed com.example.app B"), takeHeard());

        send(context, Intent.ACTION_PACKAGE_REMOVED, false);
        assertEquals(Arrays.asList("removed com.example.app A", "removed com.example.app B"), takeHeard());

        // After unregistering, an add broadcast must reach no listener, so the list stays empty.
        monitor.unregister(context);
        send(context, Intent.ACTION_PACKAGE_ADDED, false);
        assertEquals(Collections.emptyList(), takeHeard());
    }
}
