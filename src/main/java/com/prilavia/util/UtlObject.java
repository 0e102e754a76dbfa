/*
 * Estimates how a class's instances are laid out by reading field offsets through sun.misc.Unsafe,
 * and builds a tree of ObjectSizeInfo nodes whose FieldSizeInfo children point to the node for
 * each reference-typed field. sizeof(Class) starts a recursive walk with an empty visited set.
 * Each node's fields are sorted by offset, size() derives a byte count from the largest offset,
 * and toString prints the tree indented by depth.
 */
package com.prilavia.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import sun.misc.Unsafe;

public final class UtlObject {
    /**
     * Pairs a field with its byte offset in the owning object. For reference types expanded during
     * the walk, it also holds the node describing the field's type; that node is null for
     * primitives and for types already visited.
     */
    public static final class FieldSizeInfo implements Comparable<FieldSizeInfo> {
        private final Field _field;
        private long _offset;
        private ObjectSizeInfo _typeOsi;

        FieldSizeInfo(final Field field, final long offset, final ObjectSizeInfo typeOsi) {
            _field = field;
            _offset = offset;
            _typeOsi = typeOsi;
        }

        /**
         * Orders by ascending offset, so sort() lists fields in memory-layout order.
         */
        @Override
        public final int compareTo(FieldSizeInfo fieldSizeInfo) {
            if (this._offset < fieldSizeInfo._offset) {
                return -1;
            } else if (this._offset > fieldSizeInfo._offset) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    public static final class ObjectSizeInfo {
        private final String _name;
        private final List<FieldSizeInfo> _fields;

        ObjectSizeInfo(final String name) {
            _name = name;
            _fields = new LinkedList<FieldSizeInfo>();
        }

        /**
         * Writes this node, then recurses into each field that has a type node, adding "..." to
         * the prefix at every level, so a grandchild field prints after "......". Each call
         * returns the whole buffer so far, so the outermost call returns the full tree.
         */
        private final String toString(final StringBuilder sb, final FieldSizeInfo tfsi, final String trailer) {
            sb.append(trailer);

            if (tfsi != null) {
                sb.append(tfsi._field.getName()).append(" (").append(_name).append(")");
            } else {
                sb.append(_name);
            }
            sb.append(" [").append(size()).append("] ").append("\n");

            for (final FieldSizeInfo fsi : _fields) {
                if (fsi._typeOsi != null) {
                    fsi._typeOsi.toString(sb, fsi, trailer + "...");
                }
            }
            return sb.toString();
        }

        final ObjectSizeInfo add(final FieldSizeInfo fieldInfo) {
            _fields.add(fieldInfo);
            return this;
        }

        final ObjectSizeInfo sort() {
            Collections.sort(_fields);
            return this;
        }

        public final int size() {
            // Only the largest field offset counts, and the width of that last field is ignored;
            // no object is smaller than MIN_SIZE.
            long maxOffset = 0;
            // With WORD 8 and a largest offset of 20, the result is (20 / 8 + 1) * 8 = 24. A
            // largest offset of 12 gives 16, and a class with no fields gives 8, which is raised
            // to MIN_SIZE.
            for (final FieldSizeInfo fsi : _fields) {
                if (fsi._offset > maxOffset) {
                    maxOffset = fsi._offset;
                }
            }

            // returned size is rounded up to nearest word size
            return Math.max(MIN_SIZE, ((int) maxOffset / WORD + 1) * WORD);
        }

        @Override
        public final String toString() {
            return toString(new StringBuilder(), null, "");
        }
    }

    private static final sun.misc.Unsafe UNSAFE;

    /**
     * Pointer width in bits as reported by the JVM; WORD is that width in bytes, so 64 gives 8. If
     * the property is absent or not numeric, class initialization fails.
     */
    private static final int NR_BITS = Integer.valueOf(System.getProperty("sun.arch.data.model"));
    private static final int BYTE = 8;
    private static final int WORD = NR_BITS / BYTE;
    private static final int MIN_SIZE = 16;

    static {
        // use reflection to obtain the Unsafe object
        Field theUnsafe = null;
        // The Unsafe singleton is read from its private static field, and any failure is rethrown,
        // so the class cannot initialize and no size can be computed.
        try {
            theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            UNSAFE = (sun.misc.Unsafe) theUnsafe.get(null);

        } catch (final Throwable thrown) {
            throw new RuntimeException(thrown);
        }
    }

    /**
     * Returns null for a class already in processed. This stops cycles, and it also means a type
     * referenced by several fields is expanded only under the first one reached.
     */
    private static final ObjectSizeInfo sizeof(Class<?> src, final Set<Class<?>> processed) {
        if (processed.contains(src)) {
            return null;
        }
        processed.add(src);

        final ObjectSizeInfo osi = new ObjectSizeInfo(src.getName());

        // Walks up the superclass chain so inherited instance fields land in the same node. Static
        // fields are skipped because they take no space in an instance.
        do {
            for (final Field f : src.getDeclaredFields()) {
                if ((f.getModifiers() & Modifier.STATIC) != 0) {
                    continue;
                }
                final Class<?> type = f.getType();
                osi.add(new FieldSizeInfo(f, UNSAFE.objectFieldOffset(f), type.isPrimitive() ? null : sizeof(type, processed)));
            }
            src = src.getSuperclass();
        } while (src != null);

        osi.sort();
        return osi;
    }

    /**
     * Return the size in bytes of the specified class
     * 
     * @param src
     *            A Class object
     * @return The size in bytes of the specified class
     */
    public static final ObjectSizeInfo sizeof(final Class<?> src) {
        return sizeof(src, new HashSet<Class<?>>());
    }

    public static final void main(final String[] args) throws Exception {
        if (args.length == 1) {
            System.out.println(UtlObject.sizeof(Class.forName(args[0])).toString());
        } else {
            System.err.println("Usage: com.prilavia.util.UtlObject <className>");
        }
        return;
    }
}
