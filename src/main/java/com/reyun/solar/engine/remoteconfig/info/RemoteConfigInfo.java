package com.reyun.solar.engine.remoteconfig.info;

/**
 * One remote config parameter, as the server sends it and the database keeps it.
 */
public class RemoteConfigInfo {
    /**
     * RCFast converts stored text by these codes and reads any other code as text.
     */
    public static final int TYPE_STRING = 1;
    public static final int TYPE_INT = 2;
    public static final int TYPE_BOOLEAN = 3;
    public static final int TYPE_JSON = 4;
    // the value comes from an experiment
    public static final int SOURCE_EXPERIMENT = 2;

    public String name;
    public int type;
    /**
     * A JSON value from the server (text, number, boolean or object), or text from the database.
     */
    public Object value;
    public int source;
    public int data_status;
    public String subject_name;
    public String subject_value;
    public String group_id;
    public String entity_id;
    public int status;
}
