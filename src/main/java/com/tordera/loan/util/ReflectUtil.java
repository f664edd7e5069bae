/*
 * Sets a field by name on an object through reflection. The search starts at the object's class,
 * walks up its superclasses, and forces access on any field that is not fully public.
 */
package com.tordera.loan.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 简化版的反射工具类.
 *
 */
public class ReflectUtil {

    protected static Field findField(Class clazz, String name) {
        Class searchType = clazz;
        // The loop stops before Object, so fields declared on Object are never found; a name
        // missing from the whole chain returns null.
        while (Object.class != searchType) {
            try {
                return searchType.getDeclaredField(name);
            } catch (NoSuchFieldException ex) {
                searchType = searchType.getSuperclass();
            }
        }
        return null;
    }

    protected static Field findFieldOnObject(Object object, String name) {
        return findField(object.getClass(), name);
    }

    public static void setField(Object target, String name, Object value) {
        Field field = findFieldOnObject(target, name);
        if (field == null) {
            throw new IllegalArgumentException("Could not find field [" + name + "] on target [" + target + "]");
        }
        makeAccessible(field);
        try {
            // A value of the wrong type makes set() throw IllegalArgumentException, which is not
            // caught here.
            field.set(target, value);
        } catch (IllegalAccessException ex) {
            // Should not happen since we checked for accessability
        }
    }

    protected static void makeAccessible(Field field) {
        // Access is forced when either the field or its declaring class is non-public, because
        // both must be public for plain reflective access.
        if (!Modifier.isPublic(field.getModifiers()) ||
                !Modifier.isPublic(field.getDeclaringClass().getModifiers())) {
            field.setAccessible(true);
        }
    }
}
