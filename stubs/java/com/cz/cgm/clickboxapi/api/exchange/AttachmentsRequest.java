// Stand-in for the secure-mail service's client library (AttachmentsRequest), which can't be had here: only the members this project calls.
package com.cz.cgm.clickboxapi.api.exchange;

import lombok.Data;

@Data
public class AttachmentsRequest {
    private String fileid;
    private String filename;
    private String filepath;
    private String repository;
    private boolean temporary;
}
