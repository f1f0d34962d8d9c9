/*
 * An unchangeable pair of strings; the amount is kept as text and never parsed.
 */
package com.cyreno.mwx2;

/**
 * The currency type and amount that a rewarded ad grants.
 */
public class MWXReward {
    private final String type;
    private final String amount;

    public MWXReward(String type, String amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public String getAmount() {
        return amount;
    }
}
