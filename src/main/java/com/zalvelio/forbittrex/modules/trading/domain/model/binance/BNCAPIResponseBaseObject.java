/*
 * Common code and message fields shared by the reply models that extend this class.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BNCAPIResponseBaseObject {

    @SerializedName("code")
    @Expose
    private int code;
    @SerializedName("msg")
    @Expose
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isSuccess() {
        // Success means exactly code 200; a reply without a code field keeps the default 0 and
        // counts as not successful.
        return code == 200;
    }

}
