/*
 * Implements the shared behaviour of a char collection on top of a linked chain of records that
 * subclasses supply through size, head, tail, valueOf and delete. Elements are the records
 * strictly between the head and tail records, reached by following getNext from head until tail
 * comes up. Search, bulk removal, array copying, printing, equality and hashing are all written
 * against that chain. The inner Unmodifiable view reads through to the outer collection and
 * rejects writes. The inner Shared view runs each call on the outer collection inside a
 * synchronized method.
 */
package com.prilavia.lang;

import java.util.List;

import com.prilavia.lang.XCollection.Record;

public abstract class XCharCollectionBase implements XCharCollection {
	
	protected XCharCollectionBase() {		
	}
	
	/**
	 * Subclass contract: head and tail are boundary records that hold no value, valueOf reads an
	 * element record, and delete unlinks one; the default loops below assume getNext from head
	 * eventually reaches tail.
	 */
	@Override
	public abstract int size();
	@Override
	public abstract Record head();
	@Override
	public abstract Record tail();	
	@Override
	public abstract char valueOf(final Record node);
	@Override
	public abstract void delete(final Record node);


	/**
     * @see com.prilavia.lang.XCharCollection#unmodifiable()
     */
    @Override
	public XCharCollection unmodifiable() {
		// A new view is created on each call; it reads through to this collection, so later
		// changes show in it.
		return new Unmodifiable();
	}	
    /**
  	 * @see com.prilavia.lang.XCharCollection#shared()
  	 */
  	@Override
	public XCharCollection shared() {
  		// Each call builds a new Shared, and its synchronized methods lock that Shared object, so
  		// threads exclude each other only when they go through the same view instance.
  		return new Shared();
  	}
  	/**
  	 * @see com.prilavia.lang.XCharCollection#iterator()
  	 */
  	@Override
	public XCharIterator iterator() {
  		return XCharIteratorImpl.valueOf(this);
  	}
  	/**
  	 * Created lazily on the first reusableIterator call and kept for the life of this collection.
  	 */
  	private XCharIteratorImpl reusableIterator;
	/**
	 * @see com.prilavia.lang.XCharCollection#reusableIterator()			
	 */
 	@Override
	public XCharIterator reusableIterator() {
		// Every call hands back the same instance, rewound with toFirst, so an iteration still
		// running from an earlier call restarts at the first element.
		if (reusableIterator == null) {
			reusableIterator = XCharIteratorImpl.valueOf(this);
		} else {
			reusableIterator.toFirst();
		}				
		return reusableIterator;
	}
	/**
  	 * @see com.prilavia.lang.XCharCollection#supportsIteratorModifications()
  	 */
  	@Override
	public boolean supportsIteratorModifications() {
  		return true;
  	}
	/**
	 * @see com.prilavia.lang.XCharCollection#add(char)
	 */
	@Override
	public boolean add(final char element) {		
		// Adding is left to subclasses; addAll relies on this method, so it throws here too unless
		// add is overridden.
		throw new UnsupportedOperationException();
	}
	/**
	 * @see com.prilavia.lang.XCharCollection#remove(char)
	 */
	@Override
	public boolean remove(final char element) {
		// Forward walk; returning right after delete means r is never advanced from a record that
		// was just unlinked, and only the first matching value is removed.
		for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
			if (element == valueOf(r)) {
				delete(r);
				return true;
			}
		}

