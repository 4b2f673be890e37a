package com.zendevo.kuaiba.model;

/**
 * Posted when the user picks a shipping address; id is the address id.
 */
public class ChangeAddress {

    public String id;

    public ChangeAddress(String id) {
        this.id = id;
    }
}
