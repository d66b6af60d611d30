/*
 * Holder of five public string fields; toString prints all of them quoted on one line for logging.
 */
package com.model;

public class H5ActivityInfo {
    public String token;
    public String userid;
    public String mobile;
    public String deviceid;
    public String source;

    @Override
    public String toString() {
        return "H5ActivityInfo{" +
                "token='" + token + '\'' +
                ", userid='" + userid + '\'' +
                ", mobile='" + mobile + '\'' +
                ", deviceid='" + deviceid + '\'' +
                ", source='" + source + '\'' +
                '}';
    }
}
