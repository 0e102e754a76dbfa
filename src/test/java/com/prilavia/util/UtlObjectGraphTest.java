/*
 * Tests reflection on bean properties and the object-graph helpers: reading and setting nested
 * paths, filling a bean graph with seeded random values, and comparing graphs through deepEquals,
 * diffObjects and deepApiEquals. Graphs built from the same seed must compare equal. A change
 * anywhere in the graph, in an array, list, map or cycle, must make them differ. The nested
 * classes are the fixtures that these helpers walk.
 */
package com.prilavia.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.Stack;

import org.junit.Test;

public class UtlObjectGraphTest {
	/**
	 * Equality and hash use only the city, so a hash set of addresses locates each one by its
	 * city.
	 */
	public static class Address {
		private String city;
		private int zip;
		private int[] codes;
		private Color color;

		public String getCity() {
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}

		public int getZip() {
			return zip;
		}

		public void setZip(int zip) {
			this.zip = zip;
		}

		public int[] getCodes() {
			return codes;
		}

		public void setCodes(int[] codes) {
			this.codes = codes;
		}

		public Color getColor() {
			return color;
		}

		public void setColor(Color color) {
			this.color = color;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(city);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Address && Objects.equals(city, ((Address) o).city);
		}
	}

	public static class Person {
		private String name;
		private Integer age;
		private Address address;
		private String[] tags;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Integer getAge() {
			return age;
		}

		public void setAge(Integer age) {
			this.age = age;
		}

		public Address getAddress() {
			return address;
		}

		public void setAddress(Address address) {
			this.address = address;
		}

		public String[] getTags() {
			return tags;
		}

		public void setTags(String[] tags) {
			this.tags = tags;
		}

		public boolean hasAge() {
			return age != null;
		}
	}

	public enum Color {
		RED, GREEN
	}

	/**
	 * Only kept has accessors, yet the test on items and byCity expects deepEquals to see
	 * differences in them.
	 */
	public static class Basket {
		List<Address> items;
		Map<String, Address> byCity;
		Set<Address> kept;

		public Set<Address> getKept() {
			return kept;
		}

		public void setKept(Set<Address> kept) {
			this.kept = kept;
		}
	}

	/**
	 * value has no accessors; deepEquals still tells an Address there from a Person.
	 */
	public static class Node {
		private Node parent;
		private Object value;

		public Node getParent() {
			return parent;
		}

		public void setParent(Node parent) {
			this.parent = parent;
		}
	}

	/**
	 * Gives the address an empty codes array instead of null.
	 */
	static Address address(String city) {
		final Address address = new Address();
		address.setCity(city);
		address.setCodes(new int[0]);
		return address;
	}

	/**
	 * The bean classes passed to populateObject and deepApiEquals.
	 */
	static final List<Class<?>> BEANS = Arrays.asList(Person.class, Address.class);

	/**
	 * A null helper takes the default population; the same seed gives graphs that deepEquals finds
	 * equal.
	 */
	static Person populated(long seed) throws Exception {
		final Person person = new Person();
		UtlObjectGraph.populateObject(person, seed, BEANS, null);
		return person;
	}

	@Test
	public void reflectionGetsAndSetsNestedBeanProperties() throws Exception {
		final Person person = new Person();
		person.setAddress(new Address());
		UtlReflection.setNonNestedProperty(person.getAddress(), "city", "Oslo");
		// The string "150" becomes the int 150, and "green" becomes Color.GREEN.
		UtlReflection.setNonNestedProperty(person.getAddress(), "zip", "150"); // converted
		UtlReflection.setNonNestedProperty(person.getAddress(), "color", "green");
		assertEquals("Oslo", UtlReflection.getProperty(person, "address.city"));
		assertEquals(Integer.valueOf(150), UtlReflection.getProperty(person, "address.zip"));
		assertEquals(Color.GREEN, UtlReflection.getProperty(person, "address.color"));
		assertNull(UtlReflection.getProperty(person, "age")); // hasAge() is false
		// Reading an unknown property gives null, but setting one throws NoSuchMethodException.
		assertNull(UtlReflection.getProperty(person, "nickname"));
		assertTrue(UtlReflection.hasPath(Person.class, "address.city"));
		assertFalse(UtlReflection.hasPath(Person.class, "address.street"));
		assertEquals(int.class, UtlReflection.getUnwrappedReturnType(Person.class, "address.zip"));
		assertTrue(UtlReflection.getProperties(Person.class).containsAll(List.of("name", "age", "address", "tags")));
		assertThrows(NoSuchMethodException.class, () -> UtlReflection.setNonNestedProperty(person, "nickname", "x"));
		// A null value cannot go into the int zip, so the set throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> UtlReflection.setNonNestedProperty(person.getAddress(), "zip", null));
	}

	@Test
	public void populatesABeanGraphAndComparesGraphs() throws Exception {
		final Person one = populated(42L), two = populated(42L);
		assertNotNull(one.getName());
		assertNotNull(one.getAge());
		assertNotNull(one.getAddress().getCity());
		assertNotNull(one.getAddress().getColor());
		assertNotNull(one.getTags());
		// The addresses are separate objects, yet the graphs compare equal and produce an empty
		// diff.
		assertNotSame(one.getAddress(), two.getAddress());
		// ordinary beans with String and boxed fields compare on Java 17
		assertTrue(UtlObjectGraph.deepEquals(one, two));
		assertEquals("", UtlObjectGraph.diffObjects(one, two));

		two.getAddress().setCity(one.getAddress().getCity() + "!");
		assertFalse(UtlObjectGraph.deepEquals(one, two));
		final String diff = UtlObjectGraph.diffObjects(one, two);
		// The diff names the differing path, prefixed with the root class and followed by a bar.
		assertTrue(diff, diff.contains("Person.address.city|"));
		assertFalse(UtlObjectGraph.deepEquals(one, populated(43L)));
	}

