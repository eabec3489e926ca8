/*
 * Serializable value pairing a device ID with one of four connection states, both fixed in the
 * constructor and read back through getters or rendered by toString.
 */
package com.torlelin.cloudagent.api;

import java.io.Serializable;

public class DeviceConnectionMessage implements Serializable
{
    /**
     * The fixed version ID keeps previously serialized messages readable after recompiling, as
     * long as the fields stay compatible.
     */
    private static final long serialVersionUID = 7530958006003587995L;

    private final String deviceID;
    private final STATUS status;

    public String getDeviceID()
    {
        return deviceID;
    }

    public STATUS getStatus()
    {
        return status;
    }

    public DeviceConnectionMessage(final String deviceID, final STATUS status)
    {
        super();
        this.deviceID = deviceID;
        this.status = status;
    }

    @Override
    public String toString()
    {
        final String s;
        // A null status makes this switch throw NullPointerException instead of reaching the
        // default branch.
        switch (status)
        {
            case ERROR:
                s = "ERROR";
                break;
            case CONNECT:
                s = "CONNECT";
                break;
            case DISCONNECT:
                s = "DISCONNECT";
                break;
            case UNAUTHORIZED:
                s = "UNAUTHORIZED";
                break;
            default:
                s = "UNKNOWN";
                break;
        }
        return "device id: " + deviceID + ".  status: " + s;

    }

    public enum STATUS
    {
        CONNECT, DISCONNECT, UNAUTHORIZED, ERROR
    }
}
