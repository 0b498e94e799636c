/*
 * Shared base for IoTDB time-series access that turns caller maps into what the IoTDB write
 * overloads expect. It derives database, device and measurement names from dotted paths, and how
 * it cuts a database name depends on the createTenantDB setting for environmentId. Single-row
 * inserts flatten a field map into parallel measurement, type and value lists and pick a
 * timestamp, then hand off to the overloads that take an explicit time. Batch inserts read the
 * keys "measurementId", "type", "encoding", "compressor", "props", "value" and "time" through the
 * getters, check them, and build a Tablet one row at a time.
 */
package com.ai.ipu.ts.iotdb;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.ts.ITs;
import com.ai.ipu.ts.config.IpuTsConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.iotdb.tsfile.file.metadata.enums.CompressionType;
import org.apache.iotdb.tsfile.file.metadata.enums.TSDataType;
import org.apache.iotdb.tsfile.file.metadata.enums.TSEncoding;
import org.apache.iotdb.tsfile.utils.Binary;
import org.apache.iotdb.tsfile.write.record.Tablet;
import org.apache.iotdb.tsfile.write.schema.MeasurementSchema;
import org.jsoup.helper.StringUtil;

public abstract class AbstractTs implements ITs {
	private static final ILogger LOGGER = IpuLoggerFactory.createLogger(AbstractTs.class);

	/**
	 * Key used to look up pool attributes in IpuTsConfig, so it must be set before database names
	 * are derived.
	 */
	public String environmentId;

	@Override
	public String getDatabaseNameByDevice(String deviceId) throws Exception {
		if (StringUtil.isBlank(deviceId)) {
			throw new IpuException("输入参数为空！");
		}
		String dbName;
		// The setting is read again on every call and defaults to false.
		boolean createTenantDB = Boolean
				.parseBoolean(IpuTsConfig.getPoolDefaultAttr(environmentId, "createTenantDB", "false"));
		// For "root.t1.dev1", true gives "root.t1". A deviceId with no dot makes substring throw
		// StringIndexOutOfBoundsException.
		if (createTenantDB) {
			dbName = deviceId.substring(0, deviceId.lastIndexOf("."));
		}
		else {
			String tenant = deviceId.substring(0, deviceId.lastIndexOf("."));
			// tenant is a prefix of deviceId, so its index also cuts deviceId: "root.t1.dev1"
			// gives tenant "root.t1", index 4, and so "root".
			dbName = deviceId.substring(0, tenant.lastIndexOf("."));
		}
		return dbName;
	}

	@Override
	public String getDatabaseNameByTimeseries(String timeseries) throws Exception {
		if (StringUtil.isBlank(timeseries)) {
			throw new IpuException("输入参数为空！");
		}
		// "root.t1.dev1.temp" first becomes device "root.t1.dev1", which is then resolved as
		// above.
		return getDatabaseNameByDevice(timeseries.substring(0, timeseries.lastIndexOf(".")));
	}

	@Override
	public String getDeviceNameByTimeseries(String timeseries) throws Exception {
		if (StringUtil.isBlank(timeseries)) {
			throw new IpuException("输入参数为空！");
		}
		return timeseries.substring(0, timeseries.lastIndexOf("."));
	}

	@Override
	public String getMeasurementNameByTimeseries(String timeseries) throws Exception {
		if (StringUtil.isBlank(timeseries)) {
			throw new IpuException("输入参数为空！");
		}
		// With no dot, lastIndexOf gives -1, so the whole string is returned.
		return timeseries.substring(timeseries.lastIndexOf(".") + 1);
	}

	@Override
	public void insertRecord(String deviceId, Map<String, Object> param) throws Exception {
		// The converted map leaves out "time", so the timestamp is taken here.
		Map<String, Object> transValue = transToIoTRecord(param);
		long time;
		// A Date gives epoch milliseconds. Any other value present must be a Long, because casting
		// another boxed type to long throws ClassCastException. A missing key means the current
		// time.
		if (param.get("time") instanceof Date) {
			time = ((Date) param.get("time")).getTime();
		}
		else if (param.containsKey("time")) {
			time = (long) param.get("time");
		}
		else {
			time = System.currentTimeMillis();
		}
		insertRecord(deviceId, time, transValue);
	}

