package com.prilavia.util;

import java.beans.Introspector;
import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflection utilities.
 */
public class UtlReflection {
	protected final static Object[] NO_ARGS = new Object[0];

	protected static final ConcurrentHashMap<Class<?>, Map<String, Method>> accessorCache = new ConcurrentHashMap<Class<?>, Map<String, Method>>();
	protected static final ConcurrentHashMap<Class<?>, Map<String, Method>> checkerCache = new ConcurrentHashMap<Class<?>, Map<String, Method>>();
	protected static final ConcurrentHashMap<Class<?>, Map<String, Method>> setterCache = new ConcurrentHashMap<Class<?>, Map<String, Method>>();

	/**
	 * Helper method to collect all non-public methods from a class and its super classes.
	 * 
	 * @param clazz
	 * @param target
	 *            The target collection to collect methods into.
	 */
	public static void collectNonPublicMethods(Class<?> clazz, Collection<Method> target) {
		for (Method m : clazz.getDeclaredMethods()) {
			// A method with no PUBLIC bit counts as non-public, so protected, package-private and
			// private methods are all collected.
			if ((m.getModifiers() & Modifier.PUBLIC) <= 0) {
				target.add(m);
			}
		}
		Class<?> superType = clazz.getSuperclass();
		// The walk stops before Object, so Object's own methods are never collected.
		if (superType != null && superType != Object.class) {
			collectNonPublicMethods(superType, target);
		}
	}

	public static Collection<Method> collectAllMethods(Class<?> clazz) {
		LinkedHashSet<Method> target = new LinkedHashSet<Method>();
		// Public methods come first, including inherited and interface ones. The set drops any
		// method that the non-public walk finds again.
		for (Method method : clazz.getMethods()) {
			if (method.getDeclaringClass() != Object.class) {
				target.add(method);
			}
		}
		collectNonPublicMethods(clazz, target);
		return target;
	}

	public static Collection<Field> collectAllFields(Class<?> clazz) {
		LinkedHashSet<Field> target = new LinkedHashSet<Field>();
		collectAllFields(clazz, target);
		return target;
	}

	public static void collectAllFields(Class<?> clazz, Collection<Field> target) {
		for (Field field : clazz.getDeclaredFields()) {
			target.add(field);
		}
		Class<?> superType = clazz.getSuperclass();
		// Fields from superclasses are added after the class's own fields, and Object is excluded.
		if (superType != null && superType != Object.class) {
			collectAllFields(superType, target);
		}
	}

	/**
	 * Retrieves the unwrapped return type for the given object and get property path.
	 * 
	 * @param type
	 * @param path
	 * @return the unwrapped type if found, or null
	 */
	public final static Class<?> getUnwrappedReturnType(final Class<?> type, final String path) {
		if (type == null) {
			return null;
		}

		if (UtlText.isNullOrEmpty(path)) {
			return type;
		}

		final Method m;
		// A path with no dot uses the cached map directly, which skips the split and the
		// recursion.
		if (path.indexOf('.') == -1) {
			m = getNonNestedAccessor(type, path);
		} else {
			m = getAccessor(type, 0, path.split("\\."));
		}

		if (m == null) {
			return null;
		}

		return m.getReturnType();
	}

	/**
	 * Retrieves the getter for the given property, or null to indicate the property is not supported. Property names for
	 * nested properties must be separated with a period (.).
	 * 
	 * @param type
	 *            The type of object for which the getter is required.
	 * @param property
	 *            The name of the property (may be nested).
	 * 
	 * @return Retrieves the getter <i>Method</i> for the requested property of null.
	 */
	public static Method getGetter(Class<?> type, String property) {
		if (property.indexOf('.') == -1) {
			return getNonNestedAccessor(type, property);
		} else {
			return getAccessor(type, 0, property.split("\\."));
		}
	}

