/*
 * Implements the general XIntCollection operations on top of five abstract primitives (size, head,
 * tail, valueOf and delete) over a chain of records bounded by head and tail. Searches walk
 * forward from head.getNext() until tail, while bulk removals walk backward from
 * tail.getPrevious(), reading each predecessor before deleting. add throws by default, so addAll
 * works only where a subclass overrides it. equals keeps lists apart from other collections,
 * comparing lists in order and others by value counts. Two inner wrappers give a read-only view
 * and a synchronized view, both reading the enclosing collection.
 */
package com.prilavia.lang;

import java.util.List;

import com.prilavia.lang.XCollection.Record;

public abstract class XIntCollectionBase implements XIntCollection {
	
	protected XIntCollectionBase() {		
	}
	
	@Override
	public abstract int size();
	@Override
	public abstract Record head();
	@Override
	public abstract Record tail();	
	@Override
	public abstract int valueOf(final Record node);
	@Override
	public abstract void delete(final Record node);


	/**
     * @see com.prilavia.lang.XIntCollection#unmodifiable()
     */
    @Override
	public XIntCollection unmodifiable() {
		// Each call builds a new view bound to this collection, so later changes here show through
		// it.
		return new Unmodifiable();
	}	
    /**
  	 * @see com.prilavia.lang.XIntCollection#shared()
  	 */
  	@Override
	public XIntCollection shared() {
  		// Each call returns a new wrapper whose methods lock on that wrapper, not on this
  		// collection, so wrappers from separate calls don't exclude each other.
  		return new Shared();
  	}
  	/**
  	 * @see com.prilavia.lang.XIntCollection#iterator()
  	 */
  	@Override
	public XIntIterator iterator() {
  		return XIntIteratorImpl.valueOf(this);
  	}
  	/**
  	 * Created on the first reusableIterator call; each later call rewinds the same object, cutting
  	 * short any walk still using it.
  	 */
  	private XIntIteratorImpl reusableIterator;
	/**
	 * @see com.prilavia.lang.XIntCollection#reusableIterator()			
	 */
 	@Override
	public XIntIterator reusableIterator() {
		if (reusableIterator == null) {
			reusableIterator = XIntIteratorImpl.valueOf(this);
		} else {
			reusableIterator.toFirst();
		}				
		return reusableIterator;
	}
	/**
  	 * @see com.prilavia.lang.XIntCollection#supportsIteratorModifications()
  	 */
  	@Override
	public boolean supportsIteratorModifications() {
  		return true;
  	}
	/**
	 * @see com.prilavia.lang.XIntCollection#add(int)
	 */
	@Override
	public boolean add(final int element) {		
		// Refuses additions by default; subclasses that store values override this, and addAll
		// relies on it.
		throw new UnsupportedOperationException();
	}
	/**
	 * @see com.prilavia.lang.XIntCollection#remove(int)
	 */
	@Override
	public boolean remove(final int element) {
		// r is advanced before each test, so head and tail never reach valueOf; only the first
		// match from the front is deleted, e.g. removing 2 from [2, 5, 2] leaves [5, 2].
		for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
			if (element == valueOf(r)) {
				delete(r);
				return true;
			}
		}

