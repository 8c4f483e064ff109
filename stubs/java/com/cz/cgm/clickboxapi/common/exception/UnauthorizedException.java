// Stand-in for the secure-mail service's client library (UnauthorizedException), which can't be had here: only the members this project calls.
package com.cz.cgm.clickboxapi.common.exception;

public class UnauthorizedException extends RuntimeException {
    public UnauthorizedException(String message) {
        super(message);
    }
}
