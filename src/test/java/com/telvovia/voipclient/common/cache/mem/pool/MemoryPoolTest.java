package com.telvovia.voipclient.common.cache.mem.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryPoolTest {

    private static class SizedItem extends MemoryPool.Item {

        SizedItem(Object value) {
            super(value);
        }

        @Override
        protected int estimateSize(Object value) {
            return 10;
        }
    }

    @Test
    public void overTheSizeBudgetAHardValueIsDemotedPastAnOlderSoftOne() throws Exception {
        final MemoryPool pool = new MemoryPool(10, 10);
        pool.put(0, new SizedItem("first"), true);
        // Over the budget: the first value, iterated first and oldest, is demoted.
        pool.put(1, new SizedItem("second"), true);
        // The next put must demote the second value; a put that never returns is the fault.
        final Thread put = new Thread(() -> pool.put(2, new SizedItem("third"), true));
        put.setDaemon(true);
        put.start();
        put.join(10000);
        assertFalse(put.isAlive());

        assertEquals("first", pool.get(0, Long.MAX_VALUE));
        assertEquals("third", pool.get(2, Long.MAX_VALUE));
    }
}
