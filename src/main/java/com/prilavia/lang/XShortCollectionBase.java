/*
 * Gives short collections built on a doubly linked chain of records their shared behaviour.
 * Subclasses supply size, head, tail, valueOf and delete. Every query, bulk removal, array copy,
 * string form, equality test and hash here walks from head().getNext() to tail() using only those
 * five. add throws unless a subclass overrides it, so addAll works only in subclasses that accept
 * values. unmodifiable() and shared() return inner views over this same collection: one that
 * refuses changes, and one that synchronizes its calls.
 */
package com.prilavia.lang;

import java.util.List;

import com.prilavia.lang.XCollection.Record;

public abstract class XShortCollectionBase implements XShortCollection {
	
	protected XShortCollectionBase() {		
	}
	
	@Override
	public abstract int size();
	@Override
	public abstract Record head();
	@Override
	public abstract Record tail();	
	@Override
	public abstract short valueOf(final Record node);
	@Override
	public abstract void delete(final Record node);


	/**
     * @see com.prilavia.lang.XShortCollection#unmodifiable()
     */
    @Override
	public XShortCollection unmodifiable() {
		// Each call builds a new view that reads this collection directly, so later changes to
		// this collection show through it.
		return new Unmodifiable();
	}	
    /**
  	 * @see com.prilavia.lang.XShortCollection#shared()
  	 */
  	@Override
	public XShortCollection shared() {
  		// Each call makes a new wrapper. Its synchronized methods lock that wrapper, so wrappers
  		// from separate calls, or direct calls on this collection, do not exclude one another.
  		return new Shared();
  	}
  	/**
  	 * @see com.prilavia.lang.XShortCollection#iterator()
  	 */
  	@Override
	public XShortIterator iterator() {
  		return XShortIteratorImpl.valueOf(this);
  	}
  	/**
  	 * Iterator cached by reusableIterator, created on its first call.
  	 */
  	private XShortIteratorImpl reusableIterator;
	/**
	 * @see com.prilavia.lang.XShortCollection#reusableIterator()			
	 */
 	@Override
	public XShortIterator reusableIterator() {
		if (reusableIterator == null) {
			reusableIterator = XShortIteratorImpl.valueOf(this);
		} else {
			// Later calls rewind the same object, so an iterator handed out earlier is reset as
			// well and shares one position with the new caller.
			reusableIterator.toFirst();
		}				
		return reusableIterator;
	}
	/**
  	 * @see com.prilavia.lang.XShortCollection#supportsIteratorModifications()
  	 */
  	@Override
	public boolean supportsIteratorModifications() {
  		// XShortIteratorImpl checks this before passing a record to delete; a subclass returning
  		// false makes iterator remove throw.
  		return true;
  	}
	/**
	 * @see com.prilavia.lang.XShortCollection#add(short)
	 */
	@Override
	public boolean add(final short element) {		
		throw new UnsupportedOperationException();
	}
	/**
	 * @see com.prilavia.lang.XShortCollection#remove(short)
	 */
	@Override
	public boolean remove(final short element) {
		// Only the first equal value is deleted, and the loop returns at once rather than stepping
		// on from a record that delete may have relinked. For example, removing 1 from [1, 2, 1]
		// leaves [2, 1].
		for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
			if (element == valueOf(r)) {
				delete(r);
				return true;
			}
		}

