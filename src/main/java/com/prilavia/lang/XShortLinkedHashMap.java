package com.prilavia.lang;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Set;

import com.prilavia.lang.XCollection.Record;

/**
 * A {@link XShortMap} implementation with primitive short keys. This implementation provides:
 * <ul>
 *  <li> Insertion-order iteration (through linked entries);</li>
 *  <li> Entry records pooled and re-used after removal (when not shared);</li>
 *  <li> Open addressing hash table which is split into sub-maps once it grows beyond its maximum length;</li>
 *  <li> Re-usable iterators over keys, values, or key-values;</li>
 *  <li> Optional sharing through {@link #shared()}, in which updates synchronize on this map.</li>
 * </ul>
 * <p>
 * The initial capacity is the number of pre-allocated entry records; the table length is derived from it,
 * rounded up to a power of 2.
 */
@SuppressWarnings({"unchecked","serial"})
public class XShortLinkedHashMap<V> implements XShortMap<V> {
	
    // Default (initial) capacity
    private final static int DEFAULT_CAPACITY = 4;
    
    // Table sizing and sub-map partitioning
    private final static int MIN_TABLE_LENGTH = 16;
    private final static int MAX_TABLE_LENGTH_BITS = 10;
    private final static int MAX_TABLE_LENGTH = 1 << MAX_TABLE_LENGTH_BITS;
    private final static int SUB_MAP_BITS = 6;
    private final static int SUB_MAP_COUNT = 1 << SUB_MAP_BITS;

    // The head of the entries record linked list.
    private transient Entry<V> _head;

    // The tail entries record (storing last removed entry and re-used) linked list.
    private transient Entry<V> _tail;

    // The entries
    private transient Entry<V>[] _entries;
    private transient int _entryCount;
    private transient int _nullCount;
    private transient XShortLinkedHashMap<V>[] _subMaps;
    private transient volatile boolean _useSubMaps;
    private transient int _keyShift;

    // Lazily created views.
    private transient XShortLinkedHashMap<V>.Values _values;
    private transient XShortLinkedHashMap<V>.KeySet _keySet;
    private transient XShortLinkedHashMap<V>.EntrySet _entrySet;
    private transient XShortMap<V> _unmodifiable;
    
    // Whether or not we're shared
    private transient boolean _isShared;
    
    // Whether or not iterators support modifications
    private transient boolean _supportsIteratorModifications = true;

    /**
     * Creates a map of default capacity.
     */
    @SuppressWarnings("rawtypes")
	public XShortLinkedHashMap() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * Creates a map of specified capacity.
     *
     * @param capacity the capacity of the map.
     */
    public XShortLinkedHashMap(final int capacity) {
        setup(capacity);
    }
    
    /**
     * Sets whether or not this map's iterators support modifications.
     * By default this is true.
     * 
     * @param allowed allows this map's iterators to support modifications.
     */
    public void setSupportsIteratorModifications(boolean allowed) {
        _supportsIteratorModifications = allowed;
    }
    
    // The table gets twice the capacity rounded up to a power of 2, at least 16. Capacity 20
    // becomes 32, which gives a 64-slot table. The pool gets capacity records after the tail.
    private void setup(int capacity) {
    	
    	// Round upwards to nearest power of 2
    	int tableLength = MIN_TABLE_LENGTH;
    	while(tableLength < capacity) tableLength <<= 1;

		// Create our entries first
        _entries = new Entry[tableLength << 1];
        
        // Allocate the head/tail
        _head = newEntry();
        // Head and tail are sentinels. Mapped entries lie strictly between them, and pooled
        // records follow the tail.
        _tail = newEntry();
        _head._next = _tail;
        _tail._previous = _head;
        
        // Allocate our empty pool
        Entry<V> previous = _tail;
        int i = 0;
        while(i++ < capacity) {
        	Entry<V> newEntry = newEntry();
        	newEntry._previous = previous;
        	previous._next = newEntry;
        	previous = newEntry;
        }
    }

    /**
     * Creates a map initialized with the specified map's entries.
     *
     * @param map the map whose entries are to be placed into this map.
     */
    public XShortLinkedHashMap(final XShortMap<? extends V> map) {
        this(map.size());
        putAll(map);
    }
    
    // This builds a sub-map that has only a table.
    private XShortLinkedHashMap(final Entry<V>[] entries) {
    	_entries = entries;
    }
    
