package pl.pelritec.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.list.SetUniqueList;
import org.apache.commons.lang.StringUtils;

/**
 * Klasa implementująca często wykorzystywane funkcje z dziedziny tworzenia,
 * konwersji i przetwarzania list.
 * 
 */
public class ListUtils2 {

    /**
     * Keeps the first occurrence of each element, by equals, in order. SetUniqueList.decorate also
     * rewrites the passed list in place.
     */
    public static <T> List<T> toUniqueList(List<T> list) {
        List<T> newList = new ArrayList();
        newList.addAll(SetUniqueList.decorate(list));

        return newList;
    }

    /**
     * Usuwa puste i białe łańcuchy znakowe z listy
     * 
     * @param list oryginalna lista
     * @return nowa lista bez pustych i białych łańcuchów
     */
    public static List<String> removeBlankStrings(List<String> list) {
        List<String> newList = new ArrayList();

        // Null, empty and whitespace-only entries are dropped. The rest stay untrimmed, so " a"
        // and "a" both remain.
        for (String s : list) {
            if (!StringUtils.isBlank(s)) {
                newList.add(s);
            }
        }

        return newList;
    }

    /**
     * Normalizuje listę identyfikatorów. Usuwa puste i białe wartości i
     * duplikaty.
     * 
     * @param list oryginalna lista
     * @return nowa lista zawierająca unikalne identyfikatory
     */
    public static List<String> normalizeStrings(List<String> list) {
        // Deduplicating this fresh copy leaves the caller's list untouched. Example: ["x", " ",
        // "x", null, "y"] gives ["x", "y"].
        List<String> newList = removeBlankStrings(list);
        newList = toUniqueList(newList);
        return newList;
    }
}
