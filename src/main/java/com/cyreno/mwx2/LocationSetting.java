/*
 * Location choices; DISABLED is the only value that exists.
 */
package com.cyreno.mwx2;

public enum LocationSetting {
    DISABLED
}