		return false;
	}
	/**
	 * @see com.prilavia.lang.XCharCollection#clear()
	 */
	@Override
	public void clear() {
		// Walks backwards from the last element, reading r.getPrevious() before delete(r), which may
		// relink r.
		for (Record head = head(), r = tail().getPrevious(), prev;; r = prev) {
	           if (r == head)
	               break;
	           prev = r.getPrevious();
	           delete(r);
	       }
	}
	/**
	 * @see com.prilavia.lang.XCharCollection#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return size() == 0;
	}
	/**
	 * @see com.prilavia.lang.XCharCollection#contains(char)
	 */
	@Override
	public boolean contains(final char element) {
		for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
			if (element == valueOf(r)) {
				return true;
			}
		}

		return false;
	}
	/**
	 * @see com.prilavia.lang.XCharCollection#addAll(com.prilavia.lang.XCharCollection)
	 */
	@Override
	public boolean addAll(final XCharCollection that) {
		boolean modified = false;
        
		for (final XCharIterator itr = that.iterator(); itr.hasNext(); ) {
			if (add(itr.next())) {
                modified = true;
            }
        }		        
        return modified;
	}
	/**
	 * @see com.prilavia.lang.XCharCollection#containsAll(com.prilavia.lang.XCharCollection)
	 */
	@Override
	public boolean containsAll(final XCharCollection that) {
		for (final XCharIterator itr = that.iterator(); itr.hasNext(); ) {
			if (!contains(itr.next())) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * @see com.prilavia.lang.XCharCollection#removeAll(com.prilavia.lang.XCharCollection)
	 */
	@Override
	public boolean removeAll(final XCharCollection that) {
		boolean modified = false;

		// Walks backwards, reading prev before delete so unlinking r cannot lose the walk's place;
		// every element costs one that.contains call.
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
	 * @see com.prilavia.lang.XCharCollection#retainAll(com.prilavia.lang.XCharCollection)
	 */
	@Override
	public boolean retainAll(final XCharCollection that) {
		boolean modified = false;

		// Same backward walk as removeAll, but deletes the elements whose value that does not
		// contain.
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
	 * @see com.prilavia.lang.XCharCollection#toArray()
	 */
	@Override
	public char[] toArray() {
		return toArray(new char[size()]);
	}
	
    /**
	 * @see com.prilavia.lang.XCharCollection#toArray(char[])
	 */
	@Override
	public char[] toArray(char[] a) {
        int size = size();
        
        // For size 3: an array of length 2 is replaced by a new char[3]; an array of length 5
        // keeps its contents, gets a[3] set to 0, and a[4] is left as it was.
        if (a.length < size) {
            a = new char[size];
        }
        if (a.length > size) {
            a[size] = 0;
        }

    	char[] arrayView = a;        	
    	int i = 0;
    	// i advances in step with the records, so this relies on size() matching the number of
    	// records between head and tail.
    	for (Record r = head(), end = tail(); (r = r.getNext()) != end; i++) {
    		arrayView[i] = valueOf(r);
    	}	
    	
        return a;
    }
	
	@Override
	public String toString() {
		// Elements are appended as characters, so 'a' then 'b' prints as "[a, b]".
		final XCharIterator it = iterator();
		if (! it.hasNext()) {
			return "[]";
		}

		final StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (;;) {
			final char e = it.next();
			sb.append(e);
			if (! it.hasNext()) {
				return sb.append(']').toString();
			}
			sb.append(',').append(' ');
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (isList(this)) {
			if (isList(obj)) {
				return equalsOrder((XCharList) obj);
			} else {
				return false;
			}
		} else {
			if (isList(obj)) {
				// A list is only equal to another list, so equality stays symmetric.
				return false;
			} else if (!(obj instanceof XCharCollection)) {
				return false;
			}
			
			XCharCollection that = (XCharCollection) obj;			
			// The size check is needed because sameCounts only checks values found here: [1]
			// against [1, 2] passes sameCounts but differs in size.
			return this == that || (this.size() == that.size() && sameCounts(that));
		}
	}

	/**
	 * Tells whether obj is a list. An unmodifiable view implements both XCharSet and XCharList,
	 * so it counts as a list only when the collection it shows is one.
	 */
	private static boolean isList(Object obj) {
		return obj instanceof Unmodifiable ? isList(((Unmodifiable) obj).shown()) : obj instanceof XCharList;
	}

	private boolean sameCounts(final XCharCollection that) {
		// Each value must occur as often in that as here, so [1, 1, 2] and [1, 2, 2] differ.
		for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
			// Each check iterates both collections in full, so comparing two collections of n
			// elements takes on the order of n squared steps.
			if (count(this, valueOf(r)) != count(that, valueOf(r))) {
				return false;
			}
		}
		return true;
	}

	private static int count(final XCharCollection c, final char value) {
		int n = 0;
		for (XCharIterator itr = c.iterator(); itr.hasNext(); ) {
			if (itr.next() == value) {
				n++;
			}
		}
		return n;
	}
	
	private boolean equalsOrder(final XCharList that) {
		if (that == this) {
			return true;			
		}
		
		if (this.size() != that.size()) {
			return false;			
		}
		
		// next is called without hasNext; the size check above keeps both walks the same length.
		final XCharIterator thatIterator = that.iterator();
		for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
			char o1 = valueOf(r);
			char o2 = thatIterator.next();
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
			// The sum ignores order, so non-list collections with equal counts hash alike, e.g.
			// 'a' and 'b' give 97 + 98 = 195 in either order.
			int hash = 0;
	        for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
	        	hash += hashCodeFor(valueOf(r));	            
	        }	        
	        return hash;
		}
	}

	private int hashCodeList() {
        // Folds elements in order, e.g. ['a', 'b']: 31 * 1 + 97 = 128, then 31 * 128 + 98 = 4066.
        int h = 1;
        for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
        	int elementHash = hashCodeFor(valueOf(r));
        	h = 31 * h + elementHash;            
        }	        
        
        return h;        
    }
	
	static int hashCodeFor(final char value) {
		// The char widens to its unsigned code value, so 'a' gives 97.
		return (int) value;
	}
	

	/*
	 * Unmodifiable Implementation of XCharCollection/XCharList
	 */
	class Unmodifiable extends XCharCollectionBase implements XCharSet, XCharList {
		/** The collection this view shows. */
		XCharCollectionBase shown() {
			return XCharCollectionBase.this;
		}

		@Override
		public int size() {
			return XCharCollectionBase.this.size();
		}	
		@Override
		public Record head() {
			return XCharCollectionBase.this.head();
		}		
		@Override
		public Record tail() {
			return XCharCollectionBase.this.tail();
		}
		@Override
		public char valueOf(Record record) {
			return XCharCollectionBase.this.valueOf(record);
		}
		@Override
		public boolean contains(final char element) {
			return XCharCollectionBase.this.contains(element);
		}
		@Override
		public boolean containsAll(final XCharCollection that) {
			return XCharCollectionBase.this.containsAll(that);
		}
		/**
		 * Writes throw; the inherited clear, removeAll and retainAll also reach delete and throw
		 * as soon as they find an element to remove.
		 */
		@Override
		public boolean add(final char obj) {			
			throw new UnsupportedOperationException("Unmodifiable");
		}	
		@Override
		public void delete(Record record) {
			throw new UnsupportedOperationException("Unmodifiable");
		}
		@Override
		public boolean addAll(int index, XCharCollection c) {
			throw new UnsupportedOperationException("Unmodifiable");
		}
		@Override
		public char get(int index) {
			// get, indexOf and lastIndexOf cast the shown collection to XCharList and delegate to
			// it.
			return ((XCharList) XCharCollectionBase.this).get(index);
		}	
		@Override
		public char set(int index, char element) {
			throw new UnsupportedOperationException("Unmodifiable");
		}
		@Override
		public void add(int index, char element) {
			throw new UnsupportedOperationException("Unmodifiable");
		}
		@Override
		public boolean remove(char element) {
			throw new UnsupportedOperationException("Unmodifiable");
		}
		@Override
		public char remove(int index) {
			throw new UnsupportedOperationException("Unmodifiable");
		}
		@Override
		public int indexOf(char o) {
			return ((XCharList) XCharCollectionBase.this).indexOf(o);
		}
		@Override
		public int lastIndexOf(char o) {
			return ((XCharList) XCharCollectionBase.this).lastIndexOf(o);
		}
		@Override
		public XCharListIterator listIterator() {
			throw new UnsupportedOperationException("List iterator not supported for unmodifiable collection");
		}
		@Override
		public XCharListIterator listIterator(int index) {
			throw new UnsupportedOperationException("List iterator not supported for unmodifiable collection");
		}
		@Override
		public XCharList subList(int fromIndex, int toIndex) {
			throw new UnsupportedOperationException("Sub-List not supported for unmodifiable collection");
		}
	}
	
	/*
	 * Synchronized Wrapper Implementation for a XCharCollection
	 */
	private class Shared implements XCharCollection {
		@Override
		public synchronized int size() {
			return XCharCollectionBase.this.size();
		}
		@Override
		public synchronized boolean isEmpty() {
			return XCharCollectionBase.this.isEmpty();
		}
		@Override
		public synchronized boolean contains(char o) {
			return XCharCollectionBase.this.contains(o);
		}		
		@Override
		public synchronized char[] toArray() {
			return XCharCollectionBase.this.toArray();
		}
		@Override
		public synchronized char[] toArray(char[] a) {
			return XCharCollectionBase.this.toArray(a);
		}	
		@Override
		public synchronized XCharIterator iterator() {
			// The iterator walks a copy taken under the lock, so changes made after this call are
			// not seen until toFirst takes a new copy.
			return new CollectionArrayIterator(XCharCollectionBase.this.toArray());
		}
		@Override
		public XCharIterator reusableIterator() {
			throw new UnsupportedOperationException("Reusable iterator not supported for this shared collection");
		}
		@Override
		public synchronized boolean supportsIteratorModifications() {
			return XCharCollectionBase.this.supportsIteratorModifications();
		}
		@Override
		public synchronized boolean add(char e) {
			return XCharCollectionBase.this.add(e);
		}
		@Override
		public synchronized boolean remove(char o) {
			return XCharCollectionBase.this.remove(o);
		}
		@Override
		public synchronized boolean containsAll(XCharCollection c) {
			return XCharCollectionBase.this.containsAll(c);
		}
		@Override
		public synchronized boolean addAll(XCharCollection c) {
			return XCharCollectionBase.this.addAll(c);
		}				
		
		@Override
		public synchronized boolean removeAll(XCharCollection c) {
			return XCharCollectionBase.this.removeAll(c);
		}
		@Override
		public synchronized boolean retainAll(XCharCollection c) {
			return XCharCollectionBase.this.retainAll(c);
		}
		@Override
		public synchronized void clear() {
			XCharCollectionBase.this.clear();
		}
		
		@Override
	    public synchronized String toString() {
			return XCharCollectionBase.this.toString();
	    }
		@Override
		public synchronized Record head() {
			return XCharCollectionBase.this.head();
		}
		@Override
		public synchronized Record tail() {
			return XCharCollectionBase.this.tail();
		}
		
		@Override
		public char valueOf(Record record) {
			return XCharCollectionBase.this.valueOf(record);
		}
		@Override
		public synchronized void delete(Record record) {
			XCharCollectionBase.this.delete(record);
		}
		@Override
		public XCharCollection unmodifiable() {
			return XCharCollectionBase.this.unmodifiable();
		}
		@Override
		public XCharCollection shared() {
			// Returning this view keeps callers on the same lock instead of wrapping again.
			return this;
		}
		
		private class CollectionArrayIterator implements XCharIterator {

	        private char[] _elements;
	        private int _index;
	        private char _next;
	        /**
	         * Starts true so that remove before the first next throws IllegalStateException; next
	         * clears it and remove sets it again.
	         */
	        private boolean removed;

	        public CollectionArrayIterator(char[] elements) {
	            _elements = elements;
	            this.removed = true;
	        }

	        @Override
	        public boolean hasNext() {
	            return _index < _elements.length;
	        }

	        @Override
	        public char next() {
	            removed = false;
	            return (_next = _elements[_index++]);
	        }

	        @Override
	        public void remove() {
	            if (this.removed) {
	                throw new IllegalStateException("No element to remove");
	            }
	            // Goes through the synchronized remove(char), which deletes the first element
	            // equal to the last returned value, which may be an earlier element than the one
	            // at this position; the copy being walked is unchanged.
	            Shared.this.remove(_next);
	            removed = true;
	        }
	        
			@Override
			public CollectionArrayIterator toFirst() {
				_index = 0;
				_next = 0;
				// Takes a fresh copy under the view's lock, so a restarted walk sees the
				// collection's current contents.
				_elements = Shared.this.toArray();
				removed = true;
				return this;
			}	
		}
	}
}
