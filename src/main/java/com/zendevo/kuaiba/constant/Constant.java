/*
 * Holds app-wide integer constants, currently a single request code.
 */
package com.zendevo.kuaiba.constant;

public interface Constant {
    int REQUEST_CODE_CHONGZHI = 1;
}
