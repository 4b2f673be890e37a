/*
 * Empty class with a public no-argument constructor and no state.
 */
package com.zendevo.kuaiba.model;

public class UpdateCartEvent {

    public UpdateCartEvent(){

    }

}