	/**
	 * 将Map转化为IoTDB接口可识别的格式
	 *
	 * @param param
	 * @throws Exception
	 */
	public Map<String, Object> transToIoTRecord(Map<String, Object> param) throws Exception {
		// The three lists stay index-aligned, in the map's iteration order.
		List<String> measurements = new ArrayList<>();
		List<TSDataType> types = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		param.forEach((key, value) -> {
			// Matching ignores case, so "Time" or "TIME" is never stored as a measurement.
			if (!"time".equalsIgnoreCase(key)) {
				measurements.add(key);
				// A Date is stored as epoch milliseconds in an INT64 column.
				if (value instanceof Date) {
					types.add(TSDataType.INT64);
					values.add(((Date) value).getTime());
				}
				else {
					// The value is added before its type is known. An unsupported type, or null,
					// adds a value but no type and is only logged here.
					values.add(value);
					if (value instanceof Double) {
						types.add(TSDataType.DOUBLE);
					}
					else if (value instanceof String) {
						types.add(TSDataType.TEXT);
					}
					else if (value instanceof Boolean) {
						types.add(TSDataType.BOOLEAN);
					}
					else if (value instanceof Float) {
						types.add(TSDataType.FLOAT);
					}
					else if (value instanceof Long) {
						types.add(TSDataType.INT64);
					}
					else if (value instanceof Integer || value instanceof Short) {
						types.add(TSDataType.INT32);
					}
					else {
						LOGGER.error("不能识别的数据类型！IoTDB仅支持String、Float、Double、Boolean、Integer、Long类型。");
					}
				}
			}
		});

		// Sizes differ only when some value had no recognised type, so the logged case becomes an
		// exception here.
		if (types.size() != values.size()) {
			throw new IpuException("数据值和数据类型数量不一致！");
		}

		// These keys match the ones read by getMeasurementIds, getTypes and getValueses.
		Map<String, Object> params = new HashMap<>();
		params.put("measurementId", measurements);
		params.put("type", types);
		params.put("value", values);
		return params;
	}

	/**
	 * Here "measurementId" and "type" hold one entry per column, "value" holds one list per row,
	 * and "time" holds one Long per row. maxRowNumber must equal the row count.
	 */
	protected Tablet generateTablet(String deviceId, Map<String, Object> param, int maxRowNumber) throws Exception {
		checkParamAndValueListIsValid(param);

		Tablet tablet;
		List<MeasurementSchema> schemas = new ArrayList<>();
		List<Long> times = (List<Long>) param.get("time");
		List<String> measurementIds = getMeasurementIds(param);
		List<TSDataType> types = getTypes(param);
		List<TSEncoding> encodings = getEncodings(param);
		List<CompressionType> compressors = getCompressors(param);
		List<Map<String, String>> propses = getPropses(param);
		List<List<Object>> valueses = getValuesesList(param);

		// times needs at least as many entries as there are rows, because row j reads
		// times.get(j).
		if (times == null || times.size() == 0) { throw new IpuException("没有为主键字段time赋值！"); }
		if (valueses != null && valueses.size() != maxRowNumber) {
			LOGGER.error("maxRowNumber：" + maxRowNumber + "\t value数组的数量:" + valueses.size());
			throw new IpuException("入参maxRowNumber和value数组的数量不符！");
		}

		// Encoding is used only if given. Compressor is used only together with encoding, and
		// props only when both are given. A map with types and compressors but no encodings gets
		// the two-argument schema.
		for (int i = 0; i < measurementIds.size(); i++) {
			MeasurementSchema schema;
			if (encodings != null && encodings.size() != 0) {
				if (compressors != null && compressors.size() != 0) {
					if (propses != null && propses.size() != 0) {
						schema = new MeasurementSchema(measurementIds.get(i), types.get(i), encodings.get(i), compressors.get(i), propses.get(i));
					} else {
						schema = new MeasurementSchema(measurementIds.get(i), types.get(i), encodings.get(i), compressors.get(i));
					}
				}
				else {
					schema = new MeasurementSchema(measurementIds.get(i), types.get(i), encodings.get(i));
				}
			}
			else {
				schema = new MeasurementSchema(measurementIds.get(i), types.get(i));
			}
			schemas.add(schema);
		}

		// The Tablet allocates one primitive array per column, sized by maxRowNumber and typed by
		// that column's TSDataType.
		tablet = new Tablet(deviceId, schemas, maxRowNumber);
		if (valueses != null && valueses.size() > 0) {
			// The outer index is the column, matching position k in each row list.
			Object[] tabletValues = tablet.values;
			for (int j = 0; j < valueses.size(); j++) {// 遍历每一行数据
				List<Object> values = valueses.get(j);
				// timestamps和values赋值
				int row = tablet.rowSize++;
				tablet.timestamps[row] = times.get(j);
				for (int k = 0; k < values.size(); k++) {// 遍历每一列数据
					Object value = values.get(k);
					// Each cast must match the array allocated for the column's declared type. A
					// Double in an INT32 column throws ClassCastException, and a Date needs an
					// INT64 column.
					if (value instanceof Double) {
						((double[]) tabletValues[k])[row] = (double) value;
					}
					else if (value instanceof String) {
						((Binary[]) tabletValues[k])[row] = Binary.valueOf((String) value);
					}
					else if (value instanceof Boolean) {
						((boolean[]) tabletValues[k])[row] = (boolean) value;
					}
					else if (value instanceof Float) {
						((float[]) tabletValues[k])[row] = (float) value;
					}
					else if (value instanceof Long) {
						((long[]) tabletValues[k])[row] = (long) value;
					}
					else if (value instanceof Integer || value instanceof Short) {
						((int[]) tabletValues[k])[row] = ((Number) value).intValue();
					}
					else if (value instanceof Date) {
						((long[]) tabletValues[k])[row] = ((Date) value).getTime();
					}
					else {
						// Unlike transToIoTRecord, an unsupported value here fails at once.
						throw new IpuException("不能识别的数据类型！IoTDB仅支持String、Float、Double、Boolean、Integer、Long类型。");
					}
				}
			}
		}
		return tablet;
	}

