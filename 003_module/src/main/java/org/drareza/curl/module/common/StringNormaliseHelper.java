/*
 * Upper-cases the input, then replaces each character listed in the resource
 * "/stringSpecialCharacter.txt" with its mapped text.
 */
package org.drareza.curl.module.common;

import java.util.HashMap;

public class StringNormaliseHelper {
    /**
     * The map is reloaded on every call. Its keys are upper-cased by the loader, matching the
     * upper-cased input. Each hit replaces all occurrences at once, and any failure is rewrapped.
     */
    public static String ReplaceSpecialChar(String input) throws Exception {
        try {

            String value = input.toUpperCase();
            HashMap<String, String> specialChars = ResourceFileHelper.getMapFileValues(NameHelper.class, "/stringSpecialCharacter.txt");
            for (int i = 0; i < value.length(); i++) {
                String ithChar = value.substring(i, i+1);
                if (specialChars.containsKey(ithChar)) {
                    String replaceChar = specialChars.get(ithChar);
                    value = value.replace(ithChar, replaceChar);
                }
            }
            return value;

        } catch (Exception ex) {
            throw new Exception("Error in replacing special character", ex);
        }
    }
}
