/*
 * Stand-in for the in-app billing helper's result, which no registry serves: a response code and
 * a message.
 */
package com.synoza.appdialog.iab;

public class IabResult {

    public static final int BILLING_UNAVAILABLE = 3;

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
