/*
 * The kind of data connection, as RequestData.getNetworkType reports it.
 */
package com.cyreno.mwx2.internal;

public enum NetworkType {
    WIFI,
    MOBILE,
    NONE
}
