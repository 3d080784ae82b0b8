package com.mj.leapvpn.model;

import lombok.Data;

/**
 * A Vip plan: its id, sale price, duration text and original price text.
 */
@Data
public class PayType {
    /**
     * This is the id that HttpService.pay sends back to the service.
     */
    private int payType;
    private String price;
    private String time;
    private String description;
}
