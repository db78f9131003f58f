package com.drabeza.model;

import java.util.List;

/**
 * The state endpoint answers with a vehicle, so the state shares VehicleItemInfo's fields.
 */
public class VehicleStateInfo extends VehicleItemInfo {

    /**
     * The only setter, so a state's log can be replaced after parsing.
     */
    public void setLogRecent(List<LogRecent> logRecent) {
        this.logRecent = logRecent;
    }
}