    /**
     * Convenience method to create a new XShortLinkedHashMap with the type inferred from the context.
     *
     * @return a new instance with inferred type.
     * 
     */
    public static <V> XShortLinkedHashMap<V> newInstance() {
         return new XShortLinkedHashMap<V>();
    }

    /**
     * Returns the head (sentinel) entry of this map. The mapped entries follow it
     * through {@link Entry#getNext()} up to {@link #tail()}.
     * 
     * @return the head entry of this map.
     */
    public final Entry<V> head() {
        return _head;
    }

    /**
     * Returns the tail entry of this map, i.e. the record following the last mapped entry.
     * 
     * @return the tail entry of this map.
     */
    public final Entry<V> tail() {
        return _tail;
    }

    /**
     * @see java.util.Map#size()
     */
    public final int size() {
    	// In sub-mode the count is the sum of the sub-map counts, found recursively.
    	if (!_useSubMaps) return _entryCount;
    	int sum = 0;
    	int i = 0;
    	while(i<_subMaps.length) sum += _subMaps[i++].size();
        return sum;
    }

    /**
     * @see java.util.Map#isEmpty()
     */
    public final boolean isEmpty() {
        // Emptiness is read from the entry list, so it works in sub-mode too.
        return _head._next == _tail;
    }

    /**
     * @see XShortMap#containsKey(short)
     */
    public final boolean containsKey(final short key) {
        return getEntry(key) != null;
    }

    /**
     * @see XShortMap#containsValue(Object)
     */
    public final boolean containsValue(final Object value) {
        return values().contains(value);
    }

    /**
     * @see XShortMap#get(short)
     */
    public final V get(final short key) {
        final Entry<V> entry = getEntry(key);
        return entry != null ? entry._value : null;
    }

    /**
     * Returns the map entry record holding this map data for the specified key 
     * (to get the key value see {@link Entry#getKey()}).
     * 
     * @param key the key whose associated entry is to be returned.
     * @return the entry value or <code>null</code>.
     */
    public final Entry<V> getEntry(final short key) {
        return getEntry(key, keyHash(key));
    }
    
    // Probing starts at the key hash shifted right by this map's _keyShift, so each sub-map level
    // uses hash bits its parent has not used for routing. An empty slot ends the search once more
    // empty slots have been seen than this table's removed-entry count; with no removals, the
    // first empty slot means the key is absent.
    private final Entry<V> getEntry(final short key, final int keyHash) {
    	XShortLinkedHashMap<V> map = getSubMap(keyHash);
    	Entry<V>[] entries = map._entries;
        int mask = entries.length - 1;
        int nullEntriesSkipped = 0;
        int i = keyHash >> map._keyShift;
        for (; ; i++) {
        	Entry<V> entry = entries[i & mask];
            if (entry == null) {
            	 if (map._nullCount < ++nullEntriesSkipped) return null;
            	 continue;
            }
            if (entry == Entry.NULL) continue;
            if ((key == entry._key) || ((keyHash == entry._keyHash) && (key == entry._key))) {
                return entry;
            }
        }
    }
    
    private final XShortLinkedHashMap<V> getSubMap(final int keyHash) {
    	// Each sub-map level routes on the low SUB_MAP_BITS (6) bits of the hash, then passes the
    	// hash shifted right by 6 to the next level. For example, hash 0x1C5 picks sub-map 5, then
    	// continues with 0x7.
    	return _useSubMaps ? _subMaps[keyHash & (SUB_MAP_COUNT-1)].getSubMap((keyHash >> SUB_MAP_BITS)) : this; 
	}
    
    /**
     * @see XShortMap#put(short, Object)
     */
    public final V put(final short key, final V value) {
        return (V) put(key, value, keyHash(key), _isShared, false, false);
    }

