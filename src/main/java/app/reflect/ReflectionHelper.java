package app.reflect;

import java.lang.reflect.Method;

/**
 * Reflection look-ups for hidden framework classes and methods. Each returns null instead of
 * throwing when the class or method is not there.
 */
public final class ReflectionHelper {
    private ReflectionHelper() {
    }

    /**
     * The class of the given fully qualified name, or null when it can't be loaded.
     */
    public static Class<?> findClass(String name) {
        if (name == null) {
            return null;
        }
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /**
     * The method of the given name and parameter types, declared by the class or one of its
     * superclasses, made accessible; null when the class is null or has no such method.
     */
    public static Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                final Method method = c.getDeclaredMethod(name, parameterTypes);
                try {
                    method.setAccessible(true);
                } catch (RuntimeException e) {
                    // not accessible: still returned, callers invoke public methods only
                }
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (LinkageError | SecurityException e) {
                return null;
            }
        }
        return null;
    }
}
