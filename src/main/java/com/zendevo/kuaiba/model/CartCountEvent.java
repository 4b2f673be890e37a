package com.zendevo.kuaiba.model;

/**
 * Posted by the cart with the sum of the selected rows' quantities.
 */
public class CartCountEvent {

    public int count;

    public CartCountEvent(int count) {
        this.count = count;
    }
}