    @SuppressWarnings({"fallthrough","rawtypes"})
	private final Object put(final short key, final V value, final int keyHash, final boolean concurrent, final boolean noReplace, final boolean returnEntry) {
    	
    	XShortLinkedHashMap<V> map = getSubMap(keyHash);
    	Entry<V>[] entries = map._entries;
        int mask = entries.length - 1;
        int slot = -1;
        // The first removed-entry marker or empty slot met is remembered in slot, so a new key
        // reuses a removed slot instead of lengthening the probe chain.
        int i = keyHash >> map._keyShift;
        for (;; i++) {
        	Entry<V> entry = entries[i & mask];
            if (entry == null) {
            	slot = slot < 0 ? (i&mask) : slot;
            	
        		// In shared mode the scan above runs without the lock. Once the key is known to be
        		// absent, the whole insert is repeated under the lock with concurrent false, so
        		// another thread's concurrent insert of the same key is seen before a record is
        		// linked.
        		if (concurrent) {
        			synchronized(this) {
        				return put(key, value, keyHash, false, noReplace, returnEntry);
        			}
        		}
        		
            	// Place in the tail record if we're not sharing
            	// or take the record following the tail if we are sharing.
            	Entry slotEntry;
            	// Not shared: the tail record is filled and becomes a mapped entry, and the record
            	// after it becomes the new tail. The pool is extended before _tail advances, so
            	// _tail is never null.
            	if (!_isShared) {
                	slotEntry = _tail;
                	slotEntry._key = key;
                	slotEntry._value = value;
                	slotEntry._keyHash = keyHash;
                	if (slotEntry._next == null) createNewEntries();
                	entries[slot] = slotEntry;
                	// This is a read and write of the volatile counter. The entry is stored in the
                	// table before the count changes.
                	map._entryCount += ONE_VOLATILE;
                	_tail = _tail._next;
            	} else {
            		// Shared: a pooled record is taken from just after the tail and linked in just
            		// before it. The tail itself is never handed out, so an iterator already
            		// walking up to the tail still meets a valid end marker.
            		if (_tail._next == null) createNewEntries();
            		slotEntry = _tail._next;
            		_tail._next = slotEntry._next;
                	slotEntry._key = key;
                	slotEntry._value = value;
                	slotEntry._keyHash = keyHash;
                	slotEntry._next = _tail;
                	slotEntry._previous = _tail._previous;
                	entries[slot] = slotEntry;
                    map._entryCount += ONE_VOLATILE;
                    slotEntry._next._previous = slotEntry;
                    slotEntry._previous._next = slotEntry;
            	}

                // Check the table
                if ((map._entryCount + map._nullCount) > (entries.length>>1)) {
                	// The sub-map, not this map, is resized, because the slot was filled in that
                	// sub-map's table.
                	map.resizeTable(_isShared);
                }
                
                // Return
                return returnEntry ? slotEntry : null;                    
            } 
            // A removed-entry marker does not end the probe, because the key may sit further along
            // the chain.
            if (entry == Entry.NULL) {
            	slot = slot < 0 ? (i&mask): slot;
            	continue;
            }
            if ((key == entry._key) || (keyHash == entry._keyHash && key == entry._key)) {
            	// putIfAbsent keeps the existing value and returns it, or returns its entry.
            	if (noReplace) return returnEntry ? entry : entry.getValue();
            	Object prevValue = entry.getValue();
            	entry._value = value;
                return returnEntry ? entry : prevValue;
            }
        }
    }
    
	// This adds 8 fresh records after the current tail. It is called only when the tail has no
	// following record.
	private void createNewEntries() {
    	Entry<V> previous = _tail;
    	for(int i=0;i<8;i++) {
    		Entry<V> newEntry = newEntry();
    		newEntry._previous = previous;
    		previous._next = newEntry;
    		previous = newEntry;
    	}
    }
    
    /**
     * Rehashes this table to purge removed-entry markers, doubles it, or dispatches its
     * entries into sub-maps once it would exceed the maximum table length.
     *
     * @param isShared true if this map is shared.
     */
    private void resizeTable(final boolean isShared) {
    	
    	// The marker count is reset here because every branch below rebuilds a table without
    	// markers.
    	int nullCount = _nullCount;
    	_nullCount = 0;
    	
   		// When markers outnumber live entries, the table is rehashed at the same length to purge
   		// them, without growing it.
   		if (nullCount > _entryCount) {
   			// Shared: the purged table is built in a fresh array and then swapped in. Lock-free
   			// readers never see a table that is partly cleared.
   			if (isShared) {
    			Entry<V>[] tmp = new Entry[_entries.length];
    			copyEntries(_entries, tmp, _entries.length);
    			_entries = tmp;
    		} else {
    			// Not shared: the live array is refilled in place from a scratch copy, and the
    			// scratch copy is then cleared.
    			Entry<V>[] tmp = new Entry[_entries.length];
    			System.arraycopy(_entries, 0, tmp, 0, _entries.length);
    			reset(_entries);
    			copyEntries(tmp, _entries, _entries.length);
    			reset(tmp);
    		}
    		return;
    	}
   		
        
        // Resize
        int tableLength = _entries.length<<1;
        // The table doubles while it stays within MAX_TABLE_LENGTH (1024 slots).
        if (tableLength <= MAX_TABLE_LENGTH) {
        	Entry<V>[] tmp = new Entry[tableLength];
    		copyEntries(_entries, tmp, _entries.length);
    		_entries = tmp;
    		return;
    	}
        
        // Beyond MAX_TABLE_LENGTH entries are dispatched into subMaps which are
        // replacing the single Map.
        if (_subMaps == null) _subMaps = newSubMaps(tableLength >> 5);
        int i = 0;
    	while(i < _entries.length) {
    		Entry<V> entry = _entries[i++];
    		if (entry == null || entry == Entry.NULL) continue;
    		// The sub-map index uses the same hash bits that getSubMap uses at this level.
    		XShortLinkedHashMap<V> subMap = _subMaps[((entry._keyHash >> _keyShift) & (SUB_MAP_COUNT-1))];
    		subMap.mapEntry(entry);
    		// Check subMap distribution - Uneven distribution of hashcode
    		// Trigger a fallback to default strategy.
    		if (((subMap._entryCount + subMap._nullCount) << 1) >= subMap._entries.length) {
    			System.err.println("Unevenly distributed hash code - Degraded Performance");
    			Entry<V>[] tmp = new Entry[tableLength];
        		copyEntries(_entries, tmp, _entries.length);
        		_entries = tmp;
        		_subMaps = null;
        		return;
    		}
    	}
    	
    	// Sub-mode is switched on last, through the volatile _useSubMaps, so a lookup that sees it
    	// also sees the filled sub-maps. This table is left whole for lookups that are still in it.
    	_useSubMaps = true;		    	
    }
    
