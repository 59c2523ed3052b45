package com.valtarex.vsi.utils;

import java.util.ArrayList;

/**
 * Null and zero-length inputs both count as invalid; element contents, including null entries, are
 * not checked.
 */
public class Validation {

    /*
     * Check to ensure that there is something in the array passed in.
     * 
     * @param list - Array of Objects @returns boolean
     */
    public static boolean isListValid(Object[] list) {
        return (list != null && list.length > 0);
    }

    /*
     * Check to ensure that there is something in the ArrayList passed in.
     * 
     * @param list - ArrayList @returns boolean
     */
    public static boolean isListValid(ArrayList list) {
        return (list != null && !list.isEmpty());
    }

}
