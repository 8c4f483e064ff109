package com.cz.cgm.clickboxserver.firebird;

import java.time.LocalDateTime;
import lombok.Data;

/** One incoming message row of the AIS table MEDINET_IN. */
@Data
public class MedinetInDto {
    /** The message as JSON. */
    private String datacb;
    /**
     * Each side is given twice: by name here and by cgmnumber below.
     */
    private String sender;
    private String receiver;
    private String cgmnumberSender;
    private String cgmnumberReceiver;
    private LocalDateTime date;
}
