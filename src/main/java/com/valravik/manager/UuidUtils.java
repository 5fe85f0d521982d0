/*
 * Expands 4- or 8-character UUID strings to full ones; other lengths go straight to
 * UUID.fromString.
 */
package com.valravik.manager;

import java.util.UUID;

/**
 * Utility class for parsing UUID strings.
 *
 */
class UuidUtils {

    static UUID parseUuid(String uuidString){
        if(uuidString.length() == 4){
            // For example, "180D" becomes "0000180D-0000-1000-8000-00805F9B34FB".
            return UUID.fromString("0000" + uuidString + "-0000-1000-8000-00805F9B34FB");
        }else if(uuidString.length() == 8){
            return UUID.fromString(uuidString + "-0000-1000-8000-00805F9B34FB");
        }
        return UUID.fromString(uuidString);
    }
}
