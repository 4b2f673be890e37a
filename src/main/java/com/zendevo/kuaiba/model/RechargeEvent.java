/*
 * Holds a private string id and an integer price, with only the implicit no-argument constructor.
 */
package com.zendevo.kuaiba.model;

public class RechargeEvent {
    private String id;
    private int price;
}
