// Stand-in for the Qiyu Unicorn customer-service SDK, which no registry serves: only the members this app calls.
package com.qiyukf.unicorn.api;

/**
 * The user that customer service is told about: an id and a JSON array of {key, value, hidden} items.
 */
public class YSFUserInfo {
    public String userId;
    public String data;
}
