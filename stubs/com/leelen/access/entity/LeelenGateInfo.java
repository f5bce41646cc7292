/*
 * Stand-in for the Leelen door SDK (com.leelen.access), which no registry serves: a gate as the
 * SDK reports it.
 */
package com.leelen.access.entity;

public class LeelenGateInfo {
    private String id;
    private String name;
    private String macAddress;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
