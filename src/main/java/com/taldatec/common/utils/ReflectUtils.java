/*
 * Reflection helpers that read a field or call a method by name; invokeMethod lets exceptions
 * propagate, while getField and invokeMethodQuietly return null on any failure and print the trace
 * only in debug builds.
 */
package com.taldatec.common.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtils {

    public static Object getField(Object object, String fieldName) {
        try {
            // Searches only the runtime class, not superclasses, so an inherited field gives null,
            // as does a field whose value is null.
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            if (GlobalConfig.debug) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static Object invokeMethodQuietly(Object object, String methodName, Class<?>[] parameterTypes,
                                             Object[] args) {
        try {
            return invokeMethod(object, methodName, parameterTypes, args);
        } catch (Exception e) {
            if (GlobalConfig.debug) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static Object invokeMethod(Object object, String methodName, Class<?>[] parameterTypes,
                                      Object[] args) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // getMethod finds public methods only, inherited ones included, matching parameterTypes
        // exactly.
        Method method = object.getClass().getMethod(methodName, parameterTypes);
        return method.invoke(object, args);
    }

}
