package oracle.maps.core;

/**
 * Represents a filter, which decides based on parameters if specific element
 * should be allowed to pass.
 */
public interface Filter<E> 
{
	/**
	 * Return true if element should pass filter.
	 * 
	 * @param element the element to test
	 * @param params the filter parameters
	 * @return true if the element passes
	 */
	public boolean accept(E element, Object[] params);
}
