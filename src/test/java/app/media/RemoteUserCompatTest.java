/*
 * Checks RemoteUserCompat equality: package name and uid must match, while a pid of -1 on one side
 * matches any pid.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteUserCompatTest {

    @Test
    public void pidCountsOnlyWhenBothSidesKnowIt() {
        RemoteUserCompat known = new RemoteUserCompat("com.example.player", 4321, 10077);
        RemoteUserCompat unknownPid = new RemoteUserCompat("com.example.player", -1, 10077);

        // 4321 against -1 is equal, but 4321 against 4322 is not.
        assertEquals(known, unknownPid);
        // The hash code cannot depend on the pid, because these equal objects hold different pids.
        assertEquals(known.hashCode(), unknownPid.hashCode());
        assertNotEquals(known, new RemoteUserCompat("com.example.player", 4322, 10077));
        assertNotEquals(known, new RemoteUserCompat("com.example.player", 4321, 10078));
        assertNotEquals(unknownPid, new RemoteUserCompat("com.example.other", -1, 10077));
    }
}
