/*
 * Finds the stack frame of the code that called into a given class and formats it as
 * "[SimpleName:method:line]". getLocation scans the current thread's stack, and
 * getTraceElementInfo formats the chosen frame. getClassName walks outward through enclosing
 * classes when a class has no simple name.
 */
package com.telvovia.voipclient.common.utils;

public class MethodLocation {

    public static String getLocation(Class<?> classObject, int defaultIndex) {
        final String className = classObject.getName();
        final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        boolean found = false;
        for (int i = 0; i < stackTraceElements.length; ++i) {
            final StackTraceElement stackTraceElement = stackTraceElements[i];
            if (found) {
                // Prefix matching also covers nested and anonymous classes such as Foo$1. The
                // first frame after the given class's frames that belongs to another class is
                // returned.
                if (!stackTraceElement.getClassName().startsWith(className)) {
                    return getTraceElementInfo(stackTraceElement);
                }
            } else if (stackTraceElement.getClassName().startsWith(className)) {
                found = true;
            }
        }
        // When no such frame exists, the frame at defaultIndex is used if the stack is that deep;
        // otherwise the result is "[]".
        if (stackTraceElements.length > defaultIndex) {
            return getTraceElementInfo(stackTraceElements[defaultIndex]);
        }
        return "[]";
    }

    private static String getClassName(Class<?> classObject) {
        if (classObject != null) {
            if (!android.text.TextUtils.isEmpty(classObject.getSimpleName())) {
                return classObject.getSimpleName();
            }
            // Anonymous classes have an empty simple name, so the enclosing class supplies it;
            // reaching null ends the walk with "".
            return getClassName(classObject.getEnclosingClass());
        }
        return "";
    }

    private static String getTraceElementInfo(StackTraceElement element) {
        String info = "[]";
        try {
            Class<?> c = Class.forName(element.getClassName());
            info = "[" + getClassName(c) + ":" + element.getMethodName() + ":" + element.getLineNumber() + "]";
        } catch (ClassNotFoundException e) {
            // Ignore
        }
        return info;
    }
}