		return false;
	}
	/**
	 * @see com.prilavia.lang.XShortCollection#clear()
	 */
	@Override
	public void clear() {
		// prev is read before delete(r), which may relink r.
		for (Record head = head(), r = tail().getPrevious(), prev; r != head; r = prev) {
			prev = r.getPrevious();
			delete(r);
		}
	}
	/**
	 * @see com.prilavia.lang.XShortCollection#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return size() == 0;
	}
	/**
	 * @see com.prilavia.lang.XShortCollection#contains(short)
	 */
	@Override
	public boolean contains(final short element) {
		// Linear scan in iteration order; its cost grows with the size of the collection.
		for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
			if (element == valueOf(r)) {
				return true;
			}
		}

		return false;
	}
	/**
	 * @see com.prilavia.lang.XShortCollection#addAll(com.prilavia.lang.XShortCollection)
	 */
	@Override
	public boolean addAll(final XShortCollection that) {
		boolean modified = false;
        
		// modified becomes true once any add reports a change. With the base add, a non-empty
		// argument throws UnsupportedOperationException, while an empty one returns false.
		for (final XShortIterator itr = that.iterator(); itr.hasNext(); ) {
			if (add(itr.next())) {
                modified = true;
            }
        }		        
        return modified;
	}
	/**
	 * @see com.prilavia.lang.XShortCollection#containsAll(com.prilavia.lang.XShortCollection)
	 */
	@Override
	public boolean containsAll(final XShortCollection that) {
		// An empty argument yields true; each value of that costs a full scan of this collection.
		for (final XShortIterator itr = that.iterator(); itr.hasNext(); ) {
			if (!contains(itr.next())) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * @see com.prilavia.lang.XShortCollection#removeAll(com.prilavia.lang.XShortCollection)
	 */
	@Override
	public boolean removeAll(final XShortCollection that) {
		boolean modified = false;

		// Uses the same backward walk as clear, calling that.contains once per record. Every
		// matching record goes, duplicates included, so removing [1] from [1, 2, 1] leaves [2].
		for (Record head = head(), r = tail().getPrevious(), prev; r != head; r = prev) {
			prev = r.getPrevious();
			if (that.contains(valueOf(r))) {
				delete(r);				
				modified = true;
			}			
		}

		return modified;
	}
	/**
	 * @see com.prilavia.lang.XShortCollection#retainAll(com.prilavia.lang.XShortCollection)
	 */
	@Override
	public boolean retainAll(final XShortCollection that) {
		boolean modified = false;

		// Deletes every record whose value that lacks. For example, [1, 2, 3] retaining [2] leaves
		// [2], and an empty argument empties this collection.
		for (Record head = head(), r = tail().getPrevious(), prev; r != head; r = prev) {
			prev = r.getPrevious();
			if (!that.contains(valueOf(r))) {
				delete(r);				
				modified = true;
			}			
		}

		return modified;
	}
	/**
	 * @see com.prilavia.lang.XShortCollection#toArray()
	 */
	@Override
	public short[] toArray() {
		// The array has exactly size() slots, so toArray(short[]) neither reallocates nor writes
		// the -1 entry.
		return toArray(new short[size()]);
	}
	
    /**
	 * @see com.prilavia.lang.XShortCollection#toArray(short[])
	 */
	@Override
	public short[] toArray(short[] a) {
        int size = size();
        
        // For example, size 3 with an array of length 2 allocates a new array of 3. An array of
        // length 5 gets a[3] = -1 and keeps a[4].
        if (a.length < size) {
            a = new short[size];
        }
        if (a.length > size) {
            a[size] = -1;
        }

    	short[] arrayView = a;        	
    	int i = 0;
    	// Fills from index 0 in iteration order. The array was sized from size(), so that count
    	// must match the number of records between head and tail.
    	for (Record r = head(), end = tail(); (r = r.getNext()) != end; i++) {
    		arrayView[i] = valueOf(r);
    	}	
    	
        return a;
    }
	
	@Override
	public String toString() {
		// Produces "[]" when empty, otherwise the values joined by ", ", for example [1, 2, 3].
		final XShortIterator it = iterator();
		if (! it.hasNext()) {
			return "[]";
		}

		final StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (;;) {
			final short e = it.next();
			sb.append(e);
			if (! it.hasNext()) {
				return sb.append(']').toString();
			}
			sb.append(',').append(' ');
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		// Two lists must match in order; two non-list collections must match as multisets.
		if (isList(this)) {
			if (isList(obj)) {
				return equalsOrder((XShortList) obj);
			} else {
				return false;
			}
		} else {
			if (isList(obj)) {
				// A list is only equal to another list, so equality stays symmetric.
				return false;
			} else if (!(obj instanceof XShortCollection)) {
				return false;
			}
			
			XShortCollection that = (XShortCollection) obj;			
			// With equal sizes, matching counts for each value here also rule out extra values in
			// that. For example, [1, 2, 2] equals [2, 1, 2].
			return this == that || (this.size() == that.size() && sameCounts(that));
		}
	}

	/**
	 * Tells whether obj is a list. An unmodifiable view implements both XShortSet and XShortList,
	 * so it counts as a list only when the collection it shows is one.
	 */
	private static boolean isList(Object obj) {
		// An unmodifiable view of an unmodifiable view is unwrapped by the recursion until a
		// collection that is not a view is reached.
		return obj instanceof Unmodifiable ? isList(((Unmodifiable) obj).shown()) : obj instanceof XShortList;
	}

	private boolean sameCounts(final XShortCollection that) {
		// Each value must occur as often in that as here, so [1, 1, 2] and [1, 2, 2] differ.
		for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
			// count walks both whole collections for every record, so the cost grows with the
			// square of the size, and a repeated value is recounted each time it is met.
			if (count(this, valueOf(r)) != count(that, valueOf(r))) {
				return false;
			}
		}
		return true;
	}

	private static int count(final XShortCollection c, final short value) {
		int n = 0;
		// Goes through c's iterator, so any XShortCollection can be counted, not only subclasses
		// of this base.
		for (XShortIterator itr = c.iterator(); itr.hasNext(); ) {
			if (itr.next() == value) {
				n++;
			}
		}
		return n;
	}
	
	private boolean equalsOrder(final XShortList that) {
		if (that == this) {
			return true;			
		}
		
		if (this.size() != that.size()) {
			return false;			
		}
		
		// The sizes are equal, so thatIterator supplies a value for every record here, provided
		// its iteration matches its size().
		final XShortIterator thatIterator = that.iterator();
		for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
			short o1 = valueOf(r);
			short o2 = thatIterator.next();
			if (o1 != o2) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public int hashCode() {
		// Checks for java.util.List. Otherwise the values are summed, so order does not matter:
		// [97, 98] and [98, 97] both give 195.
		if (this instanceof List) {
			return hashCodeList();
		} else {
			int hash = 0;
	        for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
	        	hash += hashCodeFor(valueOf(r));	            
	        }	        
	        return hash;
		}
	}

	private int hashCodeList() {
        // Starting at 1 and multiplying by 31 at each step makes the result depend on order,
        // unlike the plain sum.
        int h = 1;
        for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
        	int elementHash = hashCodeFor(valueOf(r));
        	// For example, 97, 98 gives 31 * (31 * 1 + 97) + 98 = 4066.
        	h = 31 * h + elementHash;            
        }	        
        
        return h;        
    }
	
	static int hashCodeFor(final short value) {
		// A short hashes to its value, e.g. 97 gives 97.
		return value;
	}
	

	/*
	 * Unmodifiable Implementation of XShortCollection/XShortList
	 */
	class Unmodifiable extends XShortCollectionBase implements XShortSet, XShortList {
		/** The collection this view shows. */
		XShortCollectionBase shown() {
			// isList uses this to judge the view by the collection behind it.
			return XShortCollectionBase.this;
		}

		/**
		 * Reads delegate to the enclosing collection and mutators throw. get, indexOf and
		 * lastIndexOf cast the enclosing collection to XShortList. The inherited clear, removeAll
		 * and retainAll throw only on reaching delete(), so they return normally when nothing is
		 * removed.
		 */
		@Override
		public int size() {
			return XShortCollectionBase.this.size();
		}	
		@Override
		public Record head() {
			return XShortCollectionBase.this.head();
		}		
		@Override
		public Record tail() {
			return XShortCollectionBase.this.tail();
		}
		@Override
		public short valueOf(Record record) {
			return XShortCollectionBase.this.valueOf(record);
		}
		@Override
		public boolean contains(final short element) {
			return XShortCollectionBase.this.contains(element);
		}
		@Override
		public boolean containsAll(final XShortCollection that) {
			return XShortCollectionBase.this.containsAll(that);
		}
		@Override
		public boolean add(final short obj) {			
			throw new UnsupportedOperationException("Unmodifiable");
		}	
		@Override
		public void delete(Record record) {
			// Iterator remove also reaches this method, because the view still reports
			// supportsIteratorModifications as true and the iterator it builds calls its own
			// delete.
			throw new UnsupportedOperationException("Unmodifiable");
		}
		@Override
		public boolean addAll(int index, XShortCollection c) {
			throw new UnsupportedOperationException("Unmodifiable");
		}
		@Override
		public short get(int index) {
			// Throws ClassCastException when the shown collection is not an XShortList.
			return ((XShortList) XShortCollectionBase.this).get(index);
		}	
		@Override
		public short set(int index, short element) {
			throw new UnsupportedOperationException("Unmodifiable");
		}
		@Override
		public void add(int index, short element) {
			throw new UnsupportedOperationException("Unmodifiable");
		}
		@Override
		public boolean remove(short value) {
			throw new UnsupportedOperationException("Unmodifiable");
		}
		@Override
		public short remove(int index) {
			throw new UnsupportedOperationException("Unmodifiable");
		}
		@Override
		public int indexOf(short o) {
			return ((XShortList) XShortCollectionBase.this).indexOf(o);
		}
		@Override
		public int lastIndexOf(short o) {
			return ((XShortList) XShortCollectionBase.this).lastIndexOf(o);
		}
		@Override
		public XShortListIterator listIterator() {
			throw new UnsupportedOperationException("List iterator not supported for unmodifiable collection");
		}
		@Override
		public XShortListIterator listIterator(int index) {
			throw new UnsupportedOperationException("List iterator not supported for unmodifiable collection");
		}
		@Override
		public XShortList subList(int fromIndex, int toIndex) {
			throw new UnsupportedOperationException("Sub-List not supported for unmodifiable collection");
		}
	}
	
	/*
	 * Synchronized Wrapper Implementation for a XShortCollection
	 */
	private class Shared implements XShortCollection {
		@Override
		public synchronized int size() {
			return XShortCollectionBase.this.size();
		}
		@Override
		public synchronized boolean isEmpty() {
			return XShortCollectionBase.this.isEmpty();
		}
		@Override
		public synchronized boolean contains(short o) {
			return XShortCollectionBase.this.contains(o);
		}		
		@Override
		public synchronized short[] toArray() {
			return XShortCollectionBase.this.toArray();
		}
		@Override
		public synchronized short[] toArray(short[] a) {
			return XShortCollectionBase.this.toArray(a);
		}	
		@Override
		public synchronized XShortIterator iterator() {
			// The values are copied under the lock and the iterator walks that copy, so later
			// changes are not seen and iterating holds no lock.
			return new CollectionArrayIterator(XShortCollectionBase.this.toArray());
		}
		@Override
		public XShortIterator reusableIterator() {
			throw new UnsupportedOperationException("Reusable iterator not supported for this shared collection");
		}
		@Override
		public synchronized boolean supportsIteratorModifications() {
			return XShortCollectionBase.this.supportsIteratorModifications();
		}
		@Override
		public synchronized boolean add(short e) {
			return XShortCollectionBase.this.add(e);
		}
		@Override
		public synchronized boolean remove(short o) {
			return XShortCollectionBase.this.remove(o);
		}
		@Override
		public synchronized boolean containsAll(XShortCollection c) {
			return XShortCollectionBase.this.containsAll(c);
		}
		@Override
		public synchronized boolean addAll(XShortCollection c) {
			return XShortCollectionBase.this.addAll(c);
		}				
		
		@Override
		public synchronized boolean removeAll(XShortCollection c) {
			return XShortCollectionBase.this.removeAll(c);
		}
		@Override
		public synchronized boolean retainAll(XShortCollection c) {
			return XShortCollectionBase.this.retainAll(c);
		}
		@Override
		public synchronized void clear() {
			XShortCollectionBase.this.clear();
		}
		
		@Override
	    public synchronized String toString() {
			return XShortCollectionBase.this.toString();
	    }
		@Override
		public synchronized Record head() {
			return XShortCollectionBase.this.head();
		}
		@Override
		public synchronized Record tail() {
			return XShortCollectionBase.this.tail();
		}
		
		@Override
		public short valueOf(Record record) {
			return XShortCollectionBase.this.valueOf(record);
		}
		@Override
		public synchronized void delete(Record record) {
			XShortCollectionBase.this.delete(record);
		}
		@Override
		public XShortCollection unmodifiable() {
			// Returns a view of the underlying collection, not of this wrapper, so its reads take
			// no lock.
			return XShortCollectionBase.this.unmodifiable();
		}
		@Override
		public XShortCollection shared() {
			// Already a synchronized wrapper, so it returns itself instead of wrapping again.
			return this;
		}
		
		private class CollectionArrayIterator implements XShortIterator {

	        private short[] _elements;
	        private int _index;
	        private short _next;
	        /**
	         * True until next is called and again after each remove, which limits remove to one
	         * call per next.
	         */
	        private boolean removed;

	        public CollectionArrayIterator(short[] elements) {
	            _elements = elements;
	            // Starting as removed makes remove before the first next throw
	            // IllegalStateException.
	            this.removed = true;
	        }

	        @Override
	        public boolean hasNext() {
	            return _index < _elements.length;
	        }

	        @Override
	        public short next() {
	            removed = false;
	            // There is no bounds check here; past the end the array index throws
	            // ArrayIndexOutOfBoundsException.
	            return (_next = _elements[_index++]);
	        }

	        @Override
	        public void remove() {
	            if (this.removed) {
	                throw new IllegalStateException("No element to remove");
	            }
	            // Removes through the wrapper, under its lock, the first equal value in the
	            // collection, which may be an earlier duplicate than the one just returned. The
	            // copied array is left as it was.
	            Shared.this.remove(_next);
	            removed = true;
	        }
	        
			@Override
			public CollectionArrayIterator toFirst() {
				_index = 0;
				_next = 0;
				// Takes a fresh copy, so changes made since the last copy are seen after a rewind.
				_elements = Shared.this.toArray();
				removed = true;
				return this;
			}	
		}
	}
}