    // The sub-maps get only a table, with no head, tail or record pool. Records stay in the root
    // map's list, and the sub-maps index them by hash alone.
    private XShortLinkedHashMap<V>[] newSubMaps(int capacity) {
	    XShortLinkedHashMap<V>[] subMaps = new XShortLinkedHashMap[SUB_MAP_COUNT];
	    for(int i=0;i<SUB_MAP_COUNT;i++) {
	    	XShortLinkedHashMap<V> subMap = new XShortLinkedHashMap<V>(new Entry[capacity]);
	    	// Each level shifts out 6 more hash bits than its parent.
	    	subMap._keyShift = SUB_MAP_BITS + _keyShift;
	    	subMaps[i] = subMap;
	    }
	    return subMaps;
	}

    // This is a plain linear-probe insert into a table that holds no markers, so the first empty
    // slot is used.
    private void mapEntry(Entry<V> entry) {
    	int mask = _entries.length - 1;
        int i = entry._keyHash >> _keyShift;
        Entry<V> e = null;
        for (; ; i++) {
        	if ((e = _entries[i & mask]) != null) continue;
        	_entries[i & mask] = entry;
        	_entryCount++;
        	return;
        }
	}

	// Live entries from the first count slots of from are rehashed into to, and removed markers
	// are dropped. The probe wraps through to.length - 1, so the length of to must be a power of
	// 2.
	private void copyEntries(Entry<V>[] from, Entry<V>[] to, int count) {
    	int mask = to.length-1;
    	int i=0;
    	while(i< count) {	
    		Entry<V> entry = from[i++];
    		if (entry == null || entry == Entry.NULL) continue; 
    		int j=entry._keyHash >> _keyShift;
	    	for (;;j++) {
	    		Entry<V> tmp = to[j & mask];
	    		if (tmp != null) continue;
	    		to[j&mask] = entry;
				break;
			}
    	};
    }

	/**
     * Associates the specified value with the specified key in this map and returns 
     * the (key, value) entry record now stored under this key.
     *
     * @param key the key with which the specified value is to be associated.
     * @param value the value to be associated with the specified key.
     * @return the (key, value) entry holding the specified key.
     */
    public final Entry<V> putEntry(final short key, final V value) {
        return (Entry<V>)put(key, value, keyHash(key), _isShared, false, true);
    }

    /**
     * @see XShortMap#putAll(XShortMap)
     */
    public final void putAll(final XShortMap<? extends V> map) {
        final Iterator<?> i = map.entrySet().iterator();
        while (i.hasNext()) {
            final XShortMap.Entry<V> e = (XShortMap.Entry<V>) i.next();
            put(e.getKey(), e.getValue());
        }
    }

    /**
     * Associates the specified value with the specified key only if the key is not
     * already mapped.
     *
     * @param key the key with which the specified value is to be associated.
     * @param value the value to be associated with the specified key.
     * @return the value already mapped to the key or <code>null</code> if none.
     */
    public final V putIfAbsent(final short key, final V value) {
    	return (V)put(key, value, keyHash(key), _isShared, true, false);
    }

