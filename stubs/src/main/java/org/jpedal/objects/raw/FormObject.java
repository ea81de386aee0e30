/* Stand-in for JPedal's org.jpedal.objects.raw.FormObject (JPedal is not served by any registry): a form field
   or annotation's values, read by key. This stand-in parses no forms, so it holds only what is put in it. */
package org.jpedal.objects.raw;

import java.util.HashMap;
import java.util.Map;

public class FormObject {
    private final Map<Integer, Integer> constants = new HashMap<Integer, Integer>();

    /** The constant stored under a key, or -1 when there is none. */
    public int getParameterConstant(int key) {
        Integer value = constants.get(key);
        return value == null ? -1 : value;
    }
}
