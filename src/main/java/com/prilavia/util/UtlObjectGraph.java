/*
 * Fills Java Bean graphs with random values through their setters, compares graphs deeply in two
 * ways, and walks a type's bean properties for a visitor. Population and the interface-driven
 * comparison both iterate public no-argument get methods declared on the caller's considered
 * classes. Population pairs each getter with a same-typed setter and then descends through the
 * getter's result. Paths and cycle state travel as parameters: a Stack of path entries, which
 * unwindStack renders as a dotted path, plus maps created fresh for each call that stop cycles.
 * Differences go to a DiffRecorder, which writes a table into the caller's StringBuffer, and the
 * static verbose flag is shared by every caller.
 */
package com.prilavia.util;

import com.eaio.uuid.UUID;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Utilities that use reflection to populate and compare object graphs which will traverse
 * down object getters for standard Java Beans
 */
public class UtlObjectGraph {
	/**
	 * The number of getters returning the same type that may be open at once along one population
	 * path. incrementCycleDepth returns the count from before the current getter, so with 2 a
	 * third nested getter of that type is skipped.
	 */
	private static int maxCycleDepth = 2;
	/**
	 * When true, population and both comparisons print each step and each skip to standard output.
	 * Being static, it affects every caller in the JVM at once.
	 */
	private static boolean verbose = false;
	/**
	 * A single shared instance used for built-in checks, random values and array boxing. It holds
	 * no per-call state.
	 */
	private static final BuiltInHandler builtInHandler = new BuiltInHandler();

	public static boolean isVerbose() {
		return verbose;
	}

	public static void setVerbose(boolean verbose) {
		UtlObjectGraph.verbose = verbose;
	}

	/**
	 * A default helper that adds nothing: no factories and no type parameters, so empty
	 * collections and maps stay empty. Every property is populated, and no custom instance is
	 * given, which leaves creation to the fallbacks in getRandomParameterValue.
	 */
	public static class BasePopulationHelper implements PopulationHelper {
		@Override
		public Collection<?> getFactoryObjects() {
			return null;
		}

		@Override
		public Class<?>[] getTypeParameters(Object o, Class<?> parameterizedType, Stack<String> getterStack) {
			return null;
		}

		@Override
		public boolean shouldPopulate(Class<?> type, Stack<String> getterStack, Random random) {
			return true;
		}

		@Override
		public Object getNewInstance(Class<?> type, Stack<String> getterStack, Random random) {
			return null;
		}
	}