		return false;
	}
	/**
	 * @see com.prilavia.lang.XIntCollection#clear()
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
	 * @see com.prilavia.lang.XIntCollection#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return size() == 0;
	}
	/**
	 * @see com.prilavia.lang.XIntCollection#contains(int)
	 */
	@Override
	public boolean contains(final int element) {
		for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
			if (element == valueOf(r)) {
				return true;
			}
		}

		return false;
	}
	/**
	 * @see com.prilavia.lang.XIntCollection#addAll(com.prilavia.lang.XIntCollection)
	 */
	@Override
	public boolean addAll(final XIntCollection that) {
		// Stays false unless some add call reports a change; an empty argument makes no add calls
		// and returns false.
		boolean modified = false;
        
		for (final XIntIterator itr = that.iterator(); itr.hasNext(); ) {
			if (add(itr.next())) {
                modified = true;
            }
        }		        
        return modified;
	}
	/**
	 * @see com.prilavia.lang.XIntCollection#containsAll(com.prilavia.lang.XIntCollection)
	 */
	@Override
	public boolean containsAll(final XIntCollection that) {
		// Duplicates aren't counted: [1] contains all of [1, 1], since contains(1) is simply asked
		// twice.
		for (final XIntIterator itr = that.iterator(); itr.hasNext(); ) {
			if (!contains(itr.next())) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * @see com.prilavia.lang.XIntCollection#removeAll(com.prilavia.lang.XIntCollection)
	 */
	@Override
	public boolean removeAll(final XIntCollection that) {
		// Saving prev before delete keeps the backward walk valid after r is unlinked; every
		// matching copy goes, so removing {2} from [2, 5, 2] gives [5].
		boolean modified = false;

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
	 * @see com.prilavia.lang.XIntCollection#retainAll(com.prilavia.lang.XIntCollection)
	 */
	@Override
	public boolean retainAll(final XIntCollection that) {
		// Keeps only values that that.contains finds, e.g. retaining {5} in [2, 5, 2] gives [5];
		// nothing found means everything is deleted.
		boolean modified = false;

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
	 * @see com.prilavia.lang.XIntCollection#toArray()
	 */
	@Override
	public int[] toArray() {
		// The array is sized exactly, so toArray(int[]) neither allocates again nor writes the -1
		// marker.
		return toArray(new int[size()]);
	}
	
    /**
	 * @see com.prilavia.lang.XIntCollection#toArray(int[])
	 */
	@Override
	public int[] toArray(int[] a) {
        int size = size();
        
        // For example, size 3 with an array of length 2 allocates a new array of 3. An array of
        // length 5 gets a[3] = -1 and keeps a[4].
        if (a.length < size) {
            a = new int[size];
        }
        if (a.length > size) {
            a[size] = -1;
        }

    	// Values are written in chain order from index 0, with i kept in step with the walk.
    	int[] arrayView = a;        	
    	int i = 0;
    	for (Record r = head(), end = tail(); (r = r.getNext()) != end; i++) {
    		arrayView[i] = valueOf(r);
    	}	
    	
        return a;
    }
	
	@Override
	public String toString() {
		// Gives e.g. [1, 2, 3]; the empty case returns early so the loop can assume at least one
		// element.
		final XIntIterator it = iterator();
		if (! it.hasNext()) {
			return "[]";
		}

		final StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (;;) {
			final int e = it.next();
			sb.append(e);
			if (! it.hasNext()) {
				return sb.append(']').toString();
			}
			sb.append(',').append(' ');
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		// The read-only view's own class implements XIntList, so isList is used for both sides
		// instead of a plain instanceof.
		if (isList(this)) {
			if (isList(obj)) {
				return equalsOrder((XIntList) obj);
			} else {
				return false;
			}
		} else {
			if (isList(obj)) {
				// A list is only equal to another list, so equality stays symmetric.
				return false;
			} else if (!(obj instanceof XIntCollection)) {
				return false;
			}
			
			XIntCollection that = (XIntCollection) obj;			
			// Non-lists compare as multisets: equal size plus equal count for each value, so a
			// collection holding 1, 2 equals one holding 2, 1.
			return this == that || (this.size() == that.size() && sameCounts(that));
		}
	}

	/**
	 * Tells whether obj is a list. An unmodifiable view implements both XIntSet and XIntList,
	 * so it counts as a list only when the collection it shows is one.
	 */
	private static boolean isList(Object obj) {
		return obj instanceof Unmodifiable ? isList(((Unmodifiable) obj).shown()) : obj instanceof XIntList;
	}

	/**
	 * Only values present here are counted, yet with sizes already equal a value present only in
	 * that would make some count here differ; each count walks a whole collection, so cost grows
	 * with the square of the size.
	 */
	private boolean sameCounts(final XIntCollection that) {
		// Each value must occur as often in that as here, so [1, 1, 2] and [1, 2, 2] differ.
		for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
			if (count(this, valueOf(r)) != count(that, valueOf(r))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns how often value occurs in c, or 0 when c is empty or lacks it.
	 */
	private static int count(final XIntCollection c, final int value) {
		int n = 0;
		for (XIntIterator itr = c.iterator(); itr.hasNext(); ) {
			if (itr.next() == value) {
				n++;
			}
		}
		return n;
	}
	
	/**
	 * The size check first lets the loop call thatIterator.next() without hasNext(), since both
	 * sides then hold the same number of values.
	 */
	private boolean equalsOrder(final XIntList that) {
		if (that == this) {
			return true;			
		}
		
		if (this.size() != that.size()) {
			return false;			
		}
		
		final XIntIterator thatIterator = that.iterator();
		for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
			int o1 = valueOf(r);
			int o2 = thatIterator.next();
			if (o1 != o2) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public int hashCode() {
		if (this instanceof List) {
			return hashCodeList();
		} else {
			// Sums the per-value hashes, so order doesn't matter: 1, 2 and 2, 1 both give 3.
			int hash = 0;
	        for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
	        	hash += hashCodeFor(valueOf(r));	            
	        }	        
	        return hash;
		}
	}

	private int hashCodeList() {
        // An empty list hashes to 1.
        int h = 1;
        for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
        	int elementHash = hashCodeFor(valueOf(r));
        	// For example, 97, 98 gives 31 * (31 * 1 + 97) + 98 = 4066.
        	h = 31 * h + elementHash;            
        }	        
        
        return h;        
    }
	
	static int hashCodeFor(final int value) {
		// An int hashes to its value, e.g. 97 gives 97.
		return value;
	}
	

	/*
	 * Unmodifiable Implementation of XIntCollection/XIntList
	 */
	class Unmodifiable extends XIntCollectionBase implements XIntSet, XIntList {
		/** The collection this view shows. */
		XIntCollectionBase shown() {
			return XIntCollectionBase.this;
		}

		/**
		 * Reads delegate to the enclosing collection and mutators throw. get, indexOf and
		 * lastIndexOf cast the enclosing collection to XIntList. The inherited clear, removeAll
		 * and retainAll throw only on reaching delete(), so they return normally when nothing is
		 * removed.
		 */
		@Override
		public int size() {
			return XIntCollectionBase.this.size();
		}	
		@Override
		public Record head() {
			return XIntCollectionBase.this.head();
		}		
		@Override
		public Record tail() {
			return XIntCollectionBase.this.tail();
		}
		@Override
		public int valueOf(Record record) {
			return XIntCollectionBase.this.valueOf(record);
		}
		@Override
		public boolean contains(final int element) {
			return XIntCollectionBase.this.contains(element);
		}
		@Override
		public boolean containsAll(final XIntCollection that) {
			return XIntCollectionBase.this.containsAll(that);
		}
		@Override
		public boolean add(final int obj) {			
			throw new UnsupportedOperationException("Unmodifiable");
		}	
		@Override
		public void delete(Record record) {
			throw new UnsupportedOperationException("Unmodifiable");
		}
		@Override
		public boolean addAll(int index, XIntCollection c) {
			throw new UnsupportedOperationException("Unmodifiable");
		}
		@Override
		public int get(int index) {
			return ((XIntList) XIntCollectionBase.this).get(index);
		}	
		@Override
		public int set(int index, int element) {
			throw new UnsupportedOperationException("Unmodifiable");
		}
		@Override
		public void add(int index, int element) {
			throw new UnsupportedOperationException("Unmodifiable");
		}
		@Override
		public boolean remove(int value) {
			throw new UnsupportedOperationException("Unmodifiable");
		}
		@Override
		public int removeIndex(int index) {
			throw new UnsupportedOperationException("Unmodifiable");
		}
		@Override
		public int indexOf(int o) {
			return ((XIntList) XIntCollectionBase.this).indexOf(o);
		}
		@Override
		public int lastIndexOf(int o) {
			return ((XIntList) XIntCollectionBase.this).lastIndexOf(o);
		}
		@Override
		public XIntListIterator listIterator() {
			// List iteration is refused here, while the inherited iterator() still reads through
			// head, tail and valueOf.
			throw new UnsupportedOperationException("List iterator not supported for unmodifiable collection");
		}
		@Override
		public XIntListIterator listIterator(int index) {
			throw new UnsupportedOperationException("List iterator not supported for unmodifiable collection");
		}
		@Override
		public XIntList subList(int fromIndex, int toIndex) {
			throw new UnsupportedOperationException("Sub-List not supported for unmodifiable collection");
		}
	}
	
	/*
	 * Synchronized Wrapper Implementation for a XIntCollection
	 */
	private class Shared implements XIntCollection {
		/**
		 * Each synchronized method holds this wrapper's lock for the whole delegated call.
		 */
		@Override
		public synchronized int size() {
			return XIntCollectionBase.this.size();
		}
		@Override
		public synchronized boolean isEmpty() {
			return XIntCollectionBase.this.isEmpty();
		}
		@Override
		public synchronized boolean contains(int o) {
			return XIntCollectionBase.this.contains(o);
		}		
		@Override
		public synchronized int[] toArray() {
			return XIntCollectionBase.this.toArray();
		}
		@Override
		public synchronized int[] toArray(int[] a) {
			return XIntCollectionBase.this.toArray(a);
		}	
		@Override
		public synchronized XIntIterator iterator() {
			// Iterates over a copy taken under the lock, so later changes to the collection don't
			// alter a walk already started.
			return new CollectionArrayIterator(XIntCollectionBase.this.toArray());
		}
		@Override
		public XIntIterator reusableIterator() {
			throw new UnsupportedOperationException("Reusable iterator not supported for this shared collection");
		}
		@Override
		public synchronized boolean supportsIteratorModifications() {
			return XIntCollectionBase.this.supportsIteratorModifications();
		}
		@Override
		public synchronized boolean add(int e) {
			return XIntCollectionBase.this.add(e);
		}
		@Override
		public synchronized boolean remove(int o) {
			return XIntCollectionBase.this.remove(o);
		}
		@Override
		public synchronized boolean containsAll(XIntCollection c) {
			return XIntCollectionBase.this.containsAll(c);
		}
		@Override
		public synchronized boolean addAll(XIntCollection c) {
			return XIntCollectionBase.this.addAll(c);
		}				
		
		@Override
		public synchronized boolean removeAll(XIntCollection c) {
			return XIntCollectionBase.this.removeAll(c);
		}
		@Override
		public synchronized boolean retainAll(XIntCollection c) {
			return XIntCollectionBase.this.retainAll(c);
		}
		@Override
		public synchronized void clear() {
			XIntCollectionBase.this.clear();
		}
		
		@Override
	    public synchronized String toString() {
			return XIntCollectionBase.this.toString();
	    }
		@Override
		public synchronized Record head() {
			return XIntCollectionBase.this.head();
		}
		@Override
		public synchronized Record tail() {
			return XIntCollectionBase.this.tail();
		}
		
		@Override
		public int valueOf(Record record) {
			return XIntCollectionBase.this.valueOf(record);
		}
		@Override
		public synchronized void delete(Record record) {
			XIntCollectionBase.this.delete(record);
		}
		@Override
		public XIntCollection unmodifiable() {
			// Returns a view of the underlying collection, not of this wrapper, so its reads don't
			// take this lock.
			return XIntCollectionBase.this.unmodifiable();
		}
		@Override
		public XIntCollection shared() {
			// Already shared, so no second wrapper is made.
			return this;
		}
		
		private class CollectionArrayIterator implements XIntIterator {

	        private int[] _elements;
	        private int _index;
	        /**
	         * Holds the value last returned, which remove passes on to Shared.remove.
	         */
	        private int _next;
	        /**
	         * True before the first next and after each remove, so remove must be preceded by a
	         * next.
	         */
	        private boolean removed;

	        public CollectionArrayIterator(int[] elements) {
	            _elements = elements;
	            this.removed = true;
	        }

	        @Override
	        public boolean hasNext() {
	            return _index < _elements.length;
	        }

	        @Override
	        public int next() {
	            removed = false;
	            return (_next = _elements[_index++]);
	        }

	        @Override
	        public void remove() {
	            if (this.removed) {
	                throw new IllegalStateException("No element to remove");
	            }
	            // Removes by value through Shared.remove, which deletes the first matching record
	            // from the front; the copied array is left as is, so the walk still covers every
	            // original value.
	            Shared.this.remove(_next);
	            removed = true;
	        }
	        
			@Override
			public CollectionArrayIterator toFirst() {
				_index = 0;
				_next = 0;
				// Takes a fresh copy so the rewound walk reflects changes made since the last
				// copy.
				_elements = Shared.this.toArray();
				removed = true;
				return this;
			}	
		}
	}
}
