/*
 * Defines the log tag strings passed to Logging, each built by prepending PREFIX to a category
 * name, so changing PREFIX renames every tag at once. Every suffix here is distinct, so no two
 * categories log under the same tag.
 */
package com.calbeno.xm.sdk.common.constants;

public class LogTags {
    public static final String PREFIX = "EXP_";
    public static final String CAPTURE = PREFIX + "CAPTURE";
    public static final String CONFIG = PREFIX + "CONFIG";
    public static final String CONCURRENCY = PREFIX + "CONCURRENCY";
    public static final String DATA_CAPS = PREFIX + "DATA_CAPS";
    public static final String EVENTS = PREFIX + "EVENTS";
    /**
     * The constant name already starts with EXP_, so its value is EXP_EXP_DEBUG, which stays
     * distinct from DEBUG below, whose value is EXP_DEBUG.
     */
    public static final String EXP_DEBUG = PREFIX + "EXP_DEBUG";
    public static final String FILE_SYSTEM = PREFIX + "FILE_SYSTEM";
    public static final String JOB_QUEUE = PREFIX + "JOB_QUEUE";
    public static final String LOCAL_NOTIFICATION = PREFIX + "LOCAL_NOTIFICATION";
    public static final String MASKING = PREFIX + "MASKING";
    public static final String NETWORK = PREFIX + "NETWORK";
    public static final String PERF_LOG= PREFIX + "PERF_LOG";
    public static final String PERSISTENCE = PREFIX + "PERSISTENCE";
    public static final String RULES_ENGINE = PREFIX + "RULES_ENGINE";
    public static final String SDK_COMMON = PREFIX + "SDK_COMMON";
    public static final String SDK_LIB = PREFIX + "SDK_LIB";
    public static final String SDK_OVERRIDE = PREFIX + "SDK_OVERRIDE";
    public static final String SM_MODAL = PREFIX + "SM_MODAL";
    public static final String SQL = PREFIX + "SQL";
    public static final String STORAGE = PREFIX + "STORAGE";
    public static final String STRATEGY = PREFIX + "STRATEGY";
    public static final String DATACENTER = PREFIX + "DATACENTER";
    /**
     * The value drops the _CODE part of the constant name: the tag is EXP_TRIGGER.
     */
    public static final String TRIGGER_CODE = PREFIX + "TRIGGER";
    public static final String UI = PREFIX + "UI";
    public static final String WALKER = PREFIX + "WALKER";
    public static final String FCP = PREFIX + "FCP";
    public static final String DBA_SESSION = PREFIX + "DBA_SESSION";
    public static final String HOOVER_SOCKET = PREFIX + "HOOVER_SOCKET";
    public static final String HOOVER_EVENTS = PREFIX + "HOOVER_EVENTS";
    /**
     * Not the same tag as EXP_DEBUG above; filtering logs on one does not catch the other.
     */
    public static final String DEBUG = PREFIX + "DEBUG";
    public static final String BLACKLIST = PREFIX + "BLACKLIST";
}
