/*
 * Returns the current wall-clock time in milliseconds since the Unix epoch, read from a new Date.
 */
package com.elsanor.netioid.common;

import java.util.Date;

public class MyTime {
    public static long getTime() {
        Date date = new Date();
        return date.getTime();
    }
}
