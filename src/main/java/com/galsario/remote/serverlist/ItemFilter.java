package com.galsario.remote.serverlist;

/* ItemFilter is a chainable filter.
 * 
 * An item is hit when this filter is enabled and matches it,
 * or else when the next filter in the chain hits it.
 * 
 * Subclasses only have to write: matches(item)
 */
public abstract class ItemFilter<T> {
	protected abstract boolean matches(T item);
	
	private ItemFilter<T> next=null;
	private boolean enabled=false;
	
	public ItemFilter() {
	}
	
	public ItemFilter(boolean enabled) {
		setEnabled(enabled);
	}
	
	public ItemFilter(ItemFilter<T> next) {
		this.next = next;
	}
	
	public ItemFilter(ItemFilter<T> next, boolean enabled) {
		this.next=next;
		setEnabled(enabled);
	}
	
	/**
	 * An item is a hit if this filter is enabled and matches it; otherwise the rest of the chain
	 * decides. A disabled filter never calls matches. A filter built without an enabled flag
	 * starts disabled and only defers to next.
	 */
	public boolean accepts(T item) {
		boolean hit = ((enabled) && (matches(item)));
		
		if (!hit)
			if (next!=null)
				hit=next.accepts(item);
		
		return hit;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled=enabled;
	}
}