	/**
	 * Uses the current time as seed and Object as the only considered class. Object declares
	 * getClass as its only get method and has no setClass, so this overload calls no setter.
	 */
	public static final void populateObject(Object o) throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		populateObject(o, System.currentTimeMillis(), Arrays.asList(Object.class), null);
	}

	/**
	 * Each given class or interface supplies the getters to populate. No helper is passed, so
	 * empty collections and maps stay empty.
	 */
	public static final void populateObject(Object o, Class<?>... consideredClasses) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		populateObject(o, System.currentTimeMillis(), Arrays.asList(consideredClasses), null);
	}

	public static final void populateObject(Object o, Collection<Class<?>> consideredClasses)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		populateObject(o, System.currentTimeMillis(), consideredClasses, null);
	}

	/**
	 * A time-seeded form that passes a helper for factories, type parameters and custom instances.
	 */
	public static final void populateObject(Object o, Collection<Class<?>> consideredClasses, PopulationHelper helper)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		populateObject(o, System.currentTimeMillis(), consideredClasses, helper);
	}

	/**
	 * Builds the factory table once, then starts the recursive walk with a fresh cycle map and a
	 * path stack rooted at the object's simple class name. A fixed seed fixes the Random that
	 * generated values draw from, though UUID values do not come from it.
	 */
	public static final void populateObject(Object o, long seed, Collection<Class<?>> consideredClasses,
			PopulationHelper helper) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Random random = new Random(seed);
		HashMap<String, Object> factories = new HashMap<>();
		if (helper != null) {
			Collection<?> factorySet = helper.getFactoryObjects();
			if (factorySet != null) {
				for (Object factory : factorySet) {
					// Every public no-argument method whose name starts with create is registered
					// under its return type's full name, and a later factory with the same return
					// type replaces an earlier one. getRandomParameterValue looks the factory up
					// by the property type's name and then calls create plus that type's simple
					// name, so a creator named any other way is registered but not called from
					// there.
					for (Method creator : factory.getClass().getMethods()) {
						if (creator.getReturnType() != null && creator.getName().startsWith("create")
								&& creator.getParameterTypes().length <= 0 && (creator.getModifiers() & Modifier.PUBLIC) != 0) {
							factories.put(creator.getReturnType().getName(), factory);
						}
					}
				}
			}
		}
		Stack<String> stack = new Stack<String>();
		stack.push(o.getClass().getSimpleName());
		populateObjectInternal(o, random, new HashMap<Class<?>, Integer>(), stack, consideredClasses, factories, helper);
	}

	/**
	 * Builds an array of 0 to maxLength-1 elements. Primitive component types go to the typed
	 * array builders, and other types are filled element by element through getRandomValue, which
	 * throws IllegalArgumentException for a type it has no generator for. maxLength must be
	 * positive, since Random.nextInt rejects zero.
	 */
	@SuppressWarnings("unchecked")
	public static final <T> Object createRandomArray(Class<T> clazz, int maxLength, Random random) {
		if (clazz.isPrimitive()) {
			return builtInHandler.createRandomPrimitiveArray(clazz, maxLength, random);
		} else {
			T[] newArray = (T[]) Array.newInstance(clazz, random.nextInt(maxLength));
			for (int i = 0; i < newArray.length; i++) {
				newArray[i] = BuiltInHandler.getRandomValue(clazz, random);
			}
			return newArray;
		}
	}

	/**
	 * Records one more open getter of this type and returns the count from before, which is 0 on
	 * first entry. populateObjectInternal compares that returned value with maxCycleDepth.
	 */
	private static Integer incrementCycleDepth(Class<?> clazz, HashMap<Class<?>, Integer> visited) {
		Integer cycleDepth = visited.get(clazz);
		if (cycleDepth == null) {
			cycleDepth = 0;
			visited.put(clazz, 1);
		} else {
			visited.put(clazz, cycleDepth + 1);
		}
		return cycleDepth;
	}

	/**
	 * Closes one open getter of this type and returns the count from before. Each increment in
	 * populateObjectInternal is matched by one call here, on both the skip path and the normal
	 * path. An entry left at zero acts like an absent one for the next increment, which also
	 * returns 0.
	 */
	private static Integer decrementCycleDepth(Class<?> clazz, HashMap<Class<?>, Integer> visited) {
		Integer cycleDepth = visited.get(clazz);
		if (cycleDepth == null || cycleDepth == 0) {
			throw new IllegalStateException("Negative cycle depth");
		} else {
			if (cycleDepth == 1) {
				visited.remove(clazz);
			}
			visited.put(clazz, cycleDepth - 1);
			return cycleDepth;
		}
	}

	/**
	 * The recursive fill step. Built-in values, including arrays of built-in or primitive types,
	 * are left as they are, and arrays of other types get their null slots filled. Collections and
	 * maps get random content only when empty and a helper supplies type parameters. Any other
	 * object is treated as a bean and walked getter by getter.
	 */
	@SuppressWarnings({ "unchecked" })
	private static final void populateObjectInternal(Object o, Random random, HashMap<Class<?>, Integer> visited,
			Stack<String> stack, Collection<Class<?>> consideredClasses, HashMap<String, Object> objectFactories,
			PopulationHelper helper) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// This check comes first, so a primitive array such as int[] returns here, because
		// handlesParam looks at the component type. Only object arrays reach the Object[] cast
		// below.
		if (builtInHandler.handlesParam(o.getClass())) {
			return;
		} else if (o.getClass().isArray()) {
			Object[] array = (Object[]) o;
			for (int i = 0; i < array.length; i++) {
				stack.push("[" + i + "]");
				// Existing elements are kept and only populated further. A null slot first gets a
				// new value of the component type.
				if (array[i] == null) {
					array[i] = getRandomParameterValue(o.getClass().getComponentType(), objectFactories, stack, helper,
							random);
				}
				populateObjectInternal(array[i], random, visited, stack, consideredClasses, objectFactories, helper);
				stack.pop();
			}
		} else if (o instanceof Collection) {
			Collection<Object> c = (Collection<Object>) o;
			// An empty set is filled through a list, and its elements go in only once populated, so
			// each is hashed by its final content.
			Collection<Object> elements = c instanceof Set && c.isEmpty() ? new ArrayList<Object>() : c;
			// Content is added only to an empty collection: 0 to 9 elements, typed by the first
			// type parameter from the helper. A non-empty collection keeps its elements, which are
			// only populated further.
			if (c.isEmpty()) {
				int size = random.nextInt(10);
				Class<?>[] params = helper == null ? null : helper.getTypeParameters(o, Collection.class, stack);
				if (params != null) {
					for (int i = 0; i < size; i++) {
						elements.add(getRandomParameterValue(params[0], objectFactories, stack, helper, random));
					}
				}
			}
			int i = 0;
			// Null elements are passed over and do not advance the index, so the {i} path entries
			// count only non-null elements.
			for (Object e : elements) {
				if (e == null) {
					continue;
				}
				stack.push("{" + i + "}");
				populateObjectInternal(e, random, visited, stack, consideredClasses, objectFactories, helper);
				stack.pop();
				i++;
			}
			// Copies the populated elements into the original set. Elements that are equal by then
			// collapse into one, so the set can end up smaller than the list.
			if (elements != c && !elements.isEmpty()) {
				c.addAll(elements);
			}
		} else if (o instanceof Map) {
			Map<Object, Object> map = (Map<Object, Object>) o;
			// An empty map gets 0 to 9 entries, typed by the helper's key and value parameters.
			// Each key is populated before it is put, so it is hashed by its final content, and a
			// key equal to an earlier one overwrites that entry.
			if (map.isEmpty()) {
				int size = random.nextInt(10);
				Class<?>[] params = helper == null ? null : helper.getTypeParameters(o, Map.class, stack);
				if (params != null) {
					for (int i = 0; i < size; i++) {
						Object key = getRandomParameterValue(params[0], objectFactories, stack, helper, random);
						Object value = getRandomParameterValue(params[1], objectFactories, stack, helper, random);
						stack.push("{Key " + i + "}");
						populateObjectInternal(key, random, visited, stack, consideredClasses, objectFactories, helper);
						stack.pop();
						map.put(key, value);
					}
				}
			}
			int i = 0;
			// Values, both existing and new, are populated after insertion, since only keys take
			// part in hashing. Null values are skipped and do not advance the index.
			for (Object e : map.values()) {
				if (e == null) {
					continue;
				}
				stack.push("{value " + i + "}");
				populateObjectInternal(e, random, visited, stack, consideredClasses, objectFactories, helper);
				stack.pop();
				i++;
			}
		} else {
			// In the bean case, each considered class or interface that the object's class extends
			// or implements contributes only the methods it declares itself. Inherited methods
			// come in only if their declaring type is also considered.
			for (Class<?> intf : consideredClasses) {
				if (!intf.isAssignableFrom(o.getClass())) {
					continue;
				}
				for (Method getter : intf.getDeclaredMethods()) {
					// A property qualifies when its getter is public, takes no arguments and
					// starts with get. Names ending in AsRaw, OrThrow or EmptyIfNull are left out,
					// and boolean getters starting with is are not included.
					if (getter.getReturnType() != null && getter.getName().startsWith("get")
							&& getter.getParameterTypes().length <= 0 && (getter.getModifiers() & Modifier.PUBLIC) != 0
							&& !getter.getName().endsWith("AsRaw") && !getter.getName().endsWith("OrThrow")
							&& !getter.getName().endsWith("EmptyIfNull")) {
						Method setter = null;
						// The setter must take exactly the getter's return type. A missing setter
						// leaves setter null, and the property is then only descended into, not
						// set.
						try {
							setter = intf.getMethod("set" + getter.getName().substring(3), getter.getReturnType());
						} catch (Exception e) {
						}
						final boolean builtIn = builtInHandler.handlesParam(getter.getReturnType());
						Class<?> paramClass = getter.getReturnType();
						stack.push(getter.getName() + "()");
						// Example with maxCycleDepth 2: Node.getParent() at the top returns count
						// 0 and proceeds, and the nested getParent() returns 1 and proceeds. The
						// next one returns 2 and is skipped, so two nested parents are created.
						Integer cycleDepth = incrementCycleDepth(paramClass, visited);
						// The helper is asked only once the depth check passes. A false answer
						// skips both setting and descending, and the count is undone before moving
						// on.
						if (cycleDepth >= maxCycleDepth
								|| (helper != null && !helper.shouldPopulate(paramClass, stack, random))) {
							decrementCycleDepth(paramClass, visited);
							stack.pop();
							continue;
						}
						// When a value can be generated, any existing value of a property with a
						// setter is overwritten by a fresh one.
						if (setter != null) {
							Object parameter = getRandomParameterValue(paramClass, objectFactories, stack, helper,
									random);
							// A null value, when no helper, factory, create method, constructor or
							// collection default fits, leaves the current property value
							// untouched.
							if (parameter != null) {
								if (verbose) {
									if (paramClass.isArray() && builtIn) {
										System.out.println("Setting "
												+ unwindStack(new StringBuffer(), stack)
												+ "."
												+ setter.getName()
												+ "( new"
												+ builtInHandler.arrayToList(parameter)
												+ ")");
									} else if (builtIn) {
										System.out.println("Setting " + unwindStack(new StringBuffer(), stack) + "."
												+ setter.getName() + "(" + parameter + ")");
									} else if (paramClass.isArray()) {
										System.out.println("Setting "
												+ unwindStack(new StringBuffer(), stack)
												+ "."
												+ setter.getName()
												+ "(new "
												+ paramClass.getComponentType().getSimpleName()
												+ "["
												+ Arrays.asList((Object[]) parameter).size()
												+ "]))");
									} else {
										System.out.println("Setting " + unwindStack(new StringBuffer(), stack) + "."
												+ setter.getName() + "(new " + paramClass.getSimpleName() + "())");
									}
								}
								try {
									// An exception thrown by the setter itself arrives as
									// InvocationTargetException and ends the whole population.
									// Only an IllegalAccessException is printed and passed over.
									setter.invoke(o, parameter);
								} catch (IllegalAccessException iae) {
									iae.printStackTrace();
								}
							} else if (verbose) {
								System.out.println("SKIPPED " + unwindStack(new StringBuffer(), stack) + "."
										+ setter.getName() + "(" + setter.getParameterTypes()[0].getSimpleName() + ")");
							}
						}
						// The getter is read back instead of reusing the generated parameter, so
						// the walk follows what the bean actually holds. Properties without
						// setters are still populated in place this way.
						if (!builtIn) {
							Object child = getter.invoke(o);
							if (child != null) {
								populateObjectInternal(child, random, visited, stack, consideredClasses,
										objectFactories, helper);
							}
						}
						// Undoes this getter's increment and path entry, keeping both balanced for
						// the next sibling.
						decrementCycleDepth(paramClass, visited);
						stack.pop();
					}
				}
			}
		}
	}

	/**
	 * Tries these ways of producing a value, in this order: the helper's instance, a random
	 * built-in value, an empty array, a factory's create<SimpleName>() method, a public
	 * no-argument create() on the type itself invoked with no target, a public no-argument
	 * constructor, and finally a standard Map, List, Set or Queue. Returns null when none of these
	 * applies.
	 */
	@SuppressWarnings("unchecked")
	private static Object getRandomParameterValue(Class<?> paramClass, HashMap<String, Object> objectFactories,
			Stack<String> stack, PopulationHelper helper, Random random) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		if (helper != null) {
			Object o = helper.getNewInstance(paramClass, stack, random);
			if (o != null) {
				return o;
			}
		}
		final boolean builtIn = builtInHandler.handlesParam(paramClass);

		if (builtIn) {
			return BuiltInHandler.getRandomValue(paramClass, random);
		} else if (paramClass.isArray()) {
			// An array gets 0 to 9 slots, all null. populateObjectInternal fills them later, when
			// it descends through the getter.
			return Array.newInstance(paramClass.getComponentType(), random.nextInt(10));
		} else {
			Object factory = objectFactories.get(paramClass.getName());
			Method factoryMethod = null;
			Class<?> factoryClass = null;
			if (factory != null) {
				try {
					// If there's a factory - try to get its create method
					factoryClass = factory.getClass();
					factoryMethod = factoryClass.getMethod("create" + paramClass.getSimpleName());
				} catch (Exception e) {
				}
			}
			// Runs both when no factory is registered and when the factory lacks the expected
			// method name. factory is reset to null so that the create() found on the type is
			// invoked with no target.
			if (factoryMethod == null) {
				// Fall back to a static create() method on the type itself
				factory = null;
				try {
					factoryClass = paramClass;
					factoryMethod = factoryClass.getMethod("create");
				} catch (Exception e) {
				}
			}

			if (factoryMethod != null) {
				return factoryMethod.invoke(factory);
			}

			if (factoryMethod == null) {
				// Interfaces have no constructor, so getConstructor throws for them, and abstract
				// types throw from newInstance. Both exceptions are caught, so such types fall
				// through to the collection defaults below.
				try {
					Constructor<?> constructor = paramClass.getConstructor();
					if (constructor != null) {
						return paramClass.newInstance();
					}
				} catch (Exception e) {
				}
			}

			// See if it's a built in Map, List, Set or Queue
			if (Map.class.isAssignableFrom(paramClass)) {
				return new HashMap<Object, Object>();
			} else if (List.class.isAssignableFrom(paramClass)) {
				return new ArrayList<Object>();
			} else if (Set.class.isAssignableFrom(paramClass)) {
				return new HashSet<Object>();
			} else if (Queue.class.isAssignableFrom(paramClass)) {
				return new LinkedBlockingQueue<Object>();
			}

			// No factories were found.
			return null;
		}
	}

	/**
	 * Compares the objects field by field through deepEquals and returns the differences as a
	 * tabular report, empty when none is found.
	 */
	public static <T> String diffObjects(T o1, T o2) {
		StringBuffer diffs = new StringBuffer();
		diffObjects(diffs, "", o1, o2);
		return diffs.toString();
	}

	/**
	 * The path is rooted at o1's simple class name, or at o2's when o1 is null.
	 */
	private static <T> boolean diffObjects(StringBuffer diffs, String prepend, T o1, T o2) {
		Stack<String> stack = new Stack<>();
		stack.push(o1 != null ? o1.getClass().getSimpleName() : (o2.getClass() != null ? o2.getClass().getSimpleName()
				: "Object"));
		return deepEquals(o1, o2, new IdentityHashMap<>(), stack, new DiffRecorder(UtlTableFormatter.Format.TABULAR, diffs));
	}

	/**
	 * Performs a deep comparison of two objects based on their interfaces.
	 * 
	 * @param o1
	 * @param o2
	 * @param diffSummary
	 * @param consideredClasses
	 * @return true if the objects are the same, false otherwise.
	 * @throws Exception
	 *             if any field cannot be accessed
	 */
	public static <T> boolean deepApiEquals(T o1, T o2, StringBuffer diffSummary,
			Collection<Class<?>> consideredClasses) throws Exception {
		return deepApiEquals(o1, o2, diffSummary, consideredClasses, null);
	}

	/**
	 * Performs a deep comparison of two objects based on their interfaces.
	 * 
	 * @param o1
	 * @param o2
	 * @param diffSummary
	 * @param consideredClasses
	 * @param comparatorFactory
	 * @return true if the objects are the same, false otherwise.
	 * @throws Exception
	 *             if any field cannot be accessed
	 */
	public static <T> boolean deepApiEquals(T o1, T o2, StringBuffer diffSummary,
			Collection<Class<?>> consideredClasses, ComparatorFactory comparatorFactory) throws Exception {
		return deepApiEquals(o1, o2, diffSummary, UtlTableFormatter.Format.TABULAR, consideredClasses, comparatorFactory);
	}

	/**
	 * Performs a deep comparison of two objects based on their interfaces.
	 * 
	 * @param o1
	 * @param o2
	 * @param diffSummary
	 * @param format
	 * @param consideredClasses
	 * @param comparatorFactory
	 * @return true if the objects are the same, false otherwise.
	 * @throws Exception
	 *             if any field cannot be accessed
	 */
	public static <T> boolean deepApiEquals(T o1, T o2, StringBuffer diffSummary, UtlTableFormatter.Format format,
			Collection<Class<?>> consideredClasses, ComparatorFactory comparatorFactory) throws Exception {
		// The recorder is flushed in finally, so the closing rule or table tag follows the last
		// difference even when a getter throws.
		Stack<String> stack = new Stack<>();
		DiffRecorder recorder = new DiffRecorder(format, diffSummary);
		try {
			// Both the already-compared map and the path stack start empty for each call. Cycle
			// detection therefore never spans separate comparisons, and recorded paths begin at
			// the first getter instead of at a class name as in diffObjects.
			return deepApiEqualsInternal(o1, o2, new HashMap<Object, HashSet<Object>>(), stack, recorder,
					consideredClasses, comparatorFactory);
		} finally {
			recorder.flush();
		}
	}

	/**
	 * A recursive comparison driven by the considered classes' getters. A comparator from the
	 * factory decides a value outright. Otherwise nulls, runtime classes, arrays, built-ins,
	 * enums, lists, queues, sets and maps are checked in that order, and any other object is
	 * compared getter by getter. When the recorder has a buffer, each difference is recorded and
	 * the walk goes on to collect them all; without one it returns false at the first.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> boolean deepApiEqualsInternal(T o1, T o2, HashMap<Object, HashSet<Object>> alreadyCompared,
			Stack<String> stack, DiffRecorder summary, Collection<Class<?>> consideredClasses,
			ComparatorFactory comparatorFactory) throws Exception {
		if (verbose) {
			System.out.println("Comparing: " + unwindStack(new StringBuffer(), stack));
		}
		if (o1 == null && o2 == null) {
			return true;
		}
		boolean treatNullAndEmptyArraysAsSame = false;
		// The comparator is looked up by the runtime class of whichever side is non-null, so it
		// may be handed one null argument. A result of 0 means equal, and nothing below that value
		// is descended into.
		if (comparatorFactory != null) {
			Comparator<T> comparator = (Comparator<T>) comparatorFactory.getComparator(o1 == null ? o2.getClass() : o1
					.getClass(), stack);
			if (comparator != null) {
				if (comparator.compare(o1, o2) != 0) {
					summary.recordDiff("Values Differ", stack, o1, o2);
					return false;
				}
				return true;
			}
			// Read only when no comparator applies to this value. It matters only when exactly one
			// side is null.
			treatNullAndEmptyArraysAsSame = comparatorFactory.treatEmptyAndNullArraysAsSame();
		}
		if ((o1 == null) != (o2 == null)) {
			// Example: a null value against new int[0] counts as equal here, while null against a
			// one-element array is still a Null Mismatch.
			if (treatNullAndEmptyArraysAsSame) {
				if (o1 != null && o1.getClass().isArray() && builtInHandler.arrayToList(o1).isEmpty()) {
					return true;
				} else if (o2 != null && o2.getClass().isArray() && builtInHandler.arrayToList(o2).isEmpty()) {
					return true;
				}
			}
			summary.recordDiff("Null Mismatch", stack, o1, o2);
			return false;
		} else if (o1 == null) {
			return true;
		}

		boolean same = true;

		// Runtime classes must match exactly, so an ArrayList and a LinkedList holding the same
		// items differ. This mismatch returns false even when recording continues.
		if (o1.getClass() != o2.getClass()) {
			summary.recordDiff("Type Mismatch", stack, o1.getClass(), o2.getClass());
			return false;
		} else if (o1.getClass().isArray()) {
			// Convert the array to a list so that we can compare it
			List<?> l1 = builtInHandler.arrayToList(o1);
			List<?> l2 = builtInHandler.arrayToList(o2);
			// Arrays of different sizes end the comparison of that array at once, whatever the
			// recorder. Arrays of the same size have their elements compared pairwise by index.
			if (l1.size() != l2.size()) {
				summary.recordDiff("Array Sizes Differ", stack, l1.size(), l2.size());
				return false;
			}
			for (int i = 0; i < l1.size(); i++) {
				stack.push("[" + i + "]");
				Object le1 = l1.get(i);
				Object le2 = l2.get(i);
				if (!deepApiEqualsInternal(le1, le2, alreadyCompared, stack, summary, consideredClasses,
						comparatorFactory)) {
					if (!summary.continueRecording()) {
						return false;
					} else {
						same = false;
					}
				}
				stack.pop();
			}
		} else if (builtInHandler.handlesParam(o1.getClass())) {
			// Arrays were checked above, so only single built-in values arrive here. They are
			// compared with their own equals, under which BigDecimal 1.0 and 1.00 differ because
			// the scale counts.
			if (!builtInHandler.equals(o1, o2)) {
				summary.recordDiff("Values Differ", stack, o1, o2);
				if (!summary.continueRecording()) {
					return false;
				} else {
					same = false;
				}
			}
		} else if (o1.getClass().isEnum()) {
			// Enum constants are singletons, so identity decides.
			if (!(o1 == o2)) {
				summary.recordDiff("Values Differ", stack, o1, o2);
				if (!summary.continueRecording()) {
					return false;
				} else {
					same = false;
				}
			}
		} else if (o1 instanceof List) {
			List<?> l1 = (List<?>) o1;
			List<?> l2 = (List<?>) o2;
			if (l1.size() != l2.size()) {
				summary.recordDiff("List Sizes Differ", stack, l1.size(), l2.size());
				if (!summary.continueRecording()) {
					return false;
				} else {
					same = false;
				}
			} else {
				// Lists are compared position by position only when their sizes match. A size
				// difference is recorded once, and no elements are compared.
				for (int i = 0; i < l1.size(); i++) {
					stack.push("get(" + i + ")");
					Object le1 = l1.get(i);
					Object le2 = l2.get(i);
					if (!deepApiEqualsInternal(le1, le2, alreadyCompared, stack, summary, consideredClasses,
							comparatorFactory)) {
						if (!summary.continueRecording()) {
							return false;
						} else {
							same = false;
						}
					}
					stack.pop();
				}
			}
		} else if (o1 instanceof Queue) {
			Queue<?> q1 = (Queue<?>) o1;
			Queue<?> q2 = (Queue<?>) o2;
			if (q1.size() != q2.size()) {
				summary.recordDiff("Queue Sizes Differ", stack, q1.size(), q2.size());
				if (!summary.continueRecording()) {
					return false;
				} else {
					same = false;
				}
			} else {
				// Both queues are walked in iterator order, in step. Equal sizes mean the second
				// iterator has an element for each element of the first.
				Iterator<?> q1I = q1.iterator();
				Iterator<?> q2I = q2.iterator();
				int i = 0;
				while (q1I.hasNext()) {
					stack.push("[" + i + "]");
					Object qe1 = q1I.next();
					Object qe2 = q2I.next();
					if (!deepApiEqualsInternal(qe1, qe2, alreadyCompared, stack, summary, consideredClasses,
							comparatorFactory)) {
						if (!summary.continueRecording()) {
							return false;
						} else {
							same = false;
						}
					}
					i++;
					stack.pop();
				}
			}
		} else if (o1 instanceof Set) {
			Set<?> s1 = (Set<?>) o1;
			Set<?> s2 = (Set<?>) o2;
			if (s1.size() != s2.size()) {
				summary.recordDiff("Set Sizes Differ", stack, s1.size(), s2.size());
				if (!summary.continueRecording()) {
					return false;
				} else {
					same = false;
				}
			} else {
				// Call the Set equals method to determine if the sets are truly equivalent
				if (!s1.equals(s2)) {
					// Set elements are compared with their own equals and hashCode, not deeply, so
					// beans inside a set are not walked getter by getter.
					summary.recordDiff("Sets differ", stack, s1, s2);
					if (!summary.continueRecording()) {
						return false;
					} else {
						same = false;
					}
				}
			}
		} else if (o1 instanceof Map) {
			Map<?, ?> m1 = (Map<?, ?>) o1;
			Map<?, ?> m2 = (Map<?, ?>) o2;
			if (m1.size() != m2.size()) {
				summary.recordDiff("Map Sizes Differ", stack, m1.size(), m2.size());
				if (!summary.continueRecording()) {
					return false;
				} else {
					same = false;
				}
			} else {
				// Each key of the first map is looked up in the second map. Since the sizes match,
				// a key missing from the second map yields null there, which becomes a Null
				// Mismatch unless the first map's value is null too. The path entry uses the key's
				// toString.
				for (Map.Entry<?, ?> entry : m1.entrySet()) {
					stack.push("get(" + entry.getKey() + ")");
					Object mv2 = m2.get(entry.getKey());
					if (!deepApiEqualsInternal(entry.getValue(), mv2, alreadyCompared, stack, summary,
							consideredClasses, comparatorFactory)) {
						if (!summary.continueRecording()) {
							return false;
						} else {
							same = false;
						}
					}
					stack.pop();
				}
			}
		} else {
			// Check to see if we've compared these 2 objects already
			boolean matchIntf = false;
			// Pairs are keyed by the objects' own equals and hashCode, not by identity. The pair
			// is recorded before its getters are walked, so meeting it again anywhere later in the
			// same comparison returns true instead of recursing forever.
			HashSet<Object> previousComparisons = alreadyCompared.get(o1);
			if (previousComparisons == null) {
				previousComparisons = new HashSet<>();
				alreadyCompared.put(o1, previousComparisons);
			}
			if (!previousComparisons.add(o2)) {
				if (verbose) {
					System.out.println("Already compared: " + unwindStack(new StringBuffer(), stack) + ": " + o1);
				}
			} else {
				// Each matching considered type contributes its own declared getters. An object
				// matching no considered type is not compared and counts as equal.
				for (Class<?> intf : consideredClasses) {
					if (!intf.isAssignableFrom(o1.getClass())) {
						continue;
					}
					matchIntf = true;
					for (Method method : intf.getDeclaredMethods()) {
						// Qualifying getters are public, take no arguments and start with get, and
						// names ending in OrThrow or Buffer are skipped. This filter differs from
						// the one used in population, so AsRaw and EmptyIfNull getters are
						// compared although they are never set.
						if (method.getReturnType() != null && method.getName().startsWith("get")
								&& !method.getName().endsWith("OrThrow") && !method.getName().endsWith("Buffer")
								&& method.getParameterTypes().length <= 0
								&& (method.getModifiers() & Modifier.PUBLIC) != 0) {
							// Both getters run before the path entry is pushed, so an exception
							// from either propagates out without this property on the path.
							Object f1 = method.invoke(o1);
							Object f2 = method.invoke(o2);
							stack.push(method.getName() + "()");
							if (!deepApiEqualsInternal(f1, f2, alreadyCompared, stack, summary, consideredClasses,
									comparatorFactory)) {
								if (!summary.continueRecording()) {
									return false;
								} else {
									same = false;
								}
							}
							stack.pop();
						}
					}
				}
				if (!matchIntf && verbose) {
					System.out.println("SKIPPED " + unwindStack(new StringBuffer(), stack)
							+ " No matching interfaces to consider");
				}
			}
		}

		return same;
	}

	/**
	 * Renders a path stack as one string, under the rules of the private overload.
	 */
	public static String unwindStack(Stack<String> stack) {
		StringBuffer sb = new StringBuffer();
		unwindStack(sb, stack);
		return sb.toString();
	}

	/**
	 * Joins entries with dots, except that an entry starting with [ is attached directly. An entry
	 * ending in () with a get or is prefix loses the prefix and the parentheses and has its first
	 * letter lowercased. Example: Order, getLines(), [2], getName() becomes Order.lines[2].name.
	 * Entries such as {0} or get(3) keep their text and are joined with a dot.
	 */
	private static StringBuffer unwindStack(StringBuffer buf, Stack<String> stack) {
		boolean first = true;
		String m;
		for (Iterator<String> mi = stack.iterator(); mi.hasNext();) {
			m = mi.next();
			if (!first) {
				if (!m.startsWith("[")) {
					buf.append(".");
				}
			}
			first = false;
			if (m.endsWith("()")) {
				if (m.startsWith("get") && m.length() > 3) {
					m = m.substring(3);
					m = m.substring(0, 1).toLowerCase().concat(m.substring(1, m.length() - 2));// Takeout 2 for ()
				} else if (m.startsWith("is") && m.length() > 2) {
					m = m.substring(2);
					m = m.substring(0, 1).toLowerCase().concat(m.substring(1, m.length() - 2));// Takeout 2 for ()
				}
			}
			buf.append(m);
		}
		return buf;
	}

	/**
	 * A field-by-field comparison with no recorder, so no report is built.
	 */
	public static <T> boolean deepEquals(T o1, T o2) {
		Stack<String> stack = new Stack<>();
		return deepEquals(o1, o2, new IdentityHashMap<>(), stack, null);
	}

	/**
	 * Compares objects by their declared fields through reflection, not through getters. Nulls,
	 * collections and maps, arrays and built-ins are settled first. Any other object has its
	 * non-static fields compared in declaration order, returning false at the first difference.
	 * With a recorder, a difference adds a row at the innermost level and one more at each
	 * enclosing level on the way out: a differing Order.customer.name gives rows for the two
	 * names, then the two customers, then the two orders.
	 */
	private static <T> boolean deepEquals(T o1, T o2, IdentityHashMap<Object, Set<Object>> visited, Stack<String> stack,
			DiffRecorder summary) {
		if (verbose) {
			System.out.println("Comparing: " + unwindStack(new StringBuffer(), stack));
		}

		if ((o1 == null) != (o2 == null)) {
			if (summary != null) {
				summary.recordDiff("Values Differ", stack, o1, o2);
			}
			return false;
		} else if (o1 == null) {
			return true;
		} else if (o1 instanceof Collection || o1 instanceof Map) {
			// Collections are compared element by element in iteration order and maps value by value
			// under each key, each through deepEquals, so beans inside are compared field by field.
			boolean same;
			if (o1 instanceof Map) {
				Map<?, ?> m1 = (Map<?, ?>) o1;
				same = o2 instanceof Map && m1.keySet().equals(((Map<?, ?>) o2).keySet());
				for (Iterator<?> keys = m1.keySet().iterator(); same && keys.hasNext();) {
					Object key = keys.next();
					stack.push("[" + key + "]");
					same = deepEquals(m1.get(key), ((Map<?, ?>) o2).get(key), visited, stack, summary);
					stack.pop();
				}
			} else {
				same = o2 instanceof Collection && ((Collection<?>) o1).size() == ((Collection<?>) o2).size();
				Iterator<?> i1 = ((Collection<?>) o1).iterator();
				Iterator<?> i2 = same ? ((Collection<?>) o2).iterator() : null;
				for (int i = 0; same && i1.hasNext(); i++) {
					stack.push("[" + i + "]");
					same = deepEquals(i1.next(), i2.next(), visited, stack, summary);
					stack.pop();
				}
			}
			if (!same && summary != null) {
				summary.recordDiff("Values Differ", stack, o1, o2);
			}
			return same;
		} else if (o1.getClass().isArray()) {
			// Arrays declare no fields, so they are compared as lists of their elements. An array
			// never equals a non-array.
			List<?> l2 = o2.getClass().isArray() ? builtInHandler.arrayToList(o2) : null;
			return deepEquals(builtInHandler.arrayToList(o1), l2, visited, stack, summary);
		} else if (builtInHandler.handlesParam(o1.getClass())) {
			// Built-in types are compared by value: their fields belong to the JDK, which Java 17
			// closes to reflection.
			if (!builtInHandler.equals(o1, o2)) {
				if (summary != null) {
					summary.recordDiff("Values Differ", stack, o1, o2);
				}
				return false;
			}
			return true;
		}

		// A pair met before is being compared or was found equal, so it counts as equal here. This
		// ends recursion through cyclic graphs, such as a child pointing back to its parent. Pairs
		// are told apart by identity, as the objects' own equals may not look at every field.
		if (!visited.computeIfAbsent(o1, k -> Collections.newSetFromMap(new IdentityHashMap<>())).add(o2)) {
			return true;
		}

		// Only fields declared by o1's own class are read; fields inherited from superclasses take
		// no part.
		for (Field field : o1.getClass().getDeclaredFields()) {
			// Ignore statics
			if ((field.getModifiers() & Modifier.STATIC) != 0)
				continue;

			// Needed to read private fields; o2's value is read through the same Field.
			field.setAccessible(true);
			try {
				try {
					stack.push(field.getName());
					Object f1 = field.get(o1);
					Object f2 = field.get(o2);
					// Primitive values arrive boxed, so equals applies. Double and Float treat NaN
					// as equal to NaN and 0.0 as different from -0.0.
					if (field.getType().isPrimitive()) {
						if (verbose) {
							System.out.println("Comparing: " + unwindStack(new StringBuffer(), stack));
						}
						if (!equals(f1, f2)) {
							if (summary != null) {
								summary.recordDiff("Values Differ", stack, o1, o2);
							}
							return false;
						}
					} else if (field.getType().isEnum()) {
						if (verbose) {
							System.out.println("Comparing: " + unwindStack(new StringBuffer(), stack));
						}
						if (!(f1 == f2)) {
							if (summary != null) {
								summary.recordDiff("Values Differ", stack, o1, o2);
							}
							return false;
						}
					} else if (field.getType().isArray() && f1 != null && f2 != null) {
						// A null array is compared by the last branch, as any other null.
						if (verbose) {
							System.out.println("Comparing: " + unwindStack(new StringBuffer(), stack));
						}
						List<?> l1 = builtInHandler.arrayToList(f1);
						List<?> l2 = builtInHandler.arrayToList(f2);
						if (l1.size() != l2.size()) {
							if (summary != null) {
								summary.recordDiff("Values Differ", stack, o1, o2);
							}
							return false;
						}
						for (int i = 0; i < l1.size(); i++) {
							stack.push("[" + i + "]");
							// Array elements go through deepEquals, so nested beans, collections
							// and arrays inside an array field are compared deeply.
							if (!deepEquals(l1.get(i), l2.get(i), visited, stack, summary)) {
								if (summary != null) {
									summary.recordDiff("Values Differ", stack, o1, o2);
								}
								stack.pop();
								return false;
							}
							stack.pop();
						}
					} else {
						if (deepEquals(f1, f2, visited, stack, summary)) {
							continue;
						} else {
							if (summary != null) {
								summary.recordDiff("Values Differ", stack, o1, o2);
							}
							return false;
						}
					}
				} catch (IllegalArgumentException e) {
					// o2 is not of o1's class, so it lacks the field and the two differ.
					if (summary != null) {
						summary.recordDiff("Values Differ", stack, o1, o2);
					}
					return false;
				} catch (IllegalAccessException e) {
					// An inaccessible field is printed and treated as equal, and the loop moves on
					// to the next field.
					e.printStackTrace();
				}
			} finally {
				// Pops the field name pushed above on every exit, including the early returns and
				// the continue.
				stack.pop();
			}
		}
		return true;
	}

	/**
	 * Null-safe equality: two nulls are equal, and otherwise o1's own equals decides.
	 */
	public static boolean equals(Object o1, Object o2) {
		return (o1 == null) ? (o2 == null) : o1.equals(o2);
	}

	/**
	 * Hooks into population. getFactoryObjects is read once per populateObject call, and
	 * getNewInstance is tried first for every generated value, with a null answer falling through
	 * to the built-in ways. getTypeParameters is asked only for empty collections and maps, with
	 * Collection.class or Map.class, and must give the element type at index 0, or the key and
	 * value types at 0 and 1. shouldPopulate can veto a property after the cycle check.
	 */
	public interface PopulationHelper {
		public Collection<?> getFactoryObjects();

		public Class<?>[] getTypeParameters(Object o, Class<?> parameterizedType, Stack<String> getterStack);

		public Object getNewInstance(Class<?> type, Stack<String> getterStack, Random random);

		public boolean shouldPopulate(Class<?> type, Stack<String> getterStack, Random random);
	}

	/**
	 * Hooks into deepApiEquals. A non-null comparator for a value's runtime class replaces all
	 * other checks for that value, with 0 meaning equal. treatEmptyAndNullArraysAsSame is read
	 * only when no comparator is given.
	 */
	public interface ComparatorFactory {
		public Comparator<?> getComparator(Class<?> type, Stack<String> getterStack);

		public boolean treatEmptyAndNullArraysAsSame();
	}

	/**
	 * Decides which types count as built-in values, makes random values for them and boxes arrays
	 * into lists. Population, both comparisons and the field visitor treat built-in types as
	 * leaves and never descend into them.
	 */
	public static class BuiltInHandler {
		/**
		 * Locales with a two-letter country code, the source for random Currency values.
		 */
		private final static ArrayList<Locale> LOCALES = new ArrayList<Locale>();
		/**
		 * Void is included, so handlesParam treats it as built-in.
		 */
		private final static HashSet<Class<?>> PRIMITIVE_WRAPPERS = new HashSet<>();
		/**
		 * Value types treated as leaves in addition to enums, primitives and wrappers. UUID here
		 * is the imported com.eaio type, not java.util.UUID.
		 */
		private final static HashSet<Class<?>> BUILT_IN_TYPES;
		static {
			PRIMITIVE_WRAPPERS.add(Boolean.class);
			PRIMITIVE_WRAPPERS.add(Character.class);
			PRIMITIVE_WRAPPERS.add(Byte.class);
			PRIMITIVE_WRAPPERS.add(Short.class);
			PRIMITIVE_WRAPPERS.add(Integer.class);
			PRIMITIVE_WRAPPERS.add(Long.class);
			PRIMITIVE_WRAPPERS.add(Float.class);
			PRIMITIVE_WRAPPERS.add(Double.class);
			PRIMITIVE_WRAPPERS.add(Void.class);
			for (Locale locale : Locale.getAvailableLocales()) {
				if (locale.getCountry() != null && locale.getCountry().length() == 2) {
					LOCALES.add(locale);
				}
			}
			BUILT_IN_TYPES = new HashSet<>();
			BUILT_IN_TYPES.add(String.class);
			BUILT_IN_TYPES.add(Date.class);
			BUILT_IN_TYPES.add(Currency.class);
			BUILT_IN_TYPES.add(BigInteger.class);
			BUILT_IN_TYPES.add(BigDecimal.class);
			BUILT_IN_TYPES.add(UUID.class);
		}

		/**
		 * An array is judged by its component type, one level deep only. String[] counts as
		 * built-in, while int[][] does not, because int[] is neither primitive nor listed.
		 */
		boolean handlesParam(Class<?> paramClass) {
			if (paramClass.isArray()) {
				paramClass = paramClass.getComponentType();
			}

			if (paramClass.isEnum() || paramClass.isPrimitive() || PRIMITIVE_WRAPPERS.contains(paramClass)) {
				return true;
			}

			if (BUILT_IN_TYPES.contains(paramClass)) {
				return true;
			}

			return false;
		}

		/**
		 * Generates a random value for a primitive, a wrapper, an enum, a listed built-in type or
		 * an array of those. Any other type throws IllegalArgumentException.
		 */
		@SuppressWarnings("unchecked")
		public static <T> T getRandomValue(Class<T> paramClass, Random random) {
			if (paramClass.isPrimitive() || PRIMITIVE_WRAPPERS.contains(paramClass)) {
				return (T) getRandomPrimitiveValue(paramClass, random);
			} else if (paramClass.isArray()) {
				// Primitive arrays have 0 to 9 elements. Other arrays also have 0 to 9, each
				// element generated recursively.
				if (paramClass.getComponentType().isPrimitive()) {
					return (T) builtInHandler.createRandomPrimitiveArray(paramClass.getComponentType(), 10, random);
				} else {
					T[] newArray = (T[]) Array.newInstance(paramClass.getComponentType(), random.nextInt(10));
					for (int i = 0; i < newArray.length; i++) {
						newArray[i] = (T) getRandomValue(paramClass.getComponentType(), random);
					}
					return (T) newArray;
				}
			} else if (paramClass.isEnum()) {
				try {
					final java.lang.reflect.Method valuesMethod = paramClass.getMethod("values");
					final T[] values = (T[]) valuesMethod.invoke(null);
					// An enum with no constants makes nextInt(0) throw, which is rethrown wrapped
					// in a RuntimeException.
					return values[random.nextInt(values.length)];
				} catch (Exception e) {
					throw new RuntimeException("Error introspecting enumeration", e);
				}
			} else if (paramClass == String.class) {
				// Strings are 1 to 9 printable characters long.
				return (T) randomString(random.nextInt(9) + 1, random);
			} else if (paramClass == Date.class) {
				// Dates fall between the epoch and Integer.MAX_VALUE milliseconds after it, about
				// 24.8 days.
				return (T) new Date(random.nextInt(Integer.MAX_VALUE));
			} else if (paramClass == Currency.class) {
				return (T) Currency.getInstance(LOCALES.get(random.nextInt(LOCALES.size() - 1)));
			} else if (paramClass == BigInteger.class) {
				final int signum = random.nextInt(2) - 1;
				byte[] mag = null;
				if (signum == 0) {
					mag = new byte[random.nextInt(3)]; // A zero signum requires an all-zero magnitude
				} else {
					// The magnitude has 0 to 19 bytes and is padded to one byte when empty. Its
					// leading byte is then forced into the range 1 to 126.
					mag = createRandomByteArray(20, random);
					if (mag.length == 0) {
						mag = new byte[1]; // BigInteger requires at least one item
					}
					mag[0] = (byte) random.nextInt(127); // Non-negative leading byte
					if (mag[0] == 0) {
						mag[0]++; // Ensure that it doesn't start with a 0
					}
				}
				return (T) new BigInteger(signum, mag);
			} else if (paramClass == BigDecimal.class) {
				final BigInteger bigInt = getRandomValue(BigInteger.class, random);
				// The scale is -9 to 9. For example, an unscaled -345 with scale 2 gives -3.45,
				// and with scale -2 it gives -34500.
				return (T) new BigDecimal(bigInt, random.nextInt(10) * (random.nextBoolean() ? -1 : 1));
			} else if (paramClass == UUID.class) {
				// Not drawn from random, so a fixed seed does not repeat UUID values.
				return (T) new UUID();
			} else {
				throw new IllegalArgumentException("Unable to generate value for type " + paramClass.getName());
			}
		}

		/**
		 * Each character is 32 plus nextInt(95), which gives codes 32 through 126.
		 */
		public final static String randomString(int len, Random random) {
			StringBuilder sb = new StringBuilder("");
			for (int i = 0; i < len; i++) {
				// Printable ASCII characters only
				sb.append((char) (32 + random.nextInt(95)));
			}
			return sb.toString();
		}

		/**
		 * Each wrapper shares its primitive's generator. Floating-point values lie in [0, 1). Byte
		 * values lie in -126 to 126 and short values in -32766 to 32766, because the magnitude
		 * stays below 127 or 32767 before the random sign is applied.
		 */
		static final Object getRandomPrimitiveValue(Class<?> paramClass, Random random) {
			if (paramClass == int.class || paramClass == Integer.class) {
				return random.nextInt();
			} else if (paramClass == boolean.class || paramClass == Boolean.class) {
				return random.nextBoolean();
			} else if (paramClass == double.class || paramClass == Double.class) {
				return random.nextDouble();
			} else if (paramClass == float.class || paramClass == Float.class) {
				return random.nextFloat();
			} else if (paramClass == long.class || paramClass == Long.class) {
				return random.nextLong();
			} else if (paramClass == byte.class || paramClass == Byte.class) {
				return (byte) (random.nextInt(127) * (random.nextBoolean() ? -1 : 1));
			} else if (paramClass == short.class || paramClass == Short.class) {
				return (short) (random.nextInt(32767) * (random.nextBoolean() ? -1 : 1));
			} else if (paramClass == char.class || paramClass == Character.class) {
				return (char) random.nextInt(1114111);
			}

			throw new IllegalArgumentException(paramClass + " is not a primitive type");
		}

		/**
		 * Dispatches by primitive component type; each builder makes between 0 and maxLength-1
		 * elements.
		 */
		final Object createRandomPrimitiveArray(Class<?> paramClass, int maxLength, Random random) {
			if (paramClass == int.class) {
				return createRandomIntArray(maxLength, random);
			} else if (paramClass == boolean.class) {
				return createRandomBooleanArray(maxLength, random);
			} else if (paramClass == double.class) {
				return createRandomDoubleArray(maxLength, random);
			} else if (paramClass == float.class) {
				return createRandomFloatArray(maxLength, random);
			} else if (paramClass == long.class) {
				return createRandomLongArray(maxLength, random);
			} else if (paramClass == byte.class) {
				return createRandomByteArray(maxLength, random);
			} else if (paramClass == short.class) {
				return createRandomShortArray(maxLength, random);
			} else if (paramClass == char.class) {
				return createRandomCharArray(maxLength, random);
			}

			throw new IllegalArgumentException(paramClass + " is not a primitive type");
		}

		/**
		 * Converts an array to a list, boxing primitive elements.
		 */
		private List<?> arrayToList(Object o) {
			if (o.getClass().isArray()) {
				final Class<?> paramClass = o.getClass().getComponentType();
				// Each primitive element is copied into a matching wrapper array, since
				// Arrays.asList of a primitive array would give a one-element list holding the
				// array itself.
				if (paramClass == int.class) {
					final int[] p = (int[]) o;
					final Integer[] rc = new Integer[p.length];
					for (int i = 0; i < p.length; i++) {
						rc[i] = p[i];
					}
					return Arrays.asList(rc);
				} else if (paramClass == boolean.class) {
					final boolean[] p = (boolean[]) o;
					final Boolean[] rc = new Boolean[p.length];
					for (int i = 0; i < p.length; i++) {
						rc[i] = p[i];
					}
					return Arrays.asList(rc);
				} else if (paramClass == double.class) {
					final double[] p = (double[]) o;
					final Double[] rc = new Double[p.length];
					for (int i = 0; i < p.length; i++) {
						rc[i] = p[i];
					}
					return Arrays.asList(rc);
				} else if (paramClass == float.class) {
					final float[] p = (float[]) o;
					final Float[] rc = new Float[p.length];
					for (int i = 0; i < p.length; i++) {
						rc[i] = p[i];
					}
					return Arrays.asList(rc);
				} else if (paramClass == long.class) {
					final long[] p = (long[]) o;
					final Long[] rc = new Long[p.length];
					for (int i = 0; i < p.length; i++) {
						rc[i] = p[i];
					}
					return Arrays.asList(rc);
				} else if (paramClass == byte.class) {
					final byte[] p = (byte[]) o;
					final Byte[] rc = new Byte[p.length];
					for (int i = 0; i < p.length; i++) {
						rc[i] = p[i];
					}
					return Arrays.asList(rc);
				} else if (paramClass == short.class) {
					final short[] p = (short[]) o;
					final Short[] rc = new Short[p.length];
					for (int i = 0; i < p.length; i++) {
						rc[i] = p[i];
					}
					return Arrays.asList(rc);
				} else if (paramClass == char.class) {
					final char[] p = (char[]) o;
					final Character[] rc = new Character[p.length];
					for (int i = 0; i < p.length; i++) {
						rc[i] = p[i];
					}
					return Arrays.asList(rc);
				}

				// An Object array is wrapped directly, as a fixed-size list backed by the array,
				// with no copy.
				return Arrays.asList((Object[]) o);
			} else {
				throw new IllegalArgumentException("Not an array:" + o.getClass());
			}
		}

		final char[] createRandomCharArray(int maxLength, Random random) {
			final char[] array = new char[random.nextInt(maxLength)];
			for (int i = 0; i < array.length; i++) {
				array[i] = (char) random.nextInt(1114111);
			}
			return array;
		}

		final long[] createRandomLongArray(int maxLength, Random random) {
			final long[] array = new long[random.nextInt(maxLength)];
			for (int i = 0; i < array.length; i++) {
				array[i] = random.nextLong();
			}
			return array;
		}

		final float[] createRandomFloatArray(int maxLength, Random random) {
			final float[] array = new float[random.nextInt(maxLength)];
			for (int i = 0; i < array.length; i++) {
				array[i] = random.nextFloat();
			}
			return array;
		}

		final double[] createRandomDoubleArray(int maxLength, Random random) {
			final double[] array = new double[random.nextInt(maxLength)];
			for (int i = 0; i < array.length; i++) {
				array[i] = random.nextDouble();
			}
			return array;
		}

		final int[] createRandomIntArray(int maxLength, Random random) {
			final int[] array = new int[random.nextInt(maxLength)];
			for (int i = 0; i < array.length; i++) {
				array[i] = random.nextInt();
			}
			return array;
		}

		final boolean[] createRandomBooleanArray(int maxLength, Random random) {
			final boolean[] array = new boolean[random.nextInt(maxLength)];
			for (int i = 0; i < array.length; i++) {
				array[i] = random.nextBoolean();
			}
			return array;
		}

		/**
		 * Also used by getRandomValue for BigInteger magnitudes; values lie in -126 to 126.
		 */
		public final static byte[] createRandomByteArray(int maxLength, Random random) {
			final byte[] array = new byte[random.nextInt(maxLength)];
			for (int i = 0; i < array.length; i++) {
				array[i] = (byte) (random.nextInt(127) * (random.nextBoolean() ? -1 : 1));
			}
			return array;
		}

		public final static short[] createRandomShortArray(int maxLength, Random random) {
			final short[] array = new short[random.nextInt(maxLength)];
			for (int i = 0; i < array.length; i++) {
				array[i] = (short) (random.nextInt(32767) * (random.nextBoolean() ? -1 : 1));
			}
			return array;
		}

		/**
		 * Each call site in this class has already ruled out a null o1.
		 */
		private boolean equals(Object o1, Object o2) {
			return o1.equals(o2);
		}
	}

	/**
	 * Returns the nearest entry that is not an index, which is the entry below the top when the
	 * top is a [i] or {i} entry. Example: Order, getLines(), [2] gives getLines(). An empty stack
	 * gives an empty string.
	 */
	public static String getLastGetter(Stack<String> stack) {
		if (stack.isEmpty()) {
			return "";
		}
		if (stack.peek().startsWith("{") || stack.peek().startsWith("[")) {
			return stack.get(stack.size() - 2);
		} else {
			return stack.peek();
		}
	}

	/**
	 * Delegates to BuiltInHandler.randomString, producing length characters in codes 32 to 126.
	 */
	public static String createRandomString(int length, Random random) {
		return BuiltInHandler.randomString(length, random);
	}

	/**
	 * Collects differences into the caller's StringBuffer as rows of Field, Source, Target and
	 * Comment, in CSV, TABULAR or HTML form. The header is written on the first difference and the
	 * footer only by flush, so a run without differences leaves the buffer untouched. A null
	 * buffer turns the recorder into a counter that also tells callers to stop at the first
	 * difference.
	 */
	private static class DiffRecorder extends UtlTableFormatter {
		final Format format;
		/**
		 * Counts every recorded difference, even when there is no buffer; the count gates both the
		 * header and the footer.
		 */
		int numDiffs = 0;
		final StringBuffer summary;
		final static String[] columnHeaders = { "Field", "Source", "Target", "Comment" };

		DiffRecorder(Format format, StringBuffer summary) {
			super(true);
			this.format = format;
			this.summary = summary;
		}

		/**
		 * True when there is a buffer. Comparisons then keep going to collect every difference
		 * instead of returning at the first.
		 */
		final boolean continueRecording() {
			return summary != null;
		}

		@SuppressWarnings("resource")
		final void recordDiff(String description, Stack<String> stack, Object value1, Object value2) {
			++numDiffs;
			if (summary == null) {
				return;
			}
			if (numDiffs == 1) {
				writeHeader();
			}

			// The Field column is the rendered path. Each value passes through the inherited
			// formatColumn before layout, and a null value is formatted as a String type.
			Object[] values = new Object[] { UtlObjectGraph.unwindStack(stack), value1, value2, description };
			for (int i = 0; i < values.length; i++) {
				values[i] = formatColumn(columnHeaders[i], values[i] == null ? String.class : values[i].getClass(),
						values[i], format);
			}
			final String formatStr = getRowFormatString(values, format);
			if (format == Format.TABULAR) {
				String[] stringValues = new String[values.length];
				int lines = 1;
				for (int i = 0; i < values.length; i++) {
					stringValues[i] = String.format(
							getColumnFormat(columnHeaders[i], values[i] != null ? values[i].getClass() : String.class,
									25), values[i]);
					// TABULAR cells are 25 wide, so a longer cell wraps. Example: with a
					// 60-character formatted cell, lines is ceil(60/25) = 3 and each column is cut
					// into slices 0-25, 25-50 and 50-60, with empty strings for shorter columns on
					// later lines.
					lines = Math.max(lines, (int) Math.ceil((double) stringValues[i].length() / 25.0));
				}
				if (lines > 1) {
					// If we have more than one line, we'll walk it line at a time
					for (int line = 0; line < lines; line++) {
						Object[] lineValues = new String[values.length];
						for (int i = 0; i < values.length; i++) {
							if (stringValues[i].length() > (line * 25)) {
								lineValues[i] = stringValues[i].substring(line * 25,
										Math.min((line + 1) * 25, stringValues[i].length()));
							} else {
								lineValues[i] = ""; // No value
							}
						}
						summary.append(String.format(formatStr, lineValues));
					}
				} else {
					summary.append(String.format(formatStr, values));
				}
			} else {
				summary.append(String.format(formatStr, values));
			}
		}

		/**
		 * Writes the closing rule or table tag only when at least one row was written. CSV has no
		 * footer.
		 */
		final void flush() {
			if (numDiffs > 0 && continueRecording()) {
				writeFooter();
			}
		}

		/**
		 * Begins the report with a newline. TABULAR gives right-aligned headings 25 wide between
		 * bars, followed by a rule of four dashed cells 25 wide. HTML opens the table, thead and
		 * tbody, and CSV gives comma-separated headings.
		 */
		final String writeHeader() {
			boolean first = true;
			summary.append("\n");
			if (format == Format.HTML) {
				summary
						.append(
								"<table border=\"1\" style=\"table-layout: fixed; width: 100%; word-wrap: break-word\">")
						.append(newline);
				summary.append("  <thead>\n").append(newline);
				summary.append("     <tr>").append(newline);
			}
			for (String columnHeader : columnHeaders) {
				switch (format) {
				case CSV:
					if (!first) {
						summary.append(',');
					}
					summary.append(columnHeader);
					break;
				case TABULAR:
					summary.append('|');
					summary.append(String.format("%25s", columnHeader));
					break;
				case HTML:
					summary.append("<th>").append(columnHeader).append("</th>");
					break;
				}
				first = false;
			}
			switch (format) {
			case CSV:
				summary.append(newline);
				break;
			case TABULAR:
				summary.append("|\n");
				for (int c = 0; c < columnHeaders.length; c++) {
					summary.append('+');
					for (int i = 0; i < 25; i++) {
						summary.append("-");
					}
				}
				summary.append("+").append(newline);
				break;
			case HTML:
				summary.append("     </tr>").append(newline);
				summary.append("  </thead>").append(newline);
				summary.append("  <tbody>").append(newline);
				break;
			}
			return summary.toString();
		}

		/**
		 * TABULAR repeats the header's dashed rule and HTML closes the table. The output goes
		 * straight into the summary buffer.
		 */
		final String writeFooter() {
			StringBuilder sb = new StringBuilder();
			switch (format) {
			case TABULAR:
				for (int c = 0; c < columnHeaders.length; c++) {
					summary.append('+');
					for (int i = 0; i < 25; i++) {
						summary.append("-");
					}
				}
				summary.append("+").append(newline);
				break;
			case HTML:
				summary.append("</table>").append(newline);
				break;
			}
			return sb.toString();
		}

		/**
		 * Fixes every column at 25 characters whatever its heading or type, matching the %25s
		 * cells and the wrapping width used here.
		 */
		@Override
		public int calculateFieldLength(String columnHeader, Class<?> columnType) {
			return 25;
		}

		/**
		 * Builds a String.format pattern with one placeholder per value. Example: four TABULAR
		 * values give |%25s|%25s|%25s|%25s| followed by the newline. HTML wraps each placeholder
		 * in td tags within a tr.
		 */
		public final String getRowFormatString(Object[] values, UtlTableFormatter.Format format) {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			if (format == Format.HTML) {
				sb.append("     <tr>");
			}
			for (int i = 0; i < values.length; i++) {
				switch (format) {
				case CSV:
					if (!first) {
						sb.append(',');
					}
					sb.append("%s");
					break;
				case TABULAR:
					sb.append('|');
					sb.append("%25s");
					break;
				case HTML:
					sb.append("<td>").append("%s").append("</td>");
					break;
				}
				first = false;
			}
			switch (format) {
			case CSV:
				sb.append(newline);
				break;
			case TABULAR:
				sb.append("|").append(newline);
				break;
			case HTML:
				sb.append("</tr>").append(newline);
				break;
			}
			return sb.toString();
		}

	}

	/**
	 * Visitor interface for visiting field accessors.
	 */
	public static interface FieldAccessorVisitor {
		/**
		 * Callback to visit a field
		 * 
		 * @param beanPath
		 *          A full bean path to the field (example foo.bar.name)
		 * @param methodStack
		 *          A stack of getter methods leading to the field (e.g. getFoo(), getBar(), getName()). The
		 *          methodStack is unwound as we exit the visitor method, so clone it if you want to retain a
		 *          snapshot of it.
		 * @return true to continue visiting the callee's children.
		 */
		public boolean visit(String beanPath, Stack<Method> methodStack);
	}

	/**
	 * Visits all bean fields of a given type.
	 * 
	 * @param type
	 *          the type whose fields are visited
	 * @param visitor
	 *          the visitor to call for each field
	 */
	public static final void visitBeanFields(Class<?> type, FieldAccessorVisitor visitor) {
		// Starts with empty stacks, so the visitor is never called for the root type itself, only
		// for the properties beneath it.
		visitFieldsInternal(type, new Stack<String>(), new Stack<Method>(), visitor);
	}

	/**
	 * A depth-first walk over bean properties by type, not by instance. Each property with a
	 * public no-argument get or is getter and a matching setter is visited with its rendered path
	 * and getter stack, then descended into by its return type. Read-only properties are skipped
	 * entirely, and a false answer from the visitor stops descent below that property only.
	 */
	@SuppressWarnings("unchecked")
	private static final void visitFieldsInternal(Class<?> type, Stack<String> beanPathStack,
			Stack<Method> methodStack, FieldAccessorVisitor visitor) {

		if (!beanPathStack.isEmpty()) {
			if (!visitor.visit(UtlObjectGraph.unwindStack(beanPathStack), methodStack)) {
				return;
			}
		}

		// Don't go down built in handled objects
		if (builtInHandler.handlesParam(type)) {
			return;
		}

		// Arrays, collections and maps are not traversed
		if (type.isArray()) {
			return;
		}

		if (Collection.class.isAssignableFrom(type)) {
			return;
		}

		if (Map.class.isAssignableFrom(type)) {
			return;
		}

		// A type already on the path is visited but not descended into again, which ends recursion
		// through a property of its own type, such as a parent node.
		for (int i = 0; i < methodStack.size() - 1; i++) {
			if (methodStack.get(i).getReturnType() == type) {
				return;
			}
		}

		// Iterate through getters
		for (Method getter : type.getMethods()) {
			// Look for getters (get/is[FieldName]()) - but lets not go down any AsRaw computed properties
			if (getter.getReturnType() != null && (getter.getName().startsWith("get") || getter.getName().startsWith("is"))
					&& getter.getParameterTypes().length <= 0 && (getter.getModifiers() & Modifier.PUBLIC) != 0
					&& !getter.getName().endsWith("AsRaw")) {
				Method setter = null;
				// Lets see if there's setter (e.g. set[FieldName]([Same Return Type as Getter]))
				try {
					// The setter name drops the is or get prefix, and the setter must take exactly
					// the getter's return type. For example, a boolean isActive() pairs with
					// setActive(boolean).
					setter = type.getMethod("set" + getter.getName().substring(getter.getName().startsWith("is") ? 2 : 3),
							getter.getReturnType());
				} catch (Exception e) {
				}

				// Recurse into the property's type
				final Class<?> paramClass = getter.getReturnType();
				beanPathStack.push(getter.getName() + "()");
				methodStack.push(getter);
				// Only a property with a setter reaches the visitor, since visiting happens at the
				// start of the recursive call. Both stacks are pushed either way and popped
				// together afterwards.
				if (setter != null) {
					visitFieldsInternal(paramClass, beanPathStack, methodStack, visitor);
				}
				beanPathStack.pop();
				methodStack.pop();
			}
		}
	}

}
