package com.prilavia.lang;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class XFactory {

    /**
     * Creates a new pooled string factory
     *
     * @param pooledStringClass The class to created pooled object for
     * @param factoryName A unique factory name for pooled string create roots.
     * @param props Configuration properties. Typically, null.
     *
     * @return The new pool
     *
     * @throws RuntimeException if there is no pool for pooledStringClass
     */
    @SuppressWarnings("unchecked")
    public final static <T extends XString> IXStringFactory<T> createXPooledStringFactory(Class<T> pooledStringClass, String factoryName, Map<String,Object> props) throws RuntimeException {
        Method factoryMethod = null;
        try {
            // getMethod finds only public methods, including inherited ones, so newFactory(String,
            // Map) must be public on pooledStringClass or one of its superclasses.
            factoryMethod = pooledStringClass.getMethod("newFactory", String.class, Map.class);
        } catch (SecurityException e) {
            // SecurityException is already unchecked, so it is rethrown as is rather than wrapped.
            throw e;
        }
        catch (NoSuchMethodException e) {
            throw new RuntimeException("No newFactory(String, Map) method found for " + pooledStringClass, e);
        }

        try {
            // The null target works only if newFactory is static. The cast checks the raw
            // IXStringFactory type at runtime.
            return (IXStringFactory<T>)factoryMethod.invoke(null, factoryName, props);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Internal error creating " + pooledStringClass.getCanonicalName() + " factory factory: " + e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Internal error creating " + pooledStringClass.getCanonicalName() + " factory factory: " + e.getMessage(), e);
        } catch (InvocationTargetException e) {
            // Any exception thrown inside newFactory arrives wrapped here. The original stays in
            // the cause chain of the new exception.
            throw new RuntimeException("Internal error creating " + pooledStringClass.getCanonicalName() + " factory factory: " + e.getMessage(), e);
        }
    }
}