	/**
	 * The row count is the number of entries in "value", or 0 when it is absent or empty.
	 */
	public void insertTablet(String deviceId, Map<String, Object> param) throws Exception {
		List<Object> valueses = getValueses(param);
		insertTablet(deviceId, param, (valueses==null || valueses.size()==0) ? 0 : valueses.size());
	}

	@Override
	public void insertAlignedRecord(String deviceId, Map<String, Object> param) throws Exception {
		// Same timestamp rules as insertRecord, passed on to the aligned overload.
		Map<String, Object> transValue = transToIoTRecord(param);
		long time;
		if (param.get("time") instanceof Date) {
			time = ((Date) param.get("time")).getTime();
		}
		else if (param.containsKey("time")) {
			time = (long) param.get("time");
		}
		else {
			time = System.currentTimeMillis();
		}
		insertAlignedRecord(deviceId, time, transValue);
	}

	public void insertAlignedTablet(String deviceId, Map<String, Object> param) throws Exception {
		List<Object> valueses = getValueses(param);
		insertAlignedTablet(deviceId, param, (valueses==null || valueses.size()==0) ? 0 : valueses.size());
	}

	/**
	 * These getters make unchecked casts, so a value of the wrong shape only fails with
	 * ClassCastException where the element is used.
	 */
	protected List<String> getMeasurementIds(Map<String, Object> param) throws Exception {
		return (List<String>) param.get("measurementId");
	}

	protected List<TSDataType> getTypes(Map<String, Object> param) throws Exception {
		return (List<TSDataType>) param.get("type");
	}

	protected List<TSEncoding> getEncodings(Map<String, Object> param) throws Exception {
		return (List<TSEncoding>) param.get("encoding");
	}

	protected List<CompressionType> getCompressors(Map<String, Object> param) throws Exception {
		return (List<CompressionType>) param.get("compressor");
	}

	protected List<Object> getValueses(Map<String, Object> param) throws Exception {
		return (List<Object>) param.get("value");
	}

	protected List<Map<String, String>> getPropses(Map<String, Object> param) throws Exception {
		return (List<Map<String, String>>) param.get("props");
	}

	/**
	 * The List variants read the same keys as the plain getters but expect one nested list per
	 * device. The caller's path decides which shape applies.
	 */
	protected List<List<String>> getMeasurementIdsList(Map<String, Object> param) throws Exception {
		return (List<List<String>>) param.get("measurementId");
	}

