/*
 * Checks how IpuTsUtils turns comma-separated names, types, encodings and rows into the tablet
 * parameter map, and how single strings become typed values.
 */
package com.ai.ipu.ts.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Map;

import org.apache.iotdb.tsfile.file.metadata.enums.TSDataType;
import org.apache.iotdb.tsfile.file.metadata.enums.TSEncoding;
import org.junit.Test;

public class IpuTsUtilsTest {

    @Test
    public void rowsWithATimeColumn() throws Exception {
        // time is taken out of the names, types and row values, and its column goes to the TIME
        // list. GORILLA,RLE pairs only with the remaining s1 and s2. The Date column accepts
        // either milliseconds (100) or text in DATE_FORMAT.
        Map<String, Object> params = IpuTsUtils.transToTabletParams("s1,time,s2", "DOUBLE,Date,BOOLEAN", "GORILLA,RLE", null,
                new String[]{"1.5,100,true", "2.5,1970-01-01 00:00:00,false"}, null);
        assertEquals(Arrays.asList("s1", "s2"), params.get(TsConstant.MEASUREMENT_ID));
        assertEquals(Arrays.asList(TSDataType.DOUBLE, TSDataType.BOOLEAN), params.get(TsConstant.TYPE));
        assertEquals(Arrays.asList(TSEncoding.GORILLA, TSEncoding.RLE), params.get(TsConstant.ENCODING));
        assertEquals(Arrays.asList(Arrays.asList(1.5, true), Arrays.asList(2.5, false)), params.get(TsConstant.VALUE));
        assertEquals(Arrays.asList(100L, new SimpleDateFormat(TsConstant.DATE_FORMAT).parse("1970-01-01 00:00:00").getTime()),
                params.get(TsConstant.TIME));
        // No compressor was given, so the map has no COMPRESSOR key.
        assertFalse(params.containsKey(TsConstant.COMPRESSOR));
        // A row one value short of the names is read as having no time column, so 1.5 and true go
        // to s1 and s2.
        Map<String, Object> noTime = IpuTsUtils.transToTabletParams("s1,time,s2", "DOUBLE,Date,BOOLEAN", null, null,
                new String[]{"1.5,true"}, null);
        assertEquals(Arrays.asList(Arrays.asList(1.5, true)), noTime.get(TsConstant.VALUE));
        // Text in the time column that fits neither milliseconds nor the date format throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> IpuTsUtils.transToTabletParams("s1,time,s2", "DOUBLE,Date,BOOLEAN",
                null, null, new String[]{"1.5,01-02 03:04,true"}, null));
    }

    @Test
    public void rowsWithTheTimeLast() {
        // With no time among the names and no types given, the one type passed converts every
        // value, and the extra last value of the row becomes the time: "3,4,200" gives the ints 3
        // and 4 and the time 200.
        Map<String, Object> params = IpuTsUtils.transToTabletParams("s1,s2", null, null, null,
                new String[]{"3,4,200"}, TsConstant.DataType.INT32);
        assertEquals(Arrays.asList(Arrays.asList(3, 4)), params.get(TsConstant.VALUE));
        assertEquals(Arrays.asList(200L), params.get(TsConstant.TIME));
        // When only the shared type is passed, the map has no TYPE key.
        assertFalse(params.containsKey(TsConstant.TYPE));
    }

    @Test
    public void stringsToObjects() {
        // Each DataType constant picks a Java type, so INT64 gives a Long and FLOAT a Float.
        // Lowercase "boolean" also works, and a TSDataType is accepted as well as the constants.
        assertEquals(7L, IpuTsUtils.transStrToObject("7", TsConstant.DataType.INT64));
        assertEquals(1.5f, IpuTsUtils.transStrToObject("1.5", TsConstant.DataType.FLOAT));
        assertEquals(true, IpuTsUtils.transStrToObject("true", "boolean"));
        assertEquals("x", IpuTsUtils.transStrToObject("x", TsConstant.DataType.TEXT));
        // TIME parses DATE_FORMAT text into a value that formats back to the same string.
        Object date = IpuTsUtils.transStrToObject("2024-01-02 03:04:05", TsConstant.DataType.TIME);
        assertEquals("2024-01-02 03:04:05", new SimpleDateFormat(TsConstant.DATE_FORMAT).format(date));
        assertEquals(2.5, IpuTsUtils.transStrToObject("2.5", TSDataType.DOUBLE));
    }
}
