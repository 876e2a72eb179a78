/*
 * Immutable message that carries the uuid of a record to remove.
 */
package com.welravex.blood.bus;

public class Delete {
    private String uuid;
    public Delete(String uuid) {this.uuid = uuid;}
    public String getUuid() {return uuid;}
}
