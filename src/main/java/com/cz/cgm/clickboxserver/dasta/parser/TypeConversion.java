package com.cz.cgm.clickboxserver.dasta.parser;

import java.util.Map;
import java.util.Objects;

/**
 * Czech names of the DASTA "ur" codes (the kind of data a file carries).
 */
public class TypeConversion {
    /**
     * Map.of is immutable and keys are case-sensitive: "r" is not found and comes back unchanged.
     */
    private static final Map<String, String> UR_CZ = Map.of(
            "R", "Rutinní data o pacientovi",
            "S", "Statimová data o pacientovi",
            "V", "Vitální data o pacientovi",
            "O", "Ostatní data",
            "B", "Laboratorní bloky",
            "C", "Číselníky",
            "H", "Hygiena a epidemiologie",
            "T", "Technický test",
            "N", "Hlášení pracovní neschopnosti",
            "U", "Hlášení pro ÚZIS");

    /** Unknown codes are returned unchanged, null gives "". */
    public static String convertToCZ(String code) {
        if (Objects.isNull(code)) {
            return "";
        }
        // An unknown code is shown as the code itself.
        return UR_CZ.getOrDefault(code, code);
    }
}