	protected List<List<TSDataType>> getTypesList(Map<String, Object> param) throws Exception {
		return (List<List<TSDataType>>) param.get("type");
	}

	protected List<List<TSEncoding>> getEncodingsList(Map<String, Object> param) throws Exception {
		return (List<List<TSEncoding>>) param.get("encoding");
	}

	protected List<List<CompressionType>> getCompressorsList(Map<String, Object> param) throws Exception {
		return (List<List<CompressionType>>) param.get("compressor");
	}

	protected List<List<Object>> getValuesesList(Map<String, Object> param) throws Exception {
		return (List<List<Object>>) param.get("value");
	}

	protected List<List<Map<String, String>>> getPropsesList(Map<String, Object> param) throws Exception {
		return (List<List<Map<String, String>>>) param.get("props");
	}

	/**
	 * 校验入参是否合法
	 *
	 * @param param
	 * @throws Exception
	 */
	protected void checkParamIsValid(Map<String, Object> param) throws Exception {

		// props is not checked here.
		List<String> measurementIds = getMeasurementIds(param);
		List<TSDataType> types = getTypes(param);
		List<TSEncoding> encodings = getEncodings(param);
		List<CompressionType> compressors = getCompressors(param);

		// Measurements and types are required and must have the same length. The message tells
		// which of the two is longer.
		if ((measurementIds == null || measurementIds.size() == 0)
				|| (types == null || types.size() == 0)) {
			throw new IpuException("必须提供测点/指标、类型");
		}
		else if (measurementIds.size() != types.size()) {
			if (measurementIds.size() > types.size()) { throw new IpuException("有些测点/指标没有对应的数据类型"); }
			else { throw new IpuException("一个测点/指标有多个数据类型"); }
		}

		// Encodings and compressors are optional, but when present they need one entry per
		// measurement.
		if (encodings != null) {
			if (measurementIds.size() != encodings.size()) { throw new IpuException("测点/指标和编码算法数量不一致！"); }
		}
		if (compressors != null) {
			if (measurementIds.size() != compressors.size()) { throw new IpuException("测点/指标和压缩算法数量不一致！"); }
		}
	}

	/**
	 * 校验入参和数值是否合法
	 *
	 * @param param
	 * @throws Exception
	 */
	protected void checkParamAndValueIsValid(Map<String, Object> param) throws Exception {
		checkParamIsValid(param);

		// In this single-row form, "value" is a flat list with one value per measurement.
		List<Object> valueses = getValueses(param);
		List<String> measurementIds = getMeasurementIds(param);

		if (valueses == null || valueses.size() == 0) { throw new IpuException("必须提供测点/指标的值！"); }
		if (valueses.size() != measurementIds.size()) {
			LOGGER.error("测点/指标数组的数量：" + measurementIds.size() + "\t value数组的数量:" + valueses.size());
			throw new IpuException("入参测点/指标数组和value数组的数量不符！");
		}
	}

	/**
	 * 校验入参和数值是否合法
	 *
	 * @param param
	 * @throws Exception
	 */
	protected void checkParamAndValueListIsValid(Map<String, Object> param) throws Exception {
		checkParamIsValid(param);

		List<List<Object>> valueses = getValuesesList(param);
		List<String> measurementIds = getMeasurementIds(param);

		if (valueses == null || valueses.size() == 0) { throw new IpuException("必须提供测点/指标的值！"); }
		// Each row must hold exactly one value per measurement. The first row that does not match
		// is logged and rejected.
		for (int i=0; i<valueses.size(); i++) {
			if (valueses.get(i).size() != measurementIds.size()) {
				LOGGER.error("测点/指标数组的数量：" + measurementIds.size() + "\t value数组的数量:" + valueses.get(i).size());
				throw new IpuException("入参测点/指标数组和value数组的数量不符！");
			}
		}
	}

	/**
	 * 校验入参和数值以及时间是否合法
	 *
	 * @param param
	 * @throws Exception
	 */
	protected void checkParamValueAndTimeIsValid(Map<String, Object> param) throws Exception {
		checkParamAndValueIsValid(param);
		// time must be a single Long here. A Date or a list causes ClassCastException.
		Long times = (Long) param.get("time");
		if (times == null) { throw new IpuException("必须提供时间值！"); }
	}
}
