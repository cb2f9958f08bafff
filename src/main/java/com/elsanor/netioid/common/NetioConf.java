/*
 * Holds the public constant PORTS, fixed at 4, for shared use.
 */
package com.elsanor.netioid.common;

public class NetioConf {
    
    public static final int PORTS = 4;
    
}
