// Stand-in for the secure-mail service's client library (SendMailRequest), which can't be had here: only the members this project calls.
package com.cz.cgm.clickboxapi.api.exchange;

import java.util.List;
import lombok.Data;

@Data
public class SendMailRequest {
    private String reference;
    private String transaction;
    private String type;
    private String sender;
    private String senderfirstname;
    private String senderlastname;
    private String sendergender;
    private String receiver;
    private String receiverfirstname;
    private String receiverlastname;
    private String receivergender;
    private String cgmnumber;
    private String subject;
    private String text;
    private String vxinstitutionuid;
    private String institutionkey;
    private String language;
    private List<AttachmentsRequest> attachments;
}
