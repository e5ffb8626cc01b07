package cz.evtelor.mule.license.manager.api;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A queue backed by an {@link ArrayList} that also exposes the List API, so
 * elements can be accessed and removed at any position, not only at the head.
 * The internal structure is {@link ArrayList} that provides most of required
 * operations in List API. This implementation is not thread-safe.<br>
 * Offering a null element is rejected: the element is not added and
 * <code>false</code> is returned.
 *
 *
 * @param <E>
 */
public class ArrayListQueue<E> extends AbstractQueue<E>implements List<E> {

	/**
	 * Backing list, holding elements in queue order with the head at index 0.
	 */
	private ArrayList<E> list;

	public ArrayListQueue() {
		this.list = new ArrayList<E>();
	}

	/**
	 * The given list is used as is, not copied, so changes made through either reference are
	 * visible in both.
	 */
	public ArrayListQueue(ArrayList<E> list) {
		this.list = list;
	}

	/**
	 * Nulls are rejected here, so add(E), which AbstractQueue routes through offer, throws
	 * IllegalStateException for null. The indexed add and set do not pass through this check.
	 */
	public boolean offer(E e) {
		if (e==null) {
			return false;
		}
		list.add(e);
		return true;
	}

	/**
	 * Removes the head through the iterator, which shifts the remaining elements. Returns null
	 * when the queue is empty.
	 */
	public E poll() {
		Iterator<E> iterator = list.iterator();
		E element =  null;
		if(iterator.hasNext()) {
			element = iterator.next();
			if (element!=null) {				
				iterator.remove();				
			}
		}
		return element;
	}

	/**
	 * Returns null on an empty queue, so AbstractQueue.element() throws NoSuchElementException in
	 * that case.
	 */
	public E peek() {
		if (list.isEmpty()) {
			return null;
		}
		return list.get(0);
	}

	public Iterator<E> iterator() {
		return list.iterator();
	}

	public int size() {
		return list.size();
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		return list.addAll(c);
	}

	@Override
	public E get(int index) {
		return list.get(index);
	}

	@Override
	public E set(int index, E element) {
		return list.set(index, element);
	}

	@Override
	public void add(int index, E element) {
		list.add(index, element);
	}

	@Override
	public E remove(int index) {
		return list.remove(index);
	}

	@Override
	public int indexOf(Object o) {
		return list.indexOf(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		return list.lastIndexOf(o);
	}

	@Override
	public ListIterator<E> listIterator() {
		return list.listIterator();
	}

	@Override
	public ListIterator<E> listIterator(int index) {
		return list.listIterator(index);
	}

	@Override
	public List<E> subList(int fromIndex, int toIndex) {
		return list.subList(fromIndex, toIndex);
	}

}
