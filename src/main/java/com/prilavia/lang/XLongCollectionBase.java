/*
 * Supplies the shared logic for long-valued collections that expose their elements as a chain of
 * records between a head() and a tail() sentinel: a subclass provides size, head, tail, valueOf
 * and delete, plus add if it accepts values, and every other operation is built by walking
 * getNext() from head() until tail(), or getPrevious() backwards when deleting. Two inner wrappers
 * sit over the same records: Unmodifiable forwards reads and throws on writes, and Shared puts
 * each forwarded call under its own monitor and iterates over a copied array.
 */
package com.prilavia.lang;

import java.util.List;

import com.prilavia.lang.XCollection.Record;

/**
 * Partial implementation of the {@link XLongCollection} interface to minimize the effort to implement new collections.
 */
public abstract class XLongCollectionBase implements XLongCollection {
	/**
	 * Constructs a new instance of the {@link XLongCollectionBase} class
	 */
	protected XLongCollectionBase() {}

	// builtin

	/* (non-Javadoc)
	 * @see com.prilavia.lang.XLongCollection#size()
	 */
	abstract public int size();

    /* (non-Javadoc)
     * @see com.prilavia.lang.XLongCollection#head()
     */
    @Override
    abstract public Record head();

    /* (non-Javadoc)
     * @see com.prilavia.lang.XLongCollection#tail()
     */
    @Override
    abstract public Record tail();

	/* (non-Javadoc)
	 * @see com.prilavia.lang.XLongCollection#valueOf(com.prilavia.lang.XCollection.Record)
	 */
	@Override 
	abstract public long valueOf(Record record);

    /* (non-Javadoc)
     * @see com.prilavia.lang.XLongCollection#delete(com.prilavia.lang.XCollection.Record)
     */
    @Override
	abstract public void delete(Record position);        

	// common of all collections
	
	/* (non-Javadoc)
	 * @see com.prilavia.lang.XLongCollection#unmodifiable()
	 */
	public XLongCollection unmodifiable() {
		// Each call builds a new view over this same collection, so later changes made here show
		// through every view.
		return new Unmodifiable();
	}

	/* (non-Javadoc)
	 * @see com.prilavia.lang.XLongCollection#shared()
	 */
	@Override
	public XLongCollection shared() {
		// Each call builds a new wrapper, and each wrapper locks on itself, so calls made through
		// two different wrappers do not exclude each other.
		return new Shared();
	}

    /* (non-Javadoc)
     * @see com.prilavia.lang.XLongCollection#iterator()
     */
    @Override
    public XLongIterator iterator() { 
    	return XLongIteratorImpl.valueOf(this);
    }

    /* (non-Javadoc)
     * @see com.prilavia.lang.XLongCollection#reusableIterator()
     */
    private XLongIteratorImpl reusableIterator;
    /**
     * One iterator is kept per collection and rewound with toFirst() on each later call, so two
     * callers holding it share one position.
     */
    @Override
    public XLongIterator reusableIterator() { 
    	if (reusableIterator == null) 
    		reusableIterator = XLongIteratorImpl.valueOf(this);
    	else reusableIterator.toFirst();
    	return reusableIterator;
    }
    
    /* (non-Javadoc)
     * @see com.prilavia.lang.XLongCollection#supportsIteratorModifications()
     */
    @Override
    public boolean supportsIteratorModifications() {
    	// Overrides return false when their iterator cannot delete.
    	return true;
    }
    
    /* (non-Javadoc)
     * @see com.prilavia.lang.XLongCollection#add(long)
     */
    @Override
    public boolean add(long e) {
		// Subclasses that accept values override this; until then addAll also throws as soon as
		// its source yields a value.
		throw new UnsupportedOperationException();
    }    
            
