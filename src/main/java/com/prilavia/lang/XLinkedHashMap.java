package com.prilavia.lang;

/**
 * A hash map with object keys that iterates in insertion order. Its entries are records linked
 * from head() to tail(), and removed entry records are kept after the tail and re-used. Keys are
 * hashed with hashCode() and matched with equals() in an open addressing table.
 * 
 * @param <K> the key type
 * @param <V> the value type
 */
@SuppressWarnings("unchecked")
public class XLinkedHashMap<K, V> {

    // Table sizing
    private final static int MIN_TABLE_LENGTH = 16;

    // The head of the entries record linked list.
    private transient Entry<K, V> _head;

    // The tail entries record (followed by the removed entries kept for re-use).
    private transient Entry<K, V> _tail;

    // The entries
    private transient Entry<K, V>[] _entries;
    private transient int _entryCount;
    private transient int _nullCount;

    // Lazily created view.
    private transient Values _values;

    /**
     * Creates an empty map.
     */
    public XLinkedHashMap() {
        // The length must stay a power of two because slots are picked with hash & (length - 1);
        // it starts at 32.
        _entries = new Entry[MIN_TABLE_LENGTH << 1];
        // Head and tail are empty sentinels, so relinking never meets null at either end, and the
        // tail is the record the next new key fills.
        _head = new Entry<K, V>();
        _tail = new Entry<K, V>();
        _head._next = _tail;
        _tail._previous = _head;
    }

    /**
     * Returns the value mapped to the key.
     * 
     * @param key the key
     * @return the value, or <code>null</code> if the key is not mapped.
     */
    public final V get(final Object key) {
        final int slot = slotOf(key);
        // A missing key and a key mapped to null both give null.
        return slot < 0 ? null : _entries[slot]._value;
    }

    /**
     * Maps the value to the key; a new key goes to the end of the iteration order, while an
     * existing key keeps its place.
     * 
     * @param key the key
     * @param value the value
     * @return the value previously mapped to the key, or <code>null</code> if there was none.
     */
    public final V put(final K key, final V value) {
        // A null key hashes to 0. A negative hash works too, because only i & mask picks the slot,
        // even after i wraps past Integer.MAX_VALUE.
        final int keyHash = keyHash(key);
        final int mask = _entries.length - 1;
        // The first removed-entry marker met is remembered in slot, so a new key reuses it.
        int slot = -1;
        // The probe always ends, because put keeps the table at most half occupied, so an empty
        // slot is always met. A marker does not end it, since the key may sit further on.
        for (int i = keyHash;; i++) {
            final Entry<K, V> entry = _entries[i & mask];
            if (entry == null) {
                if (slot < 0) slot = i & mask;
                break;
            }
            if (entry == Entry.NULL) {
                if (slot < 0) slot = i & mask;
                continue;
            }
            if (keyHash == entry._keyHash && XCollection.equals(key, entry._key)) {
                final V prevValue = entry._value;
                entry._value = value;
                return prevValue;
            }
        }

        // The tail record is filled and becomes a mapped entry, and the record after it becomes
        // the new tail.
        if (_entries[slot] == Entry.NULL) _nullCount--;
        final Entry<K, V> slotEntry = _tail;
        // Spares are added before the tail moves, so _tail._next is never null when it is read
        // below.
        if (slotEntry._next == null) createNewEntries();
        slotEntry._key = key;
        slotEntry._value = value;
        slotEntry._keyHash = keyHash;
        _entries[slot] = slotEntry;
        _entryCount++;
        _tail = _tail._next;

        // For example, a 32-slot table is rebuilt when the 17th slot becomes occupied, counting
        // live entries and markers alike.
        if ((_entryCount + _nullCount) > (_entries.length >> 1)) resizeTable();
        return null;
    }