    /**
     * @see XShortMap#remove(short)
     */
    public final V remove(final short key) {
        return remove(key, keyHash(key), _isShared);
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
	private final V remove(short key, int keyHash, boolean concurrent) {
    	
    	XShortLinkedHashMap<V> map = getSubMap(keyHash);
    	Entry<V>[] entries = map._entries;
    	int mask = entries.length -1;
        Entry<V> entry;
        int i = keyHash >> map._keyShift;
        for (;;i++) {
            if ((entry = entries[i & mask]) == null) return null;
            if (entry == Entry.NULL) continue;
            if ((key == entry._key) || ((keyHash == entry._keyHash) && (key == entry._key))) {
            	break;
            }
        };

        // Remove
        if (concurrent) {
        	synchronized(this) {
        		return remove(key, keyHash, false);
        	}
        }
        
        // Remove from entries
        entry._previous._next = entry._next;
        entry._next._previous = entry._previous;
        entries[i&mask] = (Entry<V>)Entry.NULL;
        map._nullCount++;
        map._entryCount--;
        final V prevValue = entry._value;
        
        // Return as tail if not shared
        if (!_isShared) {
	        entry.setKey((short) -1);
	        entry._value = null;
	        entry.init();
	    	final Entry<V> next = _tail._next;
	        entry._previous = _tail;
	        entry._next = next;
	        _tail._next = entry;
	    	if (next != null) next._previous = entry;
        }
        
        return prevValue;
    }

    /**
     * Puts this map into shared mode, in which insertions and removals 
     * synchronize on this map. 
     *
     * @return this map
     */
    public XShortLinkedHashMap<V> shared() {
        // Regard this map as shared after this call
        _isShared = true;
        return this;
    }
    
    /**
     * Returns true if this map is shared, false otherwise.
     */
    public boolean isShared() {
    	return _isShared;
    }

    /**
     * @see java.util.Map#clear()
     */
    public final void clear() {
    	
    	// Handle sharing case
    	if (_isShared) {
    		clearShared();
    		return;
    	}

    	// Return the records to the tail list
        Entry<V> e = _head;
        final Entry<V> end = _tail;
        while((e = e._next) != end) {
        	e.setKey((short) -1);
            e._value = null;
            e.init();
        }
        
        _tail = _head._next;
        
        // Clear tables and sub maps
        clearTables();	    
    }
    
    // The tables of the sub-maps and of this map are emptied recursively, and sub-mode is switched
    // off.
    private void clearTables() {
    	
    	// Clear submaps if in place
    	if (_useSubMaps) {
    		int i=0;
    		while(i<SUB_MAP_COUNT)
    			_subMaps[i++].clearTables();
    		_useSubMaps = false;
    	}
    	
    	// Reset table
    	reset(_entries);
    	_nullCount = 0;
    	_entryCount = 0;
    }

	// Shared clear unlinks all mapped records at once by joining head to tail. Those records are
	// not wiped or reused, because lock-free readers may still hold them.
	private synchronized void clearShared() {
		_head._next = _tail;
		_tail._previous = _head;
    	
    	// Clear tables
		if (_useSubMaps) {
			_useSubMaps = false;
			// Fresh sub-maps are made so that a later split does not reuse the old sub-map tables.
			_subMaps = newSubMaps(MIN_TABLE_LENGTH);
		}
		reset(_entries);
		_entryCount = 0;
    	_nullCount = 0;
	}  
    
    /**
     * @see java.util.Map#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) return true; 
        if (obj instanceof XShortMap) {
            final XShortMap<?> that = (XShortMap<?>)obj;
            if (that.size() != size()) return false;
            for (Entry<V> e=_head, end=_tail;(e=e._next)!=end;) {
                if (!that.containsKey(e._key) || !XCollection.equals(e._value, that.get(e._key))) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * @see java.util.Map#hashCode()
     */
    @Override
    public int hashCode() {
        int code = 0;
        // The hash is the sum over mapped records, so it does not depend on insertion order.
        for (Entry<V> e=_head, end=_tail;(e=e._next)!=end;) {
            code += e.hashCode();
        }
        return code;
    }

    /**
     * @see java.util.Map#toString()
     */
    @Override
    public String toString() {
        final Iterator<XShortMap.Entry<V>> i = entrySet().iterator();
        if (! i.hasNext()) return "{}";
        final StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (;;) {
            final XShortMap.Entry<V> e = i.next();
            final short key = e.getKey();
            final V value = e.getValue();
            sb.append(key);
            sb.append('=');
            // A value that is this map is printed as a marker instead of being recursed into.
            sb.append((value == this ? "(this Map)" : value));
            if (! i.hasNext()) return sb.append('}').toString();
            sb.append(',').append(' ');
        }
    }

    protected Entry<V> newEntry() {
        return new Entry<V>();
    }
    
    public void printStatistics(final PrintStream out) {
    	
    	int sum = getSumDistance();
    	int size = size();
    	int avgDistancePercent = size != 0 ? 100 * sum/size : 0;
        synchronized(out) {
        	out.print("SIZE: " + size);
        	out.print(", ENTRIES: " + getCapacity());
        	out.print(", SLOTS: " + getTableLength());
        	out.print(", USE SUB-MAPS: " + _useSubMaps);
        	out.print(", SUB-MAPS DEPTH: " + getSubMapDepth());
        	out.print(", NULL COUNT: " + _nullCount);
        	out.print(", IS SHARED: " + _isShared);
        	out.print(", AVG DISTANCE: " + avgDistancePercent + "%");
        	out.print(", MAX DISTANCE: " + getMaximumDistance());
        	out.println();
        }
    }
    
    private int getTableLength() {
    	if (_useSubMaps) {
    		int sum = 0;
    		for(int i=0;i<SUB_MAP_COUNT;i++)
    			sum += _subMaps[i].getTableLength(); 
    		return sum;
    	}
    	return _entries.length;
    }
    
    // This counts every record after head up to the end of the pool, minus one, so it covers
    // mapped and pooled records.
    private int getCapacity() {
    	int capacity = 0;
    	for (Entry<V> e=_head;(e=e._next)!=null;) 
            capacity++;
        return capacity -1;
	}
    
    private int getMaximumDistance() {
    	
    	int max = 0;
    	if (_useSubMaps) {
    		for(int i=0;i<SUB_MAP_COUNT;i++) {
    			int subMapMax = _subMaps[i].getMaximumDistance();
    			max = Math.max(max, subMapMax);
    		}
    		return max;
    	}
    	
    	for(int i=0;i<_entries.length;i++) {
    		Entry entry = _entries[i];
    		if (entry == null || entry == Entry.NULL) continue;
    		// Distance is measured from an entry's home slot to its actual slot, wrapping around
    		// the table. With 32 slots, an entry whose home is slot 30 but that sits in slot 1 has
    		// distance 1 - 30 + 32 = 3.
    		int slot = ((entry._keyHash >> _keyShift) & (_entries.length-1));
    		int distanceToSlot = i - slot;
    		if (distanceToSlot < 0) distanceToSlot += _entries.length;
    		if (distanceToSlot > max) max = distanceToSlot;
    	}
    	return max;
    }
    
    private int getSumDistance() {
    	
    	int sum = 0;
    	if (_useSubMaps) {
    		for(int i=0;i<SUB_MAP_COUNT;i++) {
    			sum += _subMaps[i].getSumDistance();
    		}
    		return sum;
    	}
    	
    	for(int i=0;i<_entries.length;i++) {
    		Entry entry = _entries[i];
    		if (entry == null || entry == Entry.NULL) continue;
    		int slot = ((entry._keyHash >> _keyShift) & (_entries.length-1));
    		int distanceToSlot = i - slot;
    		if (distanceToSlot < 0) distanceToSlot += _entries.length;
    		sum += distanceToSlot;
    	}
    	
    	return sum;
    }
    
    private int getSubMapDepth() {
    	if (_useSubMaps) {
    		int depth = 0;
    		for(int i=0;i<SUB_MAP_COUNT;i++) {
    			int subMapDepth = _subMaps[i].getSubMapDepth();
    			depth = Math.max(depth, subMapDepth);
    		}
    		return depth+1;
    	}
    	return 0;
	}

    /**
     * Returns a view over this map entries values.
     *
     * @return the collection of values.
     */
    public final XCollection<V> values() {
        if (_values == null) _values = new Values();
        return _values;
    }

    private final class Values extends XCollection<V> {
        public int size() {
            return XShortLinkedHashMap.this.size();
        }
        public void clear() {
            XShortLinkedHashMap.this.clear();
        }
        public Record head() {
            return XShortLinkedHashMap.this._head;
        }
        public Record tail() {
            return XShortLinkedHashMap.this._tail;
        }
        public V valueOf(Record record) {
            return (V)((Entry)record)._value;
        }
        public void delete(Record record) {
            XShortLinkedHashMap.this.remove(((Entry<V>)record).getKey());
        }
        public XIterator<V> iterator() {
            return XCollectionIterator.valueOf(this);
        }
        public boolean supportsIteratorModifications() {
        	return _supportsIteratorModifications;        	
        }
    }

    /**
     * Returns a view over this map entries.
     *
     * @return the set of (key, value) entries.
     */
    public final Set<XShortMap.Entry<V>> entrySet() {
        if (_entrySet == null) _entrySet = new EntrySet();
        return (Set) _entrySet;
    }

    private final class EntrySet extends XCollection<Entry<V>> implements Set<Entry<V>> {
        public int size() {
            return XShortLinkedHashMap.this.size();
        }
        public void clear() {
            XShortLinkedHashMap.this.clear();
        }
        public boolean contains(final Object obj) {
            if (obj instanceof XShortMap.Entry) {
                final XShortMap.Entry<?> thatEntry = (XShortMap.Entry<?>)obj;
                final Entry<V> thisEntry = XShortLinkedHashMap.this.getEntry(thatEntry.getKey());
                if (thisEntry == null) return false;
                return equals(thisEntry.getValue(), thatEntry.getValue());
            }
            return false;
        }
        @Override
        public Record head() {
            return XShortLinkedHashMap.this._head;
        }
        @Override
        public Record tail() {
            return XShortLinkedHashMap.this._tail;
        }
        @Override
        public Entry<V> valueOf(Record record) {
            return (Entry<V>)record;
        }
        @Override
        public void delete(Record record) {
            XShortLinkedHashMap.this.remove(((Entry<V>)record).getKey());
        }
        public XIterator<Entry<V>> iterator() {
            return XCollectionIterator.valueOf(this);
        }
        public boolean supportsIteratorModifications() {
        	return _supportsIteratorModifications;        	
        }
    }

    /**
     * Returns a view over this map keys (no duplicate).
     *
     * @return the set of (unique) keys for this map.
     */
    public final XShortSet keySet() {
        if (_keySet == null) _keySet = new KeySet();
        return _keySet;
    }
    
    private static <K> int keyHash(short key) { 
        return XShortCollectionBase.hashCodeFor(key);
    }
    
    /**
     * Returns a re-usable iterator over this map keys.
     *
     * @return a reusable iterator over this map's keys.
     */
     public XShortIterator reuseableKeyIterator() {
      	keySet();
       	return _keySet.reusableIterator();
     }

     public XIterator<V> reuseableValueIterator() {
    	 values();
    	 return _values.reusableIterator();
     }

     public XIterator<XShortMap.Entry<V>> reuseableEntryIterator() {
    	 entrySet();
    	 return (XCollectionIterator)_entrySet.reusableIterator();
     }
    
    private final class KeySet extends XShortCollectionBase implements XShortSet {
        public int size() {
            return XShortLinkedHashMap.this.size();
        }
        public void clear() {
            XShortLinkedHashMap.this.clear();
        }
        public boolean contains(short obj) {
            return XShortLinkedHashMap.this.containsKey(obj);
        }
        public boolean remove(short obj) {
            return XShortLinkedHashMap.this.remove(obj) != null;
        }
        @Override
        public Record head() {
            return XShortLinkedHashMap.this._head;
        }
        @Override
        public Record tail() {
            return XShortLinkedHashMap.this._tail;
        }
        @Override
        public short valueOf(Record record) {
            return ((Entry<V>)record)._key;
        }
        @Override
        public void delete(Record record) {
            XShortLinkedHashMap.this.remove(((Entry<V>)record).getKey());
        }
        public XShortIterator iterator() {
            return XShortIteratorImpl.valueOf(this);
        }
        public boolean supportsIteratorModifications() {
        	return _supportsIteratorModifications;        	
        }
    }
        
    /**
     * Returns an immutable view over this map.
     *
     * @return the unmodifiable instance for this map.
     */
    public final XShortMap<V> unmodifiable() {
        if (_unmodifiable == null) {
            _unmodifiable = new Unmodifiable();
        }
        return _unmodifiable;
    }
    
    private final class Unmodifiable implements XShortMap<V> {
        public final boolean equals(final Object obj) {
            return XShortLinkedHashMap.this.equals(obj);
        }
        public final int hashCode() {
            return XShortLinkedHashMap.this.hashCode();
        }
        public final int size() {
            return XShortLinkedHashMap.this.size();
        }
        public final boolean isEmpty() {
            return XShortLinkedHashMap.this.isEmpty();
        }
        public final boolean containsKey(final short key) {
            return XShortLinkedHashMap.this.containsKey(key);
        }
        public final boolean containsValue(final Object value) {
            return XShortLinkedHashMap.this.containsValue(value);
        }
        public final V get(final short key) {
            return XShortLinkedHashMap.this.get(key);
        }
        public final V put(final short key, final V value) {
            throw new UnsupportedOperationException("Unmodifiable map");
        }
        public final V remove(final short key) {
            throw new UnsupportedOperationException("Unmodifiable map");
        }
        public final void putAll(final XShortMap<? extends V> map) {
            throw new UnsupportedOperationException("Unmodifiable map");
        }
        public final void clear() {
            throw new UnsupportedOperationException("Unmodifiable map");
        }
        @SuppressWarnings("synthetic-access")
		public final XShortSet keySet() {
        	return (XShortSet) ((KeySet) XShortLinkedHashMap.this.keySet()).unmodifiable();
        }
        @SuppressWarnings("synthetic-access")
        public final XCollection<V> values() {
        	return (XCollection) ((Values) XShortLinkedHashMap.this.values()).unmodifiable();
        }
        public final Set<XShortMap.Entry<V>> entrySet() {
            throw new UnsupportedOperationException("Direct view over unmodifiable map entries is not supported " +
                    " (to prevent access to Entry.setValue(Object) method)." +
                    " To iterate over unmodifiable map entries, applications may use the keySet() and values() fast collection views" +
                    " in conjonction.");
        }
        public XShortIterator reuseableKeyIterator() {
        	return keySet().reusableIterator();
        }
        public XIterator<V> reuseableValueIterator() {
        	return values().reusableIterator();
        }
        public XIterator<XShortMap.Entry<V>> reuseableEntryIterator() {
          	throw new UnsupportedOperationException("Reusable iterator over unmodifiable map entries is not supported " +
          	" (to prevent access to Entry.setValue(Object) method). To iterate over unmodifiable map entries," +
          	" applications may use the reusableKeyIterator() and reusableValueIterator() in conjonction.");
        }
    }

    /**
     * This class represents a map entry. 
     */
    public static class Entry<V> implements XShortMap.Entry<V>, XCollection.Record {

        // Marker for removed slots in the hash table
        public final static Entry<?> NULL = new Entry();
        
        // The entry record life next/previous pointers (for queues when not in map).
        private Entry<V> _next;
        private Entry<V> _previous;
        
        // The key/values and hash
        private short _key;
        private V _value;
        private int _keyHash;

        // Construct
        protected Entry() {
        	init();
        }
        
        // Initializes this entry
        protected void init() {}

        /**
         * Returns the next map entry record. 
         *
         * @return this entry next record.
         */
        public final Entry<V> getNext() {
            return _next;
        }

        /**
         * Returns the previous map entry record. 
         *
         * @return this entry's previous record or <code>null</code>.
         */
        public final Entry<V> getPrevious() {
            return _previous;
        }

        /**
         * @see XShortMap.Entry#getKey()
         */
        public final short getKey() {
            return _key;
        }

        /**
         * @see XShortMap.Entry#getValue()
         */
        public final V getValue() {
            return _value;
        }

        /**
         * @see XShortMap.Entry#setValue(Object)
         */
        public final V setValue(V value) {
            V old = _value;
            _value = value;
            return old;
        }

        @Override
        public boolean equals(final Object that) {
            if (that instanceof XShortMap.Entry) {
				XShortMap.Entry<?> entry = (XShortMap.Entry<?>) that;
                return (_key == entry.getKey()) && (_value == null ? entry.getValue() == null : _value.equals(entry.getValue()));
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return _key ^ (_value != null ? _value.hashCode() : 0);
        }

        @Override
        public String toString() {
            return _key + "=" + _value;
        }
        
        protected void setKey(short key) {
            _key = key;
        }

    }

    // Used to reset the tables
    private static void reset(Object[] entries) {
    	int i=0;
    	while(i<entries.length) {
    		// The table is cleared in chunks of at most 1024 slots, copied from a shared array of
    		// nulls. This works for tables of any length.
    		int count = Math.min(entries.length-i, NULL_ENTRIES.length);
    		System.arraycopy(NULL_ENTRIES, 0, entries, i, count);
    		i+=count;
    	}
    }
    private static final Entry<?>[] NULL_ENTRIES = new Entry[MAX_TABLE_LENGTH];
    
    // Used to make a volatile write
	static volatile int ONE_VOLATILE = 1;
}
