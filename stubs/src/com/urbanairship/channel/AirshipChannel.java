// Stand-in for com.urbanairship.channel.AirshipChannel (Urban Airship push SDK): the channel made at
// take-off, with its id.
package com.urbanairship.channel;

public class AirshipChannel {

    private final String id;

    /** Stand-in only: made by UAirship.takeOff. */
    public AirshipChannel(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