	/**
	 * Checks if the given path exists for the given class.
	 * 
	 * @param type
	 * @param path
	 * @return true if the path is navigable, false if not
	 */
	public static boolean hasPath(final Class<?> type, final String path) {
		// An empty path refers to the type itself, so it always exists.
		if (path.equals("")) {
			return true;
		}

		Class<?> pathType = type;
		for (String pathComponent : path.split("\\.")) {
			Method getter = getGetter(pathType, pathComponent);
			if (getter == null) {
				// Interface types do not report Object's methods, so names such as getClass are
				// looked up on Object as a fallback.
				if (pathType.isInterface()) {
					getter = UtlReflection.getGetter(Object.class, pathComponent);
				}
				if (getter == null) {
					return false;
				}
			}
			// Navigation continues on the declared return type, not on the runtime type of any
			// value.
			pathType = getter.getReturnType();
		}
		return true;
	}

	/**
	 * Checks if the given path exists for the given object.
	 * 
	 * @param object
	 * @param path
	 * @return
	 */
	public static boolean hasPath(Object object, final String path) {
		if (object == null) {
			return false;
		}

		if (path.equals("")) {
			return true;
		}

		int dotLocation = path.indexOf(".");
		String pathComponent;
		String pathRemainder;

		if (dotLocation == -1) {
			pathComponent = path;
			pathRemainder = null;
		} else {
			pathComponent = path.substring(0, dotLocation);
			pathRemainder = path.substring(dotLocation + 1);
		}

		Object component = getProperty(object, pathComponent);

		// A null value cannot be navigated, so the check falls back to the declared types of the
		// object's class.
		if (component == null) {
			return hasPath(object.getClass(), path);
		}

		if (pathRemainder != null) {
			return hasPath(component, pathRemainder);
		}

		return true;
	}

	/**
	 * Retrieves a property value from the given object.
	 * 
	 * @param object
	 *            The object
	 * @param path
	 *            The path to the property.
	 * @return null if the requested property is not supported or its value at the time of access
	 */
	public static <T> T getProperty(final Object object, final String path) {
		if (path.indexOf('.') == -1) {
			return getNonNestedProperty(object, path);
		} else {
			return getProperty(object, 0, path.split("\\."));
		}
	}

	/**
	 * Sets a none nested property value within a bean. The setter for the property is looked up on the object's class and
	 * the value is converted into the argument type of that setter.
	 * 
	 * @param object
	 *            The target object.
	 * @param property
	 *            The property name.
	 * @param value
	 *            The value to set. Conversion will be applied for java data types.
	 * 
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static void setNonNestedProperty(final Object object, final String property, Object value)
			throws NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		if (object == null) {
			throw new IllegalArgumentException("Target object cannot be null");
		}
		if (property == null) {
			throw new IllegalArgumentException("Property name cannot be null");
		}

		final Method m = getSetters(object.getClass()).get(property);
		if (m == null) {
			throw new NoSuchMethodException("No property '" + property + "' found for '" + object.getClass().getSimpleName());
		}

		// A null is passed through unchanged for reference parameters. For a primitive parameter
		// it is rejected instead of failing inside invoke.
		if (value == null) {
			if (m.getParameterTypes()[0].isPrimitive()) {
				throw new IllegalArgumentException("Can't set property '" + property + "' with type '"
						+ m.getParameterTypes()[0].getSimpleName() + "' to null");
			}
		} else {
			// The value is converted to the setter's single parameter type, for example a String
			// to an int.
			value = UtlDataTypes.convert(m.getParameterTypes()[0], value);
		}

		m.invoke(object, value);
	}

	/**
	 * Retrieves a property value from the given object.
	 * 
	 * @param object
	 *            The object
	 * @param pathOffset
	 *            The offset to start at in path
	 * @param path
	 *            The path to the field.
	 * @return null if the requested field is not supported or its value at the time of access
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getProperty(final Object object, int pathOffset, final String... path) {
		if (object == null) {
			return null;
		}

		// A null at any point along the path ends the walk and returns null, so a missing property
		// cannot be told apart from a null value.
		final Object value = getNonNestedProperty(object, path[pathOffset]);
		if (value == null) {
			return null;
		}

		if (path.length - 1 == pathOffset) {
			return (T) value;
		}

		pathOffset++;
		return getProperty(value, pathOffset, path);
	}

	/**
	 * Retrieves a property value from the given object.
	 * 
	 * @param object
	 *            The object
	 * @param field
	 *            The field.
	 * @return null if the requested field is not supported or its value at the time of access
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getNonNestedProperty(final Object object, final String field) {
		if (object == null) {
			return null;
		}

		final Method m = getAccessors(object.getClass()).get(field);
		// If a matching hasXXX() method returns false, the getter is not called and null is
		// returned.
		if (m != null && getHasPropertyCheckerValue(object, field)) {
			try {
				return (T) m.invoke(object, NO_ARGS);
			} catch (Exception e) {
				throw new RuntimeException("Error accessing property '" + field + " on '" + object.getClass().getSimpleName()
						+ "': " + e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * Retrieves a hasXXX() value (if present). Returns true if no has method was found.
	 * 
	 * @param object
	 * @param name
	 * @return true if the field is present, false otherwise
	 */
	public final static boolean getHasPropertyCheckerValue(final Object object, final String name) {
		final Method m = getNonNestedChecker(object.getClass(), name);
		if (m != null) {
			try {
				// A checker is only registered when it returns primitive boolean, so this unboxing
				// cannot see a null.
				return (Boolean) m.invoke(object);
			} catch (Exception e) {
				throw new RuntimeException("Error invoking field checker " + m.toString());
			}
		} else {
			return true;
		}
	}

