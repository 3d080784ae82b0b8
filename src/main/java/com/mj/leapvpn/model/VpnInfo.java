package com.mj.leapvpn.model;

import lombok.Data;

/**
 * Connection details the service returns as an object (location type 0).
 */
@Data
public class VpnInfo {
}
