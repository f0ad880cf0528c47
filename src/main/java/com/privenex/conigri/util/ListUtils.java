/*
 * Converts lists and arrays to display strings, parses comma-separated numbers into Long lists,
 * removes values from int arrays, concatenates arrays, and provides a comparator that orders ids
 * by a position table. The list overload of toStringClear and toListLong form a round trip: a Long
 * list 5, 7 becomes the text 5,7, and toListLong reads such text back. The helper methods are
 * static and share no state; only the comparator holds data, namely its position table.
 */
package com.privenex.conigri.util;

import android.text.TextUtils;
import android.util.LongSparseArray;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * helper class for array operations
 */
public class ListUtils {
    public static final String defaultSeparator = ", ";

    public static String toString(List<? extends Object> list) {
        return toString(list, "List", defaultSeparator, "");
    }

    public static String toString(List<? extends Object> list, String separator) {
        return toString(list, "List [", separator, "");
    }

    /**
     * The separator goes before every item except the first. A list a, b with preamble <,
     * separator ; and postamble > gives <a;b>. Null items print as null, and an empty list yields
     * just the preamble and postamble.
     */
    public static String toString(List<? extends Object> list, String preamble, String separator, String postamble) {
        String s = "";
        StringBuilder sb = new StringBuilder(preamble);

        for (int i = 0; i < list.size(); i++) {
            sb.append(s).append(list.get(i) + "");
            s = separator;
        }
        return sb.append(postamble).toString();
    }

    public static String toStringClear(Object[] objArr) {
        return toString(objArr, "", "");
    }

    public static String toStringClear(List<Long> objList) {
        return toStringClear(toStringArray(objList), "", "");
    }

    public static String toString(Object[] objArr) {
        return toString(objArr, "ObjectArray ", "");
    }

    public static String toString(int[] objArr) {
        return (output(Arrays.toString(objArr), "intArray ", ""));
    }

    public static String toString(long[] objArr) {
        return (output(Arrays.toString(objArr), "longArray ", ""));
    }

    public static String toString(Long[] objArr) {
        return (output(Arrays.toString(objArr), "", ""));
    }

    /**
     * Joins with a bare comma and no spaces, adding one after every element but the last, so 1, 2,
     * 3 becomes 1,2,3. An empty array yields only the preamble and postamble.
     */
    public static String toStringClear(Object[] objArr, String preamble, String postamble) {
        StringBuilder sb = new StringBuilder(preamble);
        int i = 1;

        for (Object a : objArr) {
            sb.append(a);
            if (i++ < objArr.length) {
                sb.append(",");
            }
        }
        return sb.append(postamble).toString();
    }

    /**
     * deepToString also expands nested arrays into their contents instead of printing array
     * identities.
     */
    public static String toString(Object[] objArr, String preamble, String postamble) {
        StringBuilder sb = new StringBuilder(preamble);

        sb.append(Arrays.deepToString(objArr));

        return sb.append(postamble).toString();
    }

    private static String output(String arrStr, String preamble, String postamble) {
        StringBuilder sb = new StringBuilder(preamble);
        sb.append(arrStr);

        return (sb.append(postamble).toString());
    }

    public static String[] toStringArray(List<? extends Object> sourceList) {
        // convert to array of strings
        String[] sArr = new String[sourceList.size()];

        for (int i = 0; i < sourceList.size(); i++) {
            sArr[i] = String.valueOf(sourceList.get(i));
        }
        return sArr;
    }

    /**
     * Null or empty input gives an empty list. Each piece is trimmed and empty pieces are skipped,
     * so " 5, ,7" yields [5, 7], while a non-numeric piece makes Long.valueOf throw
     * NumberFormatException.
     */
    public static List<Long> toListLong(String csv) {
        List<Long> longList = new ArrayList<>();
        if (!TextUtils.isEmpty(csv)) {
            String[] elements = csv.split(",");
            for (String element : elements) {
                String s = element.trim();
                if (!TextUtils.isEmpty(s)) {
                    longList.add(Long.valueOf(s));
                }
            }
        }
        return longList;
    }

    public static int[] strip(int[] arr1, int[] arr2) {
        List<Integer> res = new ArrayList<>();
        List<Integer> a = Arrays.asList((ListUtils.convert(arr1)));
        List<Integer> b = Arrays.asList((ListUtils.convert(arr2)));

        // The values are copied into a new ArrayList because a list from Arrays.asList has a fixed
        // size and would reject the removal.
        res.addAll(a); // now res has a's elements.
        // removeAll drops every occurrence of each value in arr2 and keeps the rest in order, so
        // strip({1,2,2,3},{2}) returns {1,3}.
        res.removeAll(b); // b's element is removed from res
        return (ListUtils.convert(res));
    }

    public static Integer[] convert(int[] arr1) {
        Integer[] res = new Integer[arr1.length];
        for (int i = 0; i < arr1.length; i++)
            res[i] = arr1[i];
        return res;
    }

    public static int[] convert(List<Integer> arr1) {
        int[] res = new int[arr1.size()];
        for (int i = 0; i < arr1.size(); i++)
            res[i] = arr1.get(i);
        return res;
    }

    /**
     * Combines different arrays to one array.
     */
    public static <T> T[] combine(T[]... arrays) {
        if (arrays.length == 0) {
            throw new IllegalArgumentException("Must supply at least 1 array to combine");
        }
        int totalSize = 0;

        for (T[] array : arrays) {
            totalSize += array.length;
        }
        // The result takes the first array's component type, so combining {a} and {b, c} gives a
        // length-3 array of that type. Elements of a later array that do not fit that type make
        // System.arraycopy throw ArrayStoreException.
        T[] finalArray = (T[])Array.newInstance(arrays[0].getClass().getComponentType(), totalSize);

        int currentPos = 0;
        for (T[] array : arrays) {
            System.arraycopy(array, 0, finalArray, currentPos, array.length);

            currentPos += array.length;
        }
        return finalArray;
    }

    public static class CustomOrderSparseComparator implements Comparator<Long> {
        private LongSparseArray<Integer> sorting = null;

        public CustomOrderSparseComparator(LongSparseArray<Integer> sortData) {
            sorting = sortData;
        }

        @Override
        public int compare(Long lhs, Long rhs) {
            int res = 0;

            // Without a table every pair compares as equal, so a stable sort keeps the input
            // order.
            if (sorting != null) {
                Integer posL = sorting.get(lhs);
                Integer posR = sorting.get(rhs);

                // entries without a position are sorted to the end
                if (posL != null || posR != null) {
                    // Ids without a position sort after those with one, and two ids without
                    // positions compare as equal. With positions {10:0, 20:1}, compare(20,10)
                    // returns 1, so 10 comes first; compare(30,10) also returns 1, so 30 goes
                    // last.
                    res = posL == null ? 1 : (posR == null ? -1 : posL - posR);
                }
            }
            return res;
        }

    }
}
