/*
 * Lists the names of a bean's variables of one kind, read from its type map, with an optional
 * prefix. Only the number, string, number array and string array kinds have public helpers.
 */
package com.norsavia.design.utils;

import com.norsavia.design.GAppBean;
import com.norsavia.design.variables.ResolvedVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DesignUtils {

    public static List<String> GetAllNumberVariables(GAppBean bean, String prefix) {
        return GetVariables(bean, ResolvedVariable.NUMBER, prefix);
    }

    public static List<String> GetAllNumberArrayVariables(GAppBean bean, String prefix) {
        return GetVariables(bean, ResolvedVariable.NUMBER_ARRAY, prefix);
    }

    public static List<String> GetAllStringVariables(GAppBean bean, String prefix) {
        return GetVariables(bean, ResolvedVariable.STRING, prefix);
    }

    public static List<String> GetAllStringArrayVariables(GAppBean bean, String prefix) {
        return GetVariables(bean, ResolvedVariable.STRING_ARRAY, prefix);
    }

    /**
     * @return the names of the bean's variables of that type, each after the prefix when there is one
     */
    private static List<String> GetVariables(GAppBean bean, int type, String prefix) {
        ArrayList<String> names = new ArrayList<>();
        // The TreeMap yields names in case-insensitive alphabetical order, so the results come
        // sorted that way.
        for (Map.Entry<String, Integer> var : bean.getVariableTypes().entrySet()) {
            // The Integer unboxes before ==, so this compares values rather than object identity.
            if (var.getValue() == type) {
                // The prefix is joined exactly as given: Tank. and level give Tank.level, while
                // Tank gives Tanklevel.
                names.add(prefix == null ? var.getKey() : prefix + var.getKey());
            }
        }
        return names;
    }
}
