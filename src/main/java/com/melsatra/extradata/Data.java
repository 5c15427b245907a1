/*
 * Holds the version 2 json as plain public fields: the top level carries version and file type,
 * Info the capture details and ExtraData the editing settings. Gson maps each field by its name,
 * so renaming one changes its json key.
 */
package com.melsatra.extradata;

/**
 * The json of version 2 extra data, as Gson reads and writes it.
 */
class Data {

    public int version;
    public String fileType;
    public Info info;
    public ExtraData extraData;

    public static class Info {
        public Orientation orientation;
        public String serialNumber;
        public long creationTime;
        public long exportTime;
        public String ip;
        public String cameraType;
        public String fwVersion;
        public String mediaOffset;
        public Gps gps;
        public Gyro gyro;
    }

    public static class ExtraData {
        public String filter;
        public String beFilter;
        public boolean rmPurple;
        public boolean gyroEnabled;
        public boolean eulerEnabled;
        public Euler euler;
    }
}
