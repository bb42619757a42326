// Stand-in for the platform framework's web error (com.taurus.web), which no registry serves.
package com.taurus.web;

public class WebException extends Exception {
    private final int code;

    public WebException(int code) {
        super("error code " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