	/**
	 * @param type
	 * @param path
	 * @param pathOffset
	 * @return Getter method of the property or null
	 */
	protected static Method getAccessor(Class<?> type, int pathOffset, String... path) {
		Method accessor = getNonNestedAccessor(type, path[pathOffset]);

		// This is the same Object fallback for interfaces that hasPath uses, applied to each
		// segment of the path.
		if (accessor == null && type.isInterface()) {
			accessor = UtlReflection.getNonNestedAccessor(Object.class, path[pathOffset]);
		}

		if (accessor == null) {
			return null;
		}

		if (path.length - 1 == pathOffset) {
			return accessor;
		} else {
			return getAccessor(accessor.getReturnType(), ++pathOffset, path);
		}
	}

	/**
	 * @param type
	 * @param field
	 * 
	 * @return Getter method of the property or null
	 */
	public static Method getNonNestedAccessor(Class<?> type, String field) {
		return getAccessors(type).get(field);
	}

	/**
	 * @param type
	 * @param field
	 * 
	 * @return hasXXX() method of the property or null
	 */
	public static Method getNonNestedChecker(Class<?> type, String field) {
		return getCheckers(type).get(field);
	}

	/**
	 * @param type
	 * @return Map of Getter methods for fields on the object
	 */
	private final static Map<String, Method> getAccessors(Class<?> type) {
		// The check and the load are not atomic, so two threads may both load the same type. The
		// second put replaces the first with an equivalent map.
		Map<String, Method> methods = accessorCache.get(type);
		if (methods != null) {
			return methods;
		}
		UtlReflection.loadAccessors(type);
		return accessorCache.get(type);
	}

	/**
	 * @param type
	 * @return Map of hasXXX() methods for fields on the object
	 */
	private final static Map<String, Method> getCheckers(Class<?> type) {
		Map<String, Method> methods = checkerCache.get(type);
		if (methods != null) {
			return methods;
		}
		// A single load fills all three caches, so the checker map exists after it runs even when
		// it is empty.
		UtlReflection.loadAccessors(type);
		return checkerCache.get(type);
	}

	/**
	 * @param type
	 * @return Map of setter methods for fields on the object
	 */
	private final static Map<String, Method> getSetters(Class<?> type) {
		Map<String, Method> methods = setterCache.get(type);
		if (methods != null) {
			return methods;
		}
		UtlReflection.loadAccessors(type);
		return setterCache.get(type);
	}

