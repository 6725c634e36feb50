/*
 * Constant-only holder for the address of a remote web service and the method names the app
 * requests from it. Each name is a path segment placed after the base address, which ends in a
 * slash so that base plus name forms a complete method path. Nothing here is instantiated or
 * changed at run time. These are compile-time constants, so classes that read them get the values
 * inlined when they are built.
 */
package com.fenvoro.android.utils;

public class HttpConfig
{
    /**
     * Base path shared by every request. It must keep its trailing slash, since none of the method
     * names below starts with one.
     */
    public static final String WS_ADDR = "https://api.watchservice.example/Services/UserServer.asmx/";

    /**
     * Each value below is used verbatim as a method name, spelling and case included, so editing a
     * value changes which remote method is requested rather than merely renaming a constant. Most
     * watch settings come as get and set pairs.
     */
    public static final String GET_FLOWER = "GetFlower";
    public static final String SET_FLOWER = "SetFlower";
    public static final String GET_USERINFO = "GetMemberInfo";
    public static final String SET_USERINFO = "UpdateMember";
    public static final String GET_ONLINE_STATUS = "GetTerminalDetail";
    public static final String GET_MODES = "GettTerminalDetailState";
    public static final String GET_LOCATION = "GetLoactionLastNyTsn";
    public static final String GET_BATTERY = "GetBatteryBytsn";
    public static final String GET_SAFEZONE = "GetRailBytsn";
    public static final String SAVE_SAFEZONE = "InsertRail";
    public static final String GET_SAFEZONE_ALARMSTATUS = "GetRailStateBytsn";
    public static final String UPDATE_SAFEZONE_ALARM = "UpdateRailStateBytsn";
    public static final String GET_GUARDIAN = "GetSosByTSN";
    public static final String SAVE_GUARDIAN = "NewsSOSPhone";
    public static final String GET_BT_STATUS = "GetBluetooth";
    public static final String SET_BT_STATUS = "setBluetooth";
    public static final String GET_WHITELIST = "GetWhiteList";
    public static final String SET_WHITELIST = "SetWhiteList";
    public static final String GET_ANTIDROP = "GetBluetoothAropAlarm";
    public static final String SET_ANTIDROP = "setBluetoothAropAlarm";
    public static final String GET_GPS_INTERVAL = "GetUploadingIntervalByTSN";
    public static final String SET_GPS_INTERVAL = "UpdateUploadingIntervalByTSN";
    public static final String SET_ALARM_PUSH = "SetAlarmPush";
    public static final String TURNOFF_WATCH = "SetCloseWatch";
    public static final String RESET_ALL = "ResetBytsn";
    public static final String WATCH_LOCATE_CMD = "HandGPS";
    public static final String APK_CHECK_UPDATE = "ApkCheckUpdate";
    public static final String SET_TALKMODE = "SetCallingPatterns";
    public static final String SET_WORKMODE = "SetWorkingMode";
    public static final String UPDATE_PASSWORD = "UpdatePassword";
    public static final String SET_WATCH_PHONE = "SetWatchPhone";
    public static final String GET_WATCH_PHONE = "GetWatchPhone";
    public static final String GET_MESSAGE = "GetAlarm4MNewForIOSInfoList";
    public static final String GET_ROUTE = "GetTrajectoryLocation";
    public static final String DELETE_ROUTE = "DeleteTrack";
}
