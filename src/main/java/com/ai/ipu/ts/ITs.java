package com.ai.ipu.ts;

import java.util.List;
import java.util.Map;

/**
 * Time-series client handed out by TsFactory.takeTs: IoTDBSession when the pool type matches the
 * default type, otherwise IoTDBTsFile. Every method declares Exception, so callers must catch or
 * propagate it. In params the keys are measurement names and the values are their readings, as in
 * the examples below. The overloads without a time argument expect the timestamp inside params
 * under the key "time". Each Aligned method takes exactly the same arguments as the plain method
 * of the same name, so a caller can switch between them without reshaping the data. For the tablet
 * methods, params holds one column per index key plus a separate "size" entry.
 */
public interface ITs {
    /**
     * 插入时序数据：单时间参数
     *
     * @param deviceId 设备ID
     * @param time     数据时间
     * @param params   数据，如{"time-1":1.1,"time-2":2.2,"time-3":3.3,"time-4":3.3,"time-5":3.3,"time-6":3.3,"time-7":3.3,"time-8":3.3,"time-9":3.3,"time-10":3.3,"time-11":3.3}
     */
    public void insertRecord(String deviceId, long time, Map<String, Object> params) throws Exception;

    /**
     * 插入时序数据：无时间参数
     *
     * @param deviceId 设备ID
     * @param params   数据，如{"time":1617202527000,"time-1":1.1,"time-2":2.2,"time-3":3.3,"time-4":3.3,"time-5":3.3,"time-6":3.3,"time-7":3.3,"time-8":3.3,"time-9":3.3,"time-10":3.3,"time-11":3.3}
     */
    public void insertRecord(String deviceId, Map<String, Object> params) throws Exception;


    /**
     * 插入多条时序数据：多设备，多时间，同指标集合
     *
     * @param deviceIds 设备ID列表
     * @param times     时间列表
     * @param params    数据列表,size=3
     */
    public void insertRecords(List<String> deviceIds, List<Long> times, Map<String, Object> params) throws Exception;

    /**
     * 插入多条时序数据：单设备，多时间，同指标集合
     *
     * @param deviceId 设备id
     * @param times    时间列表
     * @param params   数据列表,size=3
     */
    public void insertRecords(String deviceId, List<Long> times, Map<String, Object> params) throws Exception;


    /**
     * 批量插入时序数据：PS现版本无
     *
     * @param deviceId 设备ID
     * @param params   数据，如{size=12,0=[1,1,1], 1=[1.1,1.1,1.1], 2=[2,2,2], 3=[3.3,3.3,3.3], 4=[3.3,3.3,3.3], 5=[3.3,3.3,3.3], 6=[3.3,3.3,3.3], 7=[3.3,3.3,3.3], 8=[3.3,3.3,3.3], 9=[3.3,3.3,3.3], 10=[3.3,3.3,3.3], 11=[3.3,3.3,3.3]}
     * @param maxRowNumber 最大行数
     */
    public void insertTablet(String deviceId, Map<String, Object> params, int maxRowNumber) throws Exception;

    /**
     * 插入时序数据：单时间参数
     *
     * @param deviceId 设备ID
     * @param time     数据时间
     * @param params   数据，如{"time-1":1.1,"time-2":2.2,"time-3":3.3,"time-4":3.3,"time-5":3.3,"time-6":3.3,"time-7":3.3,"time-8":3.3,"time-9":3.3,"time-10":3.3,"time-11":3.3}
     */
    public void insertAlignedRecord(String deviceId, long time, Map<String, Object> params) throws Exception;

    /**
     * 插入时序数据：无时间参数
     *
     * @param deviceId 设备ID
     * @param params   数据，如{"time":1617202527000,"time-1":1.1,"time-2":2.2,"time-3":3.3,"time-4":3.3,"time-5":3.3,"time-6":3.3,"time-7":3.3,"time-8":3.3,"time-9":3.3,"time-10":3.3,"time-11":3.3}
     */
    public void insertAlignedRecord(String deviceId, Map<String, Object> params) throws Exception;


    /**
     * 插入多条时序数据：多设备，多时间，同指标集合
     *
     * @param deviceIds 设备ID列表
     * @param times     时间列表
     * @param params    数据列表,size=3
     */
    public void insertAlignedRecords(List<String> deviceIds, List<Long> times, Map<String, Object> params) throws Exception;

    /**
     * 插入多条时序数据：单设备，多时间，同指标集合
     *
     * @param deviceId 设备ID
     * @param times    时间列表
     * @param params   数据列表,size=3
     */
    public void insertAlignedRecords(String deviceId, List<Long> times, Map<String, Object> params) throws Exception;


    /**
     * 批量插入时序数据：PS现版本无
     *
     * @param deviceId 设备ID
     * @param params   数据，如{size=12,0=[1,1,1], 1=[1.1,1.1,1.1], 2=[2,2,2], 3=[3.3,3.3,3.3], 4=[3.3,3.3,3.3], 5=[3.3,3.3,3.3], 6=[3.3,3.3,3.3], 7=[3.3,3.3,3.3], 8=[3.3,3.3,3.3], 9=[3.3,3.3,3.3], 10=[3.3,3.3,3.3], 11=[3.3,3.3,3.3]}
     * @param maxRowNumber 最大行数
     */
    public void insertAlignedTablet(String deviceId, Map<String, Object> params, int maxRowNumber) throws Exception;

    /**
     * 判断数据库是否存在
     *
     * @param storageGroup
     * @return true-存在，false-不存在
     * @throws Exception
     */
    public boolean isDatabaseExist(String storageGroup) throws Exception;

    /**
     * 判断设备是否存在
     *
     * @param deviceId
     * @return
     * @throws Exception
     */
    public boolean isDeviceExist(String deviceId) throws Exception;

    /**
     * 判断指标是否存在
     *
     * @param timeseries
     * @return
     * @throws Exception
     */
    public boolean isTimeseriesExist(String timeseries) throws Exception;

    /**
     * 根据设备返回数据库存储组名称
     *
     * @param deviceId
     * @return
     * @throws Exception
     */
    public String getDatabaseNameByDevice(String deviceId) throws Exception;

    /**
     * 根据指标返回数据库存储组名称
     *
     * @param timeseries
     * @return
     * @throws Exception
     */
    public String getDatabaseNameByTimeseries(String timeseries) throws Exception;

    /**
     * 根据指标返回设备名称名称
     *
     * @param timeseries
     * @return
     * @throws Exception
     */
    public String getDeviceNameByTimeseries(String timeseries) throws Exception;

    /**
     * 根据指标返回设备指标名称
     *
     * @param timeseries
     * @return
     * @throws Exception
     */
    public String getMeasurementNameByTimeseries(String timeseries) throws Exception;

    /**
     * 根据设备路径模糊查询设备列表
     *
     * @param devicePath
     * @param params
     * @return
     * @throws Exception
     */
    public List<Map<String, Object>> getDevices(String devicePath, Map<String, Object> params) throws Exception;

    /**
     * 根据设备数据查询设备列表
     *
     * @param deviceId
     * @param measurement
     * @param params
     * @return
     * @throws Exception
     */
    public List<Map<String, Object>> getDeviceData(String deviceId, String measurement, Map<String, Object> params) throws Exception;
}