	/**
	 * Loads all getters, checkers and setters for the given type.
	 * 
	 * @param type
	 *            The type to load field accessors for.
	 */
	private final static void loadAccessors(Class<?> type) {
		Map<String, Method> checkers = new HashMap<String, Method>();
		Map<String, Method> setters = new HashMap<String, Method>();
		Map<String, Method> methods = new HashMap<String, Method>();

		for (Method method : type.getMethods()) {
			String methodName = method.getName();
			// The name must be at least 4 characters, so a bare "set" is not treated as a setter.
			// Each property is stored under both the raw suffix and its decapitalized form, for
			// example "Name" and "name".
			if ((methodName.length() >= 4) && methodName.startsWith("set") && (method.getParameterTypes().length == 1)) {
				String property = method.getName().substring(3);
				setters.put(property, method);
				setters.put(Introspector.decapitalize(property), method);
			}
			if (method.getParameterTypes() == null || method.getParameterTypes().length <= 0) {
				// Getters ending in these suffixes are excluded from the property map, so they are
				// never treated as properties.
				if (method.getName().endsWith("OrThrow") || method.getName().endsWith("EmptyIfNull") || method.getName().endsWith("AsRaw")) {
					continue;
				}
				if ((methodName.length() >= 4) && methodName.startsWith("get")) {
					String property = method.getName().substring(3);
					methods.put(property, method);
					methods.put(Introspector.decapitalize(property), method);
				} else
				// an isXXX() accessor doesn't replace an already registered property
				if ((methodName.length() >= 3) && methodName.startsWith("is")) {
					String property = method.getName().substring(2);
					// Only the raw suffix is checked here. A getter already registered under the
					// same name wins, but only if it was seen first in getMethods order.
					if (methods.containsKey(property)) {
						continue;
					} else {
						methods.put(property, method);
						methods.put(Introspector.decapitalize(property), method);
					}
				} else if ((methodName.length() >= 4) && ((method.getReturnType() == boolean.class) & methodName.startsWith("has"))) {
					String property = method.getName().substring(3);
					checkers.put(property, method);
					checkers.put(Introspector.decapitalize(property), method);
				}
			}
		}
		checkers = Collections.unmodifiableMap(checkers);
		methods = Collections.unmodifiableMap(methods);

		accessorCache.put(type, methods);
		checkerCache.put(type, checkers);
		// The setter map is not wrapped as unmodifiable, unlike the other two maps.
		setterCache.put(type, setters);
	}

	/**
	 * Retrieves the properties available for the given type.
	 * 
	 * @param type
	 * @return Set<String> properties
	 */
	public final static Set<String> getProperties(Class<?> type) {
		return new HashSet<String>(getAccessors(type).keySet());
	}

	/**
	 * Retrieves the decamelcased properties available for the given type.
	 * 
	 * @param type
	 * @return Set<String> Decamelcased properties
	 */
	public final static Set<String> getDecamelcasedProperties(Class<?> type) {
		HashSet<String> properties = new HashSet<String>();
		for (String property : getAccessors(type).keySet()) {
			properties.add(Introspector.decapitalize(property));
		}
		return properties;
	}

	/**
	 * Retrieves the non-object properties available for the given type.
	 * 
	 * @param type
	 * @return Set<String> properties
	 */
	public final static Set<String> getNonObjectProperties(Class<?> type) {
		HashSet<String> rc = new HashSet<String>(getAccessors(type).keySet());
		// This removes inherited Object properties such as "class" (from getClass).
		rc.removeAll(getAccessors(Object.class).keySet());
		return rc;
	}

	/**
	 * Retrieves the decamelcased non-object properties available for the given type.
	 * 
	 * @param type
	 * @return Set<String> properties
	 */
	public final static Set<String> getDecamelCasedNonObjectProperties(Class<?> type) {
		HashSet<String> rc = new HashSet<String>(getDecamelcasedProperties(type));
		rc.removeAll(getDecamelcasedProperties(Object.class));
		return rc;
	}

