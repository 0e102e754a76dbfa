package com.prilavia.cli;

import com.prilavia.cli.annotations.Configured;
import com.prilavia.config.Config;
import com.prilavia.util.UtlDataTypes;
import com.prilavia.util.UtlReflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;

/**
 * Injects configuration into Configurable objects
 *
 */
public class ConfigInjector {

    private final Object configuredObj;

    /**
     * @param obj
     *            The object to populate
     */
    private ConfigInjector(Object obj) throws CliException {
        this.configuredObj = obj;
    }

    /**
     * Creates a new ConfigInjector for the specified object that has a configuration fields to be populated.
     * 
     * @param targetObject
     *            The object to populate
     * @return The injector
     */
    public static ConfigInjector createInjector(Object targetObject) throws CliException {
        return new ConfigInjector(targetObject);
    }

    /**
     * Populates the configured object from system config values
     * 
     * @throws CliException
     *             on error
     */
    public final void populate() throws CliException {

        try {

            Class<?> clazz = configuredObj.getClass();

            // Handle Fields:
            Collection<Field> fieldList = UtlReflection.collectAllFields(clazz);
            for (Field field : fieldList) {
                // The collected fields may include superclass fields, and all of them are checked
                // for @Configured.
                Configured cfgAnn = field.getAnnotation(Configured.class);
                if (cfgAnn != null) {

                    // Final and static fields are rejected because the value is written to this
                    // particular instance.
                    if ((field.getModifiers() & Modifier.FINAL) == Modifier.FINAL) {
                        throwException("Configured field must not be final", cfgAnn, clazz, field.getName());
                    }

                    if ((field.getModifiers() & Modifier.STATIC) == Modifier.STATIC) {
                        throwException("Configured field must not be static", cfgAnn, clazz, field.getName());
                    }

                    // The raw value is converted to the field's type later, by FieldValueApplier.
                    Object cfgVal = getCfgValue(cfgAnn, clazz, field, null);
                    if (cfgVal == null) continue;

                    boolean wasAccessible = field.isAccessible();
                    field.setAccessible(true);
                    new FieldValueApplier(configuredObj, field).applyParsedValue(cfgVal);
                    // The earlier accessibility is restored after the write so the field is left
                    // as it was found.
                    field.setAccessible(wasAccessible);

                }
            }

            // Handle Methods:
            Collection<Method> methodList = UtlReflection.collectAllMethods(clazz);
            for (Method method : methodList) {
                Configured cfgAnn = method.getAnnotation(Configured.class);
                if (cfgAnn != null) {

                    // Only single-argument void setters qualify. The value is converted to the
                    // setter's one parameter type before invoking it.
                    if (method.getReturnType() != void.class) {
                        throwException("Configured setter must return void", cfgAnn, clazz, method.getName());
                    }

                    if (method.getParameterTypes().length != 1) {
                        throwException("Configured setter must have exactly one argument", cfgAnn, clazz, method.getName());
                    }

                    Object cfgVal = getCfgValue(cfgAnn, clazz, null, method);
                    if (cfgVal == null) continue;
                    cfgVal = UtlDataTypes.convert(method.getParameterTypes()[0], cfgVal);

                    boolean wasAccessible = method.isAccessible();
                    method.setAccessible(true);
                    method.invoke(configuredObj, cfgVal);
                    method.setAccessible(wasAccessible);
                }
            }

        } catch (CliException e) {
            throw e;
        } catch (Throwable t) {
            // Any other failure, including reflection errors and exceptions thrown by a setter, is
            // wrapped so callers only need to handle CliException.
            throw new CliException(t);
        }
    }

    /**
     * Get the value of the configured property
     * 
     * @param cfgAnn
     *            The Configured annotation
     * @param clazz
     *            The owning class
     * @param field
     *            The field being configured (could be null)
     * @param method
     *            The method being configured (could be null)
     * @return The value
     * @throw {@link CliException} on error
     */
    private Object getCfgValue(Configured cfgAnn, Class<?> clazz, Field field, Method method) throws CliException {
        Object cfgVal = Config.getValue(cfgAnn.property());
        // The annotation default is consulted only when the config system has no value.
        if (cfgVal == null) {
            cfgVal = cfgAnn.defaultValue();
            // "<null>" marks that no default was given, so a required property with neither a
            // config value nor a default fails here.
            if (cfgAnn.required() && "<null>".equals(cfgVal)) {
                String pName = null;
                if (field != null) pName = field.getName();
                if (method != null) pName = method.getName();
                throwException("Configured property required but no value found", cfgAnn, clazz, pName);
            }
            if (Configured.NULL.equals(cfgVal)) return null;
        }
        return cfgVal;
    }

    /**
     * Throw an exception
     * 
     * @param msg
     *            The message
     * @param cfgAnn
     *            The Configured annotation describing the property
     * @param clazz
     *            The owning class
     * @param pName
     *            The property/field/method name
     * @throw {@link CliException}
     */
    private void throwException(String msg, Configured cfgAnn, Class<?> clazz, String pName) throws CliException {
        throw new CliException(msg + " (" + cfgAnn.property() + "): " + clazz.getName() + "." + pName);
    }

}
