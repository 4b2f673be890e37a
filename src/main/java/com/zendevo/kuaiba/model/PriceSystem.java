/*
 * Reads a price pair from JSON: is_crossed as text, and crossed_price and price converted from
 * hundredths into two-decimal strings, logging the raw object and the results at verbose level.
 * Any exception is printed and swallowed, so fields assigned before the failure keep their values
 * and later ones stay null.
 */
package com.zendevo.kuaiba.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class PriceSystem implements Serializable{

    public String is_crossed;
    public String crossed_price;
    public String price;

    /**
     * A missing or empty crossed_price, as for items without a discount, counts as 0.
     */
    public PriceSystem(JSONObject obj) {
        try {
            if (obj != null) {
                Log.v("zdx3333","  ooo->  "+obj.toString());
                this.is_crossed = obj.optString("is_crossed");
                this.crossed_price = String.format("%.2f", obj.optDouble("crossed_price", 0) / 100);
                // Double.parseDouble throws on a missing or non-numeric price (optString then
                // gives empty or non-numeric text). The catch below then leaves price null while
                // is_crossed and crossed_price stay set; 1299 becomes "12.99".
                this.price = String.format("%.2f", Double.parseDouble(obj.optString("price")) / 100);

                Log.v("zdx333","   crossed_price "+crossed_price+"   price-> "+price);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