    /* (non-Javadoc)
     * @see com.prilavia.lang.XLongCollection#remove(long)
     */
    @Override
    public boolean remove(long o) {
		// Only the first match from the head side is deleted, so [5, 3, 5].remove(5) leaves [3,
		// 5].
		for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) 
			if (o ==  valueOf(r)) {
				delete(r);
				return true;
			}
		return false;
    }
        
	/* (non-Javadoc)
	 * @see com.prilavia.lang.XLongCollection#clear()
	 */
	@Override
	public void clear() {		
		Record head = head();
		// Always deletes the last real record, reading its getPrevious() before delete(r), which may
		// relink r; the loop stops once the head sentinel is reached.
		for (Record r = tail().getPrevious(), previous; r != head; r = previous) {
			previous = r.getPrevious();
			delete(r);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.prilavia.lang.XLongCollection#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		// Relies only on the subclass's size(), so an empty chain must report 0.
		return size() == 0;
	}
	

	/* (non-Javadoc)
	 * @see com.prilavia.lang.XLongCollection#contains(long)
	 */
	@Override
	public boolean contains(long o) {
		// Linear scan over real records; the head and tail sentinels are never passed to valueOf.
		for (Record r = head(), end = tail(); (r =  r.getNext()) != end;) {
			if (o == valueOf(r)) {
				return true;
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.prilavia.lang.XLongCollection#addAll(com.prilavia.lang.XLongCollection)
	 */
	@Override()
	public boolean addAll(XLongCollection c) {
		// True when at least one add reported a change; an empty source leaves the result false.
		boolean modified = false;
		XLongIterator itr = c.iterator();
		while (itr.hasNext())
			if (add(itr.next())) modified = true;
		return modified;
	}

	/* (non-Javadoc)
	 * @see com.prilavia.lang.XLongCollection#containsAll(com.prilavia.lang.XLongCollection)
	 */
	@Override()
	public boolean containsAll(XLongCollection c) {
		// An empty c returns true at once; the first value missing here stops the scan.
		XLongIterator itr = c.iterator();
		while (itr.hasNext()) { 
			if (!contains(itr.next())) {
				return false;
			}
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.prilavia.lang.XLongCollection#removeAll(com.prilavia.lang.XLongCollection)
	 */
	@Override()
	public boolean removeAll(XLongCollection c) {
        boolean modified = false;
 		Record head = head();
		// Walks backwards from the last real record and saves previous before delete(r), so
		// deleting r does not lose the way to the records still to check.
		for (Record r = tail().getPrevious(), previous; r != head; r = previous) {
			previous = r.getPrevious();
			if (c.contains(valueOf(r))){
				delete(r);
				modified = true;				
			}
		}
		return modified;
	}

	/* (non-Javadoc)
	 * @see com.prilavia.lang.XLongCollection#retainAll(com.prilavia.lang.XLongCollection)
	 */
	@Override()
	public boolean retainAll(XLongCollection c) {
		// Same backward walk as removeAll with the test inverted: a record stays only when c
		// contains its value.
		boolean modified = false;
		Record head = head();
		Record r = tail().getPrevious(); 
		while (r != head) {
			Record previous = r.getPrevious();
			if (!c.contains(valueOf(r))){
				delete(r);
				modified = true;				
			}
			r = previous;
		}
		return modified;
	}
	
    /* (non-Javadoc)
     * @see com.prilavia.lang.XLongCollection#toArray()
     */
    @Override()
    public long[] toArray() {
		// An array of exactly size() elements, so no -1 marker is written.
		return toArray(new long[size()]);
	}

	/* (non-Javadoc)
	 * @see com.prilavia.lang.XLongCollection#toArray(long[])
	 */
	@Override()
    public long[] toArray(long[] a) {
		// Size is read once; the fill loop below assumes the chain length still matches it.
		final int size=size();
        if (a.length < size)
            a = new long[size];
        // Marks the end of the data when the caller's array is longer: with size 2 and a length of
        // 4, slots 0 and 1 get the values, slot 2 gets -1 and slot 3 is left as it was.
        if (a.length > size)
            a[size] = -1;
        int cnt = 0;
        long[] a2 = a;
        for (Record r = head(), end = tail(); (r = r.getNext()) != end;)
            a2[cnt++] = valueOf(r);
        return a;
    }	
     	
	/* (non-Javadoc)
	 * @see com.prilavia.lang.XLongCollection#toString()
	 */
	public String toString() {
		// Gives "[]" when empty and "[1, 2]" for the values 1 then 2.
		XLongIterator it = iterator();
		if (! it.hasNext())
		    return "[]";

		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (;;) {
		    long e = it.next();
		    sb.append(e);
		    if (! it.hasNext())
				return sb.append(']').toString();
		    sb.append(',').append(' ');
		}
	}
    
	/* (non-Javadoc)
	 * @see com.prilavia.lang.XLongCollection#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Lists compare in order and only with lists; a list never equals a non-list, and
		// non-lists compare by size and by how often each value occurs.
		if (isList(this)) {
			// Both sides must be lists for an ordered comparison.
			return isList(obj) ? equalsOrder((XLongList) obj) : false;
		} else if (isList(obj)) {
			return false;
		} else if (!(obj instanceof XLongCollection)) {
			return false;
		}

		final XLongCollection that = (XLongCollection) obj;
		// Equal sizes alone are not enough, so sameCounts also checks how often each value occurs.
		return this == that || (this.size() == that.size() && sameCounts(that));
	}

	/**
	 * Tells whether obj is a list. An unmodifiable view implements both XLongSet and XLongList,
	 * so it counts as a list only when the collection it shows is one.
	 */
	private static boolean isList(Object obj) {
		// shown() may itself be an Unmodifiable when unmodifiable() was called on a view, so the
		// recursion unwraps every layer.
		return obj instanceof Unmodifiable ? isList(((Unmodifiable) obj).shown()) : obj instanceof XLongList;
	}

	/**
	 * Counts both sides again for every record here, so the cost grows with size times the
	 * combined size.
	 */
	private boolean sameCounts(final XLongCollection that) {
		// Each value must occur as often in that as here, so [1, 1, 2] and [1, 2, 2] differ.
		for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
			if (count(this, valueOf(r)) != count(that, valueOf(r))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Goes through c.iterator(), so for a Shared collection it counts a copied snapshot.
	 */
	private static int count(final XLongCollection c, final long value) {
		int n = 0;
		for (XLongIterator itr = c.iterator(); itr.hasNext(); ) {
			if (itr.next() == value) {
				n++;
			}
		}
		return n;
	}

	/**
	 * The size check first means thatIterator.next() is called exactly once per record here and
	 * never runs past its end.
	 */
	private boolean equalsOrder(XLongList that) {
		if (that == this) {
			return true;
		} else if (this.size() != that.size()) {
			return false;
		} else {
			XLongIterator thatIterator = that.iterator();
			for (Record r = head(), end = tail(); (r = r.getNext()) != end;) {
				final long o1 = valueOf(r);
				final long o2 = thatIterator.next();

				if (! (o1 == o2)) {
					return false;
				}
			}
		}

		return true;
	}


    /* (non-Javadoc)
     * @see com.prilavia.lang.XLongCollection#hashCode()
     */
    @Override
	public int hashCode() {
		// Only a collection that also implements java.util.List takes the ordered formula; any
		// other sums the per-value hashes, so [1, 2] and [2, 1] hash alike.
		if (this instanceof List) {
			return hashCodeList();
		} else {
			int hash = 0;
			for (Record r = head(), end = tail(); (r = r.getNext()) != end;) {
				hash += hashCodeFor(valueOf(r));
			}
			return hash;
		}
	}

	private int hashCodeList() {
		// For [1, 2]: h goes 1, then 31 * 1 + 1 = 32, then 31 * 32 + 2 = 994.
		int h = 1;
		for (Record r = head(), end = tail(); (r = r.getNext()) != end;) {
			h = 31 * h + hashCodeFor(valueOf(r));
		}
		return h;
	}

	private int hashCodeFor(long value) {
		// Folds the high 32 bits into the low ones: 1 gives 1, and -1 gives 0, because its two
		// halves are equal.
		return (int) (value ^ (value >>> 32)); 
	}

	/**
	 * Read-only view over the enclosing collection; it implements both set and list interfaces so
	 * it can stand in for either, and equals uses isList to tell which it really is.
	 */
	class Unmodifiable extends XLongCollectionBase implements XLongSet, XLongList {
		/** The collection this view shows. */
		XLongCollectionBase shown() {
			// Used by isList to judge the view by the collection it wraps.
			return XLongCollectionBase.this;
		}

		@Override()
		public int size() {
			return XLongCollectionBase.this.size();
		}

        @Override
        public Record head() {
            return XLongCollectionBase.this.head();
        }
        @Override
        public Record tail() {
            return XLongCollectionBase.this.tail();
        }

        @Override
        public long valueOf(Record record) {
        	return XLongCollectionBase.this.valueOf(record);
        }

		@Override
		public boolean contains(long o) {
			return XLongCollectionBase.this.contains(o);
		}

		@Override
		public boolean containsAll(XLongCollection c) {
			return XLongCollectionBase.this.containsAll(c);
		}

		@Override
		public boolean add(long o) {
			// Every writing entry point reachable through the view throws instead of reaching the
			// enclosing collection.
			throw new UnsupportedOperationException("Unmodifiable");
		}

		@Override
		public void delete(Record position) {
			throw new UnsupportedOperationException("Unmodifiable");
		}

		@Override
		public boolean addAll(int index, XLongCollection c) {
			throw new UnsupportedOperationException("Unmodifiable");
		}

		@Override
		public long get(int index) {
			// Works only when the enclosing collection implements XLongList; the cast fails on any
			// other collection, as in indexOf and lastIndexOf.
			return ((XLongList) XLongCollectionBase.this).get(index);
		}

        @Override
		public long set(int index, long element) {
			throw new UnsupportedOperationException("Unmodifiable");

		}

        @Override
		public void add(int index, long element) {
			throw new UnsupportedOperationException("Unmodifiable");
		}

        @Override
		public boolean remove(long o) {
			throw new UnsupportedOperationException("Unmodifiable");
		}

        @Override
		public long remove(int index) {
			throw new UnsupportedOperationException("Unmodifiable");
		}

        @Override
		public int indexOf(long o) {
			return ((XLongList) XLongCollectionBase.this).indexOf(o);
		}

        @Override
		public int lastIndexOf(long o) {		
			return ((XLongList) XLongCollectionBase.this).lastIndexOf(o);
		}

        @Override
		public XLongListIterator listIterator() {
			// Neither list iterator nor subList is available through this view.
			throw new UnsupportedOperationException("List iterator not supported for unmodifiable collection");
		}

        @Override
		public XLongListIterator listIterator(int index) {
			throw new UnsupportedOperationException("List iterator not supported for unmodifiable collection");
		}

        @Override
		public XLongList subList(int fromIndex, int toIndex) {
			throw new UnsupportedOperationException("Sub-List not supported for unmodifiable collection");
		}
	}
	
	/**
	 * Wrapper whose methods take the wrapper's own monitor before calling into the enclosing
	 * collection; equals and hashCode are not overridden, so two wrappers compare by identity.
	 */
	private class Shared implements XLongCollection {

		@Override
		synchronized public int size() {
			return XLongCollectionBase.this.size();
		}

		@Override
		synchronized public boolean isEmpty() {
			return XLongCollectionBase.this.isEmpty();
		}

		@Override
		synchronized public boolean contains(long o) {
			return XLongCollectionBase.this.contains(o);
		}

		@Override()
		synchronized public long[] toArray() {
			return XLongCollectionBase.this.toArray();
		}

		@Override()
		synchronized public long[] toArray(long[] a) {
			return XLongCollectionBase.this.toArray(a);
		}

		// NOTE: Snapshot
		@Override
		synchronized public XLongIterator iterator() {
			// The values are copied under the lock, so iterating never touches the live records
			// and later changes do not show in an iterator already handed out.
			return new CollectionArrayIterator (XLongCollectionBase.this.toArray());
		}

		@Override
		public XLongIterator reusableIterator() {
			// One shared rewindable iterator cannot serve several threads, so none is offered
			// here.
			throw new UnsupportedOperationException(
					"Reusable iterator not supported for this shared collection");			
		}

	    /* (non-Javadoc)
	     * @see com.prilavia.lang.XLongCollection#supportsIteratorModifications()
	     */
	    @Override
	    synchronized public boolean supportsIteratorModifications() {
	    	return XLongCollectionBase.this.supportsIteratorModifications();
	    }
	    
		@Override
        synchronized public boolean add(long e) {
			return XLongCollectionBase.this.add(e);
		}

		@Override
		synchronized public boolean remove(long o) {
			return XLongCollectionBase.this.remove(o);
		}

		@Override()
		synchronized public boolean containsAll(XLongCollection c) {
			return XLongCollectionBase.this.containsAll(c);
		}

		@Override()
		synchronized public boolean addAll(XLongCollection c) {
			return XLongCollectionBase.this.addAll(c);
		}

		@Override()
		synchronized public boolean removeAll(XLongCollection c) {
			return XLongCollectionBase.this.removeAll(c);
		}

		@Override()
		synchronized public boolean retainAll(XLongCollection c) {
			return XLongCollectionBase.this.retainAll(c);
		}

		@Override
		synchronized public void clear() {	
			XLongCollectionBase.this.clear();
		}

		@Override
		synchronized public String toString() {
			return XLongCollectionBase.this.toString();
		}

        /* (non-Javadoc)
         * @see com.prilavia.lang.XLongCollection#head()
         */
        @Override
        synchronized public Record head() {
            return XLongCollectionBase.this.head();
        }

        /* (non-Javadoc)
         * @see com.prilavia.lang.XLongCollection#tail()
         */
        @Override
        synchronized public Record tail() {
            return XLongCollectionBase.this.tail();
        }

        /* (non-Javadoc)
         * @see com.prilavia.lang.XLongCollection#valueOf(com.prilavia.lang.XCollection.Record)
         */
        @Override
        public long valueOf(Record record) {
            // Left unsynchronized, as are unmodifiable() and shared(), so no lock is taken here.
            return XLongCollectionBase.this.valueOf(record);
        }

		/* (non-Javadoc)
		 * @see com.prilavia.lang.XLongCollection#delete(com.prilavia.lang.XCollection.Record)
		 */
		@Override
		synchronized public void delete(Record position) {
			XLongCollectionBase.this.delete(position);
		}

		@Override
		public XLongCollection unmodifiable() {
			// The returned view reads the enclosing collection directly and does not go through
			// this wrapper's lock.
			return XLongCollectionBase.this.unmodifiable();
		}

		@Override
		public XLongCollection shared() {
			// Wrapping again would add nothing, so the same wrapper is returned.
			return this;
		}

		
		/**
		 * Walks a copied array; only remove() and toFirst() reach back to the live collection, and
		 * they do so through the wrapper's synchronized methods.
		 */
		private class CollectionArrayIterator implements XLongIterator {
			public CollectionArrayIterator(long[] elements) {
				this._elements=elements;
				// Starts as if an element was just removed, so remove() before the first next()
				// throws.
				this.removed = true;
			}

			@Override
			public boolean hasNext() {
				return _index < _elements.length;
			}

			@Override
			public long next() {
				removed = false;
				return _next = _elements[_index++];
			}

			@Override()
			public void remove() {
				if (removed)
					throw new IllegalStateException ("No element to remove");
				// Deletes by value, so the first equal value in the live collection goes, which
				// may be a different record than the one this snapshot slot was copied from.
				Shared.this.remove(_next);
				removed = true;
			}

			@Override
			public CollectionArrayIterator toFirst() {
				_index=0;
				_next=0;
				// Rewinding takes a fresh snapshot, so values added or removed since the last copy
				// are seen.
				_elements=Shared.this.toArray();
				removed = true;
				return this;
			}
			private long[] _elements;
			private int _index;
			private long _next;
			private boolean removed;			
		}

	}

    
}