	@Test
	public void deepEqualsComparesArraysElementByElement() throws Exception {
		final Person one = populated(7L), two = populated(7L);
		one.getAddress().setCodes(new int[] { 1, 2 });
		two.getAddress().setCodes(new int[] { 1, 2 });
		one.setTags(new String[] { "a", "b" });
		two.setTags(new String[] { "a", "b" });
		assertTrue(UtlObjectGraph.deepEquals(one, two));
		two.getAddress().setCodes(new int[] { 1, 3 });
		assertFalse(UtlObjectGraph.deepEquals(one, two));
		// An array difference is reported with its index: codes differ at element 1.
		assertTrue(UtlObjectGraph.diffObjects(one, two).contains("Person.address.codes[1]|"));
		// A shorter array, or a null array against a filled one, also differs; two nulls are
		// equal.
		two.getAddress().setCodes(new int[] { 1 });
		assertFalse(UtlObjectGraph.deepEquals(one, two));
		two.getAddress().setCodes(new int[] { 1, 2 });
		two.setTags(new String[] { "a", "c" });
		assertFalse(UtlObjectGraph.deepEquals(one, two));
		two.setTags(null);
		assertFalse(UtlObjectGraph.deepEquals(one, two));
		one.setTags(null);
		assertTrue(UtlObjectGraph.deepEquals(one, two));
		// arrays compared directly, or inside a list
		assertFalse(UtlObjectGraph.deepEquals(new int[] { 1 }, new int[] { 2 }));
		assertFalse(UtlObjectGraph.deepEquals(List.of(new String[] { "a" }), List.of(new String[] { "b" })));
	}

	@Test
	public void cyclesEndAndObjectsOfAnotherClassDiffer() {
		// Each node's parent points back to it. deepEquals must still finish, and it returns true
		// for the two matching cycles.
		final Node one = new Node(), two = new Node();
		one.parent = new Node();
		one.parent.parent = one;
		two.parent = new Node();
		two.parent.parent = two;
		assertTrue(UtlObjectGraph.deepEquals(one, two));
		one.value = address("x");
		two.value = new Person();
		assertFalse(UtlObjectGraph.deepEquals(one, two));

		final List<String> paths = new ArrayList<>();
		UtlObjectGraph.visitBeanFields(Node.class, (path, methods) -> paths.add(path));
		// Walking the self-referencing parent property stops after one repeat, giving these two
		// paths.
		assertEquals(List.of("parent", "parent.parent"), paths);
	}

	@Test
	public void deepApiEqualsWithoutABufferReturnsFalseAtADifference() throws Exception {
		final Person one = populated(5L), two = populated(5L);
		// With a null buffer, the first differing property makes deepApiEquals return false.
		assertTrue(UtlObjectGraph.deepApiEquals(one, two, null, BEANS));
		two.getAddress().setZip(one.getAddress().getZip() + 1);
		assertFalse(UtlObjectGraph.deepApiEquals(one, two, null, BEANS));
		two.setTags(new String[] { "other" });
		assertFalse(UtlObjectGraph.deepApiEquals(one, two, null, BEANS));
	}

	@Test
	public void deepEqualsComparesListAndMapFieldsByTheirElements() {
		final Basket one = new Basket(), two = new Basket();
		one.items = new ArrayList<Address>(List.of(address("x"), address("y")));
		two.items = new ArrayList<Address>(List.of(address("x"), address("y")));
		one.byCity = new HashMap<String, Address>(Map.of("k", address("x")));
		two.byCity = new HashMap<String, Address>(Map.of("k", address("x")));
		assertTrue(UtlObjectGraph.deepEquals(one, two));
		two.items.get(1).setCity("z");
		assertFalse(UtlObjectGraph.deepEquals(one, two));
		two.items.get(1).setCity("y");
		two.byCity.get("k").setCity("z");
		assertFalse(UtlObjectGraph.deepEquals(one, two));
		// Moving the same address from key k to key j still counts as a difference.
		two.byCity.put("j", two.byCity.remove("k"));
		two.byCity.get("j").setCity("x");
		assertFalse(UtlObjectGraph.deepEquals(one, two));
	}

	@Test
	public void populationSkipsPropertiesTheHelperDeclines() throws Exception {
		final Person person = new Person();
		// Declining every String leaves name and city null, while the Integer age and the enum
		// color are still filled.
		UtlObjectGraph.populateObject(person, 3L, BEANS, new UtlObjectGraph.BasePopulationHelper() {
			@Override
			public boolean shouldPopulate(Class<?> type, Stack<String> getterStack, Random random) {
				return type != String.class;
			}
		});
		assertNull(person.getName());
		assertNull(person.getAddress().getCity());
		assertNotNull(person.getAge());
		assertNotNull(person.getAddress().getColor());
	}

	@Test
	public void populatedSetHoldsItsBeansWhereItsLookupsFindThem() throws Exception {
		final Basket basket = new Basket();
		// Supplying Address as the type parameter lets the generic kept set be filled with Address
		// beans.
		UtlObjectGraph.populateObject(basket, 1L, List.of(Basket.class, Address.class), new UtlObjectGraph.BasePopulationHelper() {
			@Override
			public Class<?>[] getTypeParameters(Object o, Class<?> parameterizedType, Stack<String> getterStack) {
				return new Class<?>[] { Address.class };
			}
		});
		assertFalse(basket.kept.isEmpty());
		// contains finds each element only if its city, and so its hash, did not change after the
		// set received it.
		for (Address address : basket.kept) {
			assertTrue(basket.kept.contains(address));
		}
	}
}