    /**
     * Removes the mapping of the key.
     * 
     * @param key the key
     * @return the value that was mapped to the key, or <code>null</code> if there was none.
     */
    public final V remove(final Object key) {
        final int slot = slotOf(key);
        if (slot < 0) return null;
        final Entry<K, V> entry = _entries[slot];

        entry._previous._next = entry._next;
        entry._next._previous = entry._previous;
        // A marker rather than null is left, so probes for keys stored past this slot still reach
        // them.
        _entries[slot] = (Entry<K, V>) Entry.NULL;
        _nullCount++;
        _entryCount--;
        final V prevValue = entry._value;

        // The record is kept just after the tail for re-use.
        entry._key = null;
        entry._value = null;
        final Entry<K, V> next = _tail._next;
        entry._previous = _tail;
        entry._next = next;
        _tail._next = entry;
        if (next != null) next._previous = entry;

        return prevValue;
    }

    /**
     * Returns a view over this map's values, in insertion order.
     * 
     * @return the collection of values.
     */
    public final XCollection<V> values() {
        if (_values == null) _values = new Values();
        return _values;
    }

    // This adds 8 fresh records after the current tail. It is called only when the tail has no
    // following record.
    private void createNewEntries() {
        // The tail's next link is overwritten, so spares already there would be dropped; put calls
        // this only when there are none.
        Entry<K, V> previous = _tail;
        for (int i = 0; i < 8; i++) {
            final Entry<K, V> newEntry = new Entry<K, V>();
            newEntry._previous = previous;
            previous._next = newEntry;
            previous = newEntry;
        }
    }

    // The table is rebuilt without removed-entry markers: at the same length when markers
    // outnumber live entries, else at twice the length.
    private void resizeTable() {
        // For example, 32 slots holding 5 entries and 12 markers stay at 32, since 12 > 5, while
        // 10 entries and 7 markers grow to 64.
        final Entry<K, V>[] table = new Entry[_nullCount > _entryCount ? _entries.length : _entries.length << 1];
        final int mask = table.length - 1;
        // Only records between head and tail are live, so markers and spare records are left out.
        for (Entry<K, V> entry = _head; (entry = entry._next) != _tail;) {
            // The keys here are already distinct, so the first empty slot is taken without any
            // equals check.
            int i = entry._keyHash;
            while (table[i & mask] != null) i++;
            table[i & mask] = entry;
        }
        _entries = table;
        _nullCount = 0;
    }

    // The table slot that maps the key, skipping removed-entry markers, or -1 if it is not mapped.
    private int slotOf(final Object key) {
        final int keyHash = keyHash(key);
        final int mask = _entries.length - 1;
        for (int i = keyHash;; i++) {
            final Entry<K, V> entry = _entries[i & mask];
            if (entry == null) return -1;
            if (entry != Entry.NULL && keyHash == entry._keyHash && XCollection.equals(key, entry._key)) return i & mask;
        }
    }

    private static int keyHash(final Object key) {
        return key == null ? 0 : key.hashCode();
    }

    private final class Values extends XCollection<V> {
        public int size() {
            return _entryCount;
        }
        public Record head() {
            return _head;
        }
        public Record tail() {
            return _tail;
        }
        public V valueOf(final Record record) {
            return ((Entry<K, V>) record)._value;
        }
        public void delete(final Record record) {
            // Deleting goes through remove by key, so the record is unlinked, marked in the table
            // and kept for reuse.
            XLinkedHashMap.this.remove(((Entry<K, V>) record)._key);
        }
    }

    /**
     * A map entry record.
     */
    private static final class Entry<K, V> implements XCollection.Record {

        // Marker for removed slots in the hash table
        final static Entry<?, ?> NULL = new Entry<Object, Object>();

        private Entry<K, V> _next;
        private Entry<K, V> _previous;
        private K _key;
        private V _value;
        private int _keyHash;

        /**
         * {@inheritDoc}
         */
        @Override
        public final Entry<K, V> getNext() {
            return _next;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final Entry<K, V> getPrevious() {
            return _previous;
        }
    }
}
