package cn.galvilio.icdevicemanager.model.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

public class ICSkipDataTest {

    // A rope worker hands on a copy of its session, then goes on adding intervals to its own list
    // and filling in the current one: the copy already handed on must not change.
    @Test
    public void cloneKeepsItsIntervalsWhenTheSessionGoesOn() {
        ICSkipData session = new ICSkipData();
        session.interrupts = new ArrayList<>();
        ICSkipInterruptData first = new ICSkipInterruptData();
        first.time = 60;
        session.interrupts.add(first);

        // The clone must copy the list and each interval in it. Otherwise the second interval or
        // the rest_time of 30 would show through in handedOn.
        ICSkipData handedOn = session.clone();
        first.rest_time = 30;
        session.interrupts.add(new ICSkipInterruptData());

        assertEquals(1, handedOn.interrupts.size());
        assertEquals(60, handedOn.interrupts.get(0).time);
        assertEquals(0, handedOn.interrupts.get(0).rest_time);
    }
}
