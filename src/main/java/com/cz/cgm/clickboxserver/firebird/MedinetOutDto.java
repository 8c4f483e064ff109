package com.cz.cgm.clickboxserver.firebird;

import lombok.Data;

/** One outgoing request row of the AIS table MEDINET_OUT. */
@Data
public class MedinetOutDto {
    /**
     * Integer, not int, so a row without an id stays null.
     */
    private Integer id;
    private String reference;
    /** The send request as JSON. */
    private String datacb;
}
