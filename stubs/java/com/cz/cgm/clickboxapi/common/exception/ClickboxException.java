// Stand-in for the secure-mail service's client library (ClickboxException), which can't be had here: only the members this project calls.
package com.cz.cgm.clickboxapi.common.exception;

public class ClickboxException extends RuntimeException {
    public ClickboxException(String message) {
        super(message);
    }
}
