/*
 * Holds the string constants shared by the time-series code: map keys, a date pattern, IoTDB
 * statement prefixes, configuration keys with defaults, and data type names. Each is a static
 * compile-time constant, so it is read without an instance, as TsConstant.IoTDBSql.SHOW_DB.
 */
package com.ai.ipu.ts.util;

public class TsConstant {

    /**
     * Keys for a point's timestamp, a query's time range, a series id and the attributes used when
     * creating a series.
     */
    public final static String TIME = "time";

    public final static String START_TIME = "startTime";

    public final static String END_TIME = "endTime";

    public final static String MEASUREMENT_ID = "measurementId";

    public final static String TYPE = "type";

    public final static String ENCODING = "encoding";

    public final static String COMPRESSOR = "compressor";

    public final static String PROPS = "props";

    public final static String VALUE = "value";

    /**
     * A date pattern with a 24-hour clock, second precision and no time zone field.
     */
    public final static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Statement prefixes end in a space, so a path can be appended directly: SHOW_TS plus
     * "root.sg" gives "show timeseries root.sg".
     */
    public class IoTDBSql {

        public final static String SHOW_DB = "show databases ";

        public final static String SHOW_PATH = "show child paths ";

        public final static String SHOW_TS = "show timeseries ";

        public final static String CREATE_DB = "create database ";

        public final static String DELETE_DB = "delete database ";

        public final static String CREATE_TS = "create timeseries ";

        public final static String DROP_TS = "drop timeseries ";

        /**
         * Appended to a path, it forms an IoTDB wildcard over the nodes one level below it.
         */
        public final static String DELETE_TS_SUFFIX = ".*";
    }

    /**
     * Configuration keys, most followed by their defaults, which are kept as strings and must be
     * parsed by whoever reads them.
     */
    public class ConfigAttr {

        public final static String IOTDB_SERVER_URLS = "urls";

        public final static String DEFAULT_IOTDB_SERVER_URLS = "127.0.0.1:6667";

        public final static String IOTDB_SERVER_USERNAME = "username";

        public final static String IOTDB_SERVER_PASSWORD = "password";

        public final static String IOTDB_SERVER_MAX_ACTIVE = "maxActive";

        public final static String DEFAULT_MAX_ACTIVE = "10";

        public final static String IOTDB_SERVER_TIMEOUT = "timeout";

        public final static String DEFAULT_TIMEOUT = "30000";

        public final static String IOTDB_SERVER_ENABLE_COMPRESSION = "enableCompression";

        public final static String DEFAULT_ENABLE_COMPRESSION = "false";

        public final static String IOTDB_SERVER_FETCH_SIZE = "fetchSize";

        public final static String DEFAULT_FETCH_SIZE = "10000";

        public final static String IOTDB_SERVER_CONNECTION_TIMEOUT = "connectionTimeout";

        public final static String DEFAULT_CONNECTION_TIMEOUT = "10000";

        public final static String DEFAULT_POOL_TYPE = "SessionPool";

        public final static String TS_FILE_PATH = "tsFilePath";

    }

    /**
     * Field names follow IoTDB type names and the values are simple Java class names, so INT32
     * maps to "Integer".
     */
    public class DataType {

        public final static String BOOLEAN = "Boolean";

        public final static String INT32 = "Integer";

        public final static String INT64 = "Long";

        public final static String FLOAT = "Float";

        public final static String DOUBLE = "Double";

        public final static String TEXT = "String";

        public final static String TIME = "Date";

    }
}
