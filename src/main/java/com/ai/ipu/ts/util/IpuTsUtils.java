/*
 * Converts comma-separated text rows into what an IoTDB tablet write needs: per-row timestamps,
 * typed value lists, measurement names and optional type, encoding and compressor lists, all
 * returned in one map keyed by TsConstant names. The string overload of transToTabletParams splits
 * its comma lists into enums and hands off to the list overload. That overload walks each row,
 * picks or makes its timestamp, and converts every other field through one of the transStrToObject
 * overloads. No state is kept between calls.
 */
package com.ai.ipu.ts.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.iotdb.tsfile.file.metadata.enums.CompressionType;
import org.apache.iotdb.tsfile.file.metadata.enums.TSDataType;
import org.apache.iotdb.tsfile.file.metadata.enums.TSEncoding;
import org.jsoup.helper.StringUtil;

public class IpuTsUtils {

    /**
     * 字符串转各种类型的数据
     *
     * @param objectType 类型
     */
    public static Object transStrToObject(String str, String objectType) {

        Object result = null;

        // Type names match case-insensitively, and a null or unmatched name falls through to
        // returning the string unchanged; numeric branches throw NumberFormatException on
        // malformed text.
        if (TsConstant.DataType.BOOLEAN.equalsIgnoreCase(objectType)) {
            result = Boolean.valueOf(str);
        } else if (TsConstant.DataType.INT32.equalsIgnoreCase(objectType)) {
            result = Integer.valueOf(str);
        } else if (TsConstant.DataType.INT64.equalsIgnoreCase(objectType)) {
            result = Long.valueOf(str);
        } else if (TsConstant.DataType.FLOAT.equalsIgnoreCase(objectType)) {
            result = Float.valueOf(str);
        } else if (TsConstant.DataType.DOUBLE.equalsIgnoreCase(objectType)) {
            result = Double.valueOf(str);
        } else if (TsConstant.DataType.TIME.equalsIgnoreCase(objectType)) {
            try {
                // A fresh formatter is built on each call, and a ParseException is rethrown as
                // IllegalArgumentException.
                result = new SimpleDateFormat(TsConstant.DATE_FORMAT).parse(str);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        } else {
            result = str;
        }

        return result;
    }

    public static Object transStrToObject(String str, TSDataType objectType) {

        Object result = null;

        // Unlike the string-keyed overload there is no time branch, so TEXT, any other enum value
        // or null all return the string as is.
        if (TSDataType.BOOLEAN.equals(objectType)) {
            result = Boolean.valueOf(str);
        } else if (TSDataType.INT32.equals(objectType)) {
            result = Integer.valueOf(str);
        } else if (TSDataType.INT64.equals(objectType)) {
            result = Long.valueOf(str);
        } else if (TSDataType.FLOAT.equals(objectType)) {
            result = Float.valueOf(str);
        } else if (TSDataType.DOUBLE.equals(objectType)) {
            result = Double.valueOf(str);
        } else {
            result = str;
        }

        return result;
    }

    public static Map<String, Object> transToTabletParams(String timeseries, String types, String encodings, String compressors, String[] values, String defaultType) {
        List<TSDataType> typeList = null;
        List<TSEncoding> encodingList = null;
        List<CompressionType> compressorList = null;
        // timeseries is split directly, so it must not be null, while blank types, encodings or
        // compressors leave their list null.
        List<String> timeserieList = Arrays.asList(timeseries.split(","));

        if (!StringUtil.isBlank(types)) {
            List<String> strTypes = Arrays.asList(types.split(","));
            typeList = new ArrayList<>();
            for (int idx = 0; idx < strTypes.size(); idx++) {
                // Skipping the time pseudo-type keeps typeList aligned with value columns only,
                // e.g. "time,int32,double" yields [INT32, DOUBLE].
                if(strTypes.get(idx).equalsIgnoreCase(TsConstant.DataType.TIME)) {
                    continue;
                }
                // valueOf throws IllegalArgumentException for a name that is not an enum constant
                // after upper-casing.
                typeList.add(TSDataType.valueOf(strTypes.get(idx).toUpperCase()));
            }
        }

        if (!StringUtil.isBlank(encodings)) {
            List<String> strEncodings = Arrays.asList(encodings.split(","));
            encodingList = new ArrayList<>();
            for (int idx = 0; idx < strEncodings.size(); idx++) {
                encodingList.add(TSEncoding.valueOf(strEncodings.get(idx).toUpperCase()));
            }
        }

        if (!StringUtil.isBlank(compressors)) {
            List<String> strCompressors = Arrays.asList(compressors.split(","));
            compressorList = new ArrayList<>();
            for (int idx = 0; idx < strCompressors.size(); idx++) {
                compressorList.add(CompressionType.valueOf(strCompressors.get(idx).toUpperCase()));
            }
        }
        return transToTabletParams(timeserieList, typeList, encodingList, compressorList, values, defaultType);
    }

    /**
     * 将逗号分隔的多行数据转为Tablet写入所需的参数
     *
     * @param timeserieList 时间序列名，可含名为TsConstant.TIME的时间列；不含时，每行最后一个值作为时间
     */
    public static Map<String, Object> transToTabletParams(List<String> timeserieList, List<TSDataType> typeList, List<TSEncoding> encodingList, List<CompressionType> compressorList, String[] values, String defaultType) {

        boolean containsTime = false;
        // Stays 0 when there is no time column; the last branch below reassigns it per row.
        int idxTime = 0;

        if (timeserieList.contains(TsConstant.TIME)) {
            idxTime = timeserieList.indexOf(TsConstant.TIME);
            containsTime = true;
        }

        List<Long> times = new ArrayList<>();
        List<List<Object>> valueses = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {

            String[] params = values[i].split(",");
            //检查params中是否含有时间
            if (containsTime && timeserieList.size() != params.length) {
                times.add(new Date().getTime());
                params = ArrayUtils.insert(idxTime, params, "");    //行中无时间时补空位，其后的值按列对齐
            } else if (containsTime) {
                // A value containing a colon is parsed with TsConstant.DATE_FORMAT; otherwise it
                // is read as a raw long timestamp.
                if (params[idxTime].contains(":")) {
                    times.add(((Date) transStrToObject(params[idxTime], TsConstant.DataType.TIME)).getTime());
                } else {
                    times.add(Long.valueOf(params[idxTime]));
                }
            } else if (!containsTime && timeserieList.size() != params.length - 1) {
                times.add(new Date().getTime());
            } else {
                // Points at the trailing time field, which the value loop never reaches because it
                // stops at the column count.
                idxTime = params.length - 1;
                if (params[idxTime].contains(":")) {
                    times.add(((Date) transStrToObject(params[idxTime], TsConstant.DataType.TIME)).getTime());
                } else {
                    times.add(Long.valueOf(params[idxTime]));
                }
            }

            List<Object> value = new ArrayList<>();
            // j walks row fields by column while k walks typeList, which has no time entry, so k
            // trails j by one once the time column is passed.
            for (int j = 0, k = 0; j < timeserieList.size(); j++) {
                if (containsTime && j == idxTime) {
                    continue;
                }
                if (typeList != null) {
                    value.add(transStrToObject(params[j], typeList.get(k++)));
                } else {
                    value.add(transStrToObject(params[j], defaultType));
                }
            }
            valueses.add(value);
        }

        // VALUE and TIME lists share row order, so index i in each describes the same input row.
        Map<String, Object> params = new HashMap<>();
        params.put(TsConstant.VALUE, valueses);
        params.put(TsConstant.TIME, times);
        List<String> measurements = null;

        if (containsTime) {
            measurements = new ArrayList<String>();
            for (int i = 0; i < timeserieList.size(); i++) {
                if (TsConstant.TIME.equalsIgnoreCase(timeserieList.get(i))) {
                    continue;
                }
                measurements.add(timeserieList.get(i));
            }
        } else {
            measurements = new ArrayList<String>(timeserieList);
        }
        params.put(TsConstant.MEASUREMENT_ID, measurements);

        // Each optional list is stored only when its length equals the measurement count, so a
        // mismatched list leaves its key out of the map rather than failing. Encodings and
        // compressors are not filtered for the time column, so they must be given per measurement.
        if (typeList != null && typeList.size() == measurements.size()) {
            params.put(TsConstant.TYPE, typeList);
        }

        if (encodingList != null && encodingList.size() == measurements.size()) {
            params.put(TsConstant.ENCODING, encodingList);
        }

        if (compressorList != null && compressorList.size() == measurements.size()) {
            params.put(TsConstant.COMPRESSOR, compressorList);
        }

        return params;
    }

}
