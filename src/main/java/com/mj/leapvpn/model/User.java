package com.mj.leapvpn.model;

import lombok.Data;

/**
 * The logged-in account as the service returns it; vip is the expiry time in epoch milliseconds.
 */
@Data
public class User {
    private int userId;
    private String username;
    private String password;
    private String email;
    /**
     * Zero or any past time means not Vip; Utils.isVip compares this with the clock.
     */
    private long vip;
}
