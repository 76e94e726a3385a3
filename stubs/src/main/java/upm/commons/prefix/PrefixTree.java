// Replacement of the maker's library, written from the project's calls.
package upm.commons.prefix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Maps prefixes ("areas") to values. An area may bound the length of the numbers it accepts, and
 * several areas may share a prefix. Fill it first; lookups are read-only and may run concurrently.
 */
public class PrefixTree<T> {
    private final Node<T> root = new Node<>();

    /**
     * Adds an area. minLen and maxLen bound the length of the whole looked-up number; null means
     * unbounded.
     */
    public void insertArea(String prefix, Integer minLen, Integer maxLen, T value) {
        Node<T> node = root;
        for (int i = 0; i < prefix.length(); i++) {
            node = node.children.computeIfAbsent(prefix.charAt(i), c -> new Node<>());
        }
        node.areas.add(new Area<>(minLen, maxLen, value));
    }

    /**
     * The value of the longest inserted prefix of number whose length bounds accept number.
     */
    public Optional<T> findArea(String number) {
        if (number == null || number.isEmpty()) {
            return Optional.empty();
        }
        int len = number.length();
        T found = null;
        Node<T> node = root;
        for (int i = 0; i < len && node != null; i++) {
            node = node.children.get(number.charAt(i));
            if (node != null) {
                for (Area<T> area : node.areas) {
                    if ((area.minLen == null || len >= area.minLen) && (area.maxLen == null || len <= area.maxLen)) {
                        found = area.value;
                        break;
                    }
                }
            }
        }
        return Optional.ofNullable(found);
    }

    private static final class Node<T> {
        final Map<Character, Node<T>> children = new HashMap<>();
        final List<Area<T>> areas = new ArrayList<>();
    }

    private record Area<T>(Integer minLen, Integer maxLen, T value) {
    }
}
