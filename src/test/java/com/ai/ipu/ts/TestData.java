/*
 * Builds the map parameters the ITs methods take and checks refusals by message, so the tests of
 * both implementations share the same input shapes and error checks.
 */
package com.ai.ipu.ts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ai.ipu.basic.util.IpuException;

import java.util.HashMap;
import java.util.Map;

/** Parameters in the shapes the ITs methods take, shared by the tests of both implementations. */
public class TestData {

    /**
     * Works like Runnable but may throw checked exceptions, so a lambda can wrap an ITs call that
     * declares Exception.
     */
    public interface Call {
        void run() throws Exception;
    }

    /**
     * One row for insertRecord: the time key holds the timestamp, and s1 and s2 hold a double and
     * a long measurement.
     */
    public static Map<String, Object> point(long time, double s1, long s2) {
        Map<String, Object> point = new HashMap<>();
        point.put("time", time);
        point.put("s1", s1);
        point.put("s2", s2);
        return point;
    }

    /**
     * Each argument may be a flat list for one device or a list of lists with one entry per
     * device, as the callers pass them.
     */
    public static Map<String, Object> records(Object measurements, Object types, Object values) {
        Map<String, Object> param = new HashMap<>();
        param.put("measurementId", measurements);
        param.put("type", types);
        param.put("value", values);
        return param;
    }

    /**
     * Passes only when the call throws IpuException with exactly the expected message; a call that
     * returns fails the test, and any other exception goes up to the caller.
     */
    public static void assertRefused(String expected, Call call) throws Exception {
        try {
            call.run();
            fail("expected: " + expected);
        } catch (IpuException e) {
            assertEquals(expected, e.getMessage());
        }
    }
}
