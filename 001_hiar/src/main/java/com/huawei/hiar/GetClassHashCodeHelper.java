/*
 * Loads a class by its full name and returns its identity hash code; if the class cannot be found,
 * it logs the error and returns 0.
 */
package com.huawei.hiar;

import android.util.Log;

public class GetClassHashCodeHelper {
    public static String TAG = GetClassHashCodeHelper.class.getSimpleName();

    public static int getClassHashCode(String name) {
        int hashCode = 0;
        try {
            Class<?> clazz = Class.forName(name);
            hashCode = clazz.hashCode();
        } catch (ClassNotFoundException ex) {
            Log.e(TAG, "GetClassHashCode: ", ex);
        }
        return hashCode;
    }
}
