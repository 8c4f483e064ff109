// Stand-in for the secure-mail service's client library (SecureMailType), which can't be had here: only the members this project calls.
package com.cz.cgm.clickboxapi.dto;

public enum SecureMailType {
    SENDER, RECEIVER
}
