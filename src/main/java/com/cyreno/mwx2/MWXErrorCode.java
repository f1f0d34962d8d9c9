/*
 * The ways an ad request can fail: no fill, internal error or server error.
 */
package com.cyreno.mwx2;

public enum MWXErrorCode {
    NO_FILL,
    INTERNAL_ERROR,
    SERVER_ERROR
}
