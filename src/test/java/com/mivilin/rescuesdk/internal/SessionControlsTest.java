/*
 * Tests three session controls independently. FlashControllerImpl is given a bus and a torch whose
 * first switch-on throws, and torch calls, listener calls and event names all go into one log so
 * their order can be checked. FreezeVisitor routes freeze and unfreeze payloads to a
 * FreezeControl. ByteCounterGroup sums its child counters, including one that has been closed.
 */
package com.mivilin.rescuesdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import rescueProtocol.FreezeVideoStream;
import rescueProtocol.Message;
import rescueProtocol.Payload;
import rescueProtocol.UnfreezeVideoStream;

/** Flash, freeze and traffic controls of a session. */
public class SessionControlsTest {

    /**
     * One ordered log shared by the torch, the listener and the bus subscriber within a test.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void flashSwitchesOncePerChangeAndRetriesAfterAFailedCall() {
        EventDispatcher bus = new EventDispatcher();
        bus.add(new Object() {
            @Subscribe
            public void onEvent(Object event) {
                calls.add(event.getClass().getSimpleName());
            }
        });
        // A one-shot flag: the first call to the overridden iu clears it and throws, and every
        // later call logs instead.
        boolean[] fail = {true};
        FlashControllerImpl flash = new FlashControllerImpl(bus, new org.webrtc_lmi.a() {
            @Override
            public void iu() {
                if (fail[0]) {
                    fail[0] = false;
                    throw new IllegalStateException("torch busy");
                }
                calls.add("torch on");
            }

            @Override
            public void iv() {
                calls.add("torch off");
            }
        });
        flash.setListener(new FlashListener() {
            public void onFlashOn() {
                calls.add("listener on");
            }

            public void onFlashOff() {
                calls.add("listener off");
            }
        });

        // The torch failure propagates out of flashOn; isFlashOn staying false shows the state was
        // not changed, so a later flashOn can try again.
        try {
            flash.flashOn();
        } catch (IllegalStateException expected) {
        }
        assertFalse(flash.isFlashOn());
        // flashOff while the flash is off must do nothing; no "torch off" precedes the first
        // "torch on" in the expected log.
        flash.flashOff();
        flash.flashOn();
        // A repeated flashOn is a no-op: the log holds only one "torch on" with its listener call
        // and event.
        flash.flashOn();
        assertTrue(flash.isFlashOn());
        flash.flashOff();
        flash.flashOff();

        // For each real change the order is torch call, then listener, then bus event.
        assertEquals(Arrays.asList("torch on", "listener on", "FlashlightTurnedOnEvent",
                "torch off", "listener off", "FlashlightTurnedOffEvent"), calls);
    }

    @Test
    public void freezeVisitorFreezesAndUnfreezesTheStream() {
        Payload.Visitor visitor = new FreezeVisitor.FreezeVisitorFactory(new FreezeControl() {
            public void freeze() {
                calls.add("freeze");
            }

            public void unfreeze() {
                calls.add("unfreeze");
            }
        }).create(new Message());
        visitor.visitFreezeVideoStream(new FreezeVideoStream());
        visitor.visitUnfreezeVideoStream(new UnfreezeVideoStream());
        assertEquals(Arrays.asList("freeze", "unfreeze"), calls);
    }

    @Test
    public void trafficSumsKeepClosedCountersOnce() {
        Counter first = new Counter(100, 10);
        Counter second = new Counter(500, 50);
        ByteCounterGroup group = new ByteCounterGroup();
        group.addChild(first);
        group.addChild(second);
        // Sums: 100 + 500 = 600 in and 10 + 50 = 60 out, encoded as "TRAFFIC:600:60\n".
        assertEquals("TRAFFIC:600:60\n", new TrafficMessage(group.getByteCount()).encode());

        second.in = 700;
        // The second counter ends at 700 in and is then closed; its final count must still be
        // included in the sum.
        second.closed = true;
        first.in = 200;
        // Now 200 + 700 = 900 in while out stays 10 + 50 = 60.
        assertEquals(new TrafficStats(900, 60), group.getByteCount());
        first.out = 20;
        // With first.out at 20, out becomes 20 + 50 = 70; messages built from equal stats must
        // compare equal.
        assertEquals(new TrafficMessage(new TrafficStats(900, 70)), new TrafficMessage(group.getByteCount()));
    }

    /**
     * Mutable so the test can change counts between reads; getByteCount returns new stats from the
     * current fields on each call.
     */
    static class Counter implements ByteCounter {
        long in;
        long out;
        boolean closed;

        Counter(long in, long out) {
            this.in = in;
            this.out = out;
        }

        public boolean isClosed() {
            return closed;
        }

        public TrafficStats getByteCount() {
            return new TrafficStats(in, out);
        }
    }
}