	/**
	 * Retrieves the declared properties for the given type only.
	 * 
	 * @param type
	 * @return Set<String> properties
	 */
	public static Set<String> getDeclaredProperties(Class<?> type) {
		HashSet<String> properties = new HashSet<String>();
		for (Method method : type.getDeclaredMethods()) {
			String methodName = method.getName();
			// Only the methods declared on this type are scanned, and neither parameters nor
			// return types are checked.
			if ((methodName.length() >= 4) && methodName.startsWith("get")) {
				String property = Introspector.decapitalize(method.getName().substring(3));
				properties.add(property);
			} else if ((methodName.length() >= 3) && methodName.startsWith("is")) {
				String property = Introspector.decapitalize(method.getName().substring(2));
				properties.add(property);
			}
		}
		return properties;
	}

	/**
	 * Appends the method with its code source.
	 * 
	 * @param method
	 * @param builder
	 */
	public static void appendMethodAndCodeSource(final Method method, final StringBuilder builder) {
		builder.append(method.toString());
		URL codesource = null;
		try {
			// Any failure while finding the code source, such as a null protection domain or code
			// source, is reported as an unknown source.
			codesource = method.getDeclaringClass().getProtectionDomain().getCodeSource().getLocation();
		} catch (Throwable t) {
		}
		builder.append(" [");
		if (codesource == null) {
			builder.append("unknown code source");
		} else if (codesource.getProtocol().equalsIgnoreCase("file")) {
			try {
				// A file URL is shown as a platform file path, and the raw URL is used if it
				// cannot be converted.
				builder.append(new File(codesource.toURI()));
			} catch (URISyntaxException e) {
				builder.append(codesource);
			}
		} else {
			builder.append(codesource);
		}
		builder.append("]");
	}

	/**
	 * Returns the method on the given class or performs up it's ancestors to return one.
	 * 
	 * @param type
	 * @param name
	 * @param parameterTypes
	 * 
	 * @return a Method or null
	 */
	public static Method getMethod(Class<?> type, String name, Class<?>... parameterTypes) {
		for (final Method method : collectAllMethods(type)) {
			// The first match wins. Public methods are checked before non-public ones, and
			// parameter types must be exactly identical, with no subtype or boxing matches.
			if (method.getName().equals(name) && signatureMatch(method.getParameterTypes(), parameterTypes)) {
				return method;
			}
		}
		return null;
	}

	private final static boolean signatureMatch(final Class<?>[] s1, final Class<?>[] s2) {
		if (s1 == null && s2 == null) {
			return true;
		}
		if ((s1 == null) != (s2 == null)) {
			return false;
		}
		if (s1.length != s2.length) {
			return false;
		}
		for (int i = 0; i < s1.length; ++i) {
			if (s1[i] != s2[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Retrieve an annotation from a method. If none is found, it looks for the same method in the superclasses of the
	 * method's declaring class.
	 * 
	 * @param method
	 * 
	 * @param annotationClass
	 * 
	 * @return a valid annotation or null
	 */
	public static <T extends Annotation> T getAnnotation(Method method, Class<T> annotationClass) {
		if (method.isAnnotationPresent(annotationClass)) {
			return method.getAnnotation(annotationClass);
		}

		if (method.getDeclaringClass().getSuperclass() != null) {
			try {
				// Only public methods of the superclass are found by this lookup, and the search
				// moves up one level per recursion.
				Method m = method.getDeclaringClass().getSuperclass().getMethod(method.getName(), method.getParameterTypes());
				return getAnnotation(m, annotationClass);
			} catch (NoSuchMethodException nsme) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns true if the given method is annotated with supplied annotation class.
	 * 
	 * @param method
	 * @param annotationClass
	 * 
	 * @return true if annotation is present, false otherwise
	 */
	public static boolean isAnnotationPresent(Method method, Class<? extends Annotation> annotationClass) {
		return (getAnnotation(method, annotationClass) != null);
	}

}
