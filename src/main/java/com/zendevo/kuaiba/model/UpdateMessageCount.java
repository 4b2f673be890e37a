/*
 * Carries a public count field that starts at 0 until a caller sets it.
 */
package com.zendevo.kuaiba.model;

public class UpdateMessageCount {
    public int count = 0;

    public UpdateMessageCount(){}
}
