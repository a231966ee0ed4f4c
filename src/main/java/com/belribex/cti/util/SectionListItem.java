/*
 * Row value type whose equality and hash use item and section but ignore isHeader.
 */
package com.belribex.cti.util;

/**
 * A list row: the wrapped object (a Colleague or a Message) and the section it is shown under.
 * Equal when both are equal, so a reloaded list can be compared with the shown one.
 */
public class SectionListItem {
	public Object item;
	public String section;
	public boolean isHeader;

	public SectionListItem(Object item, String section) {
		this(item, section, false);
	}

	public SectionListItem(Object item, String section, boolean isHeader) {
		this.item = item;
		this.section = section;
		this.isHeader = isHeader;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SectionListItem)) {
			return false;
		}
		SectionListItem other = (SectionListItem) o;
		// A header and a plain row with the same item and section count as equal.
		return (item == null ? other.item == null : item.equals(other.item))
				&& (section == null ? other.section == null : section.equals(other.section));
	}

	@Override
	public int hashCode() {
		// Example: a null item with section A hashes to 0 * 31 + "A".hashCode(). The fields are
		// public, so changing one changes the hash of an item already stored in a hash set.
		return (item == null ? 0 : item.hashCode()) * 31 + (section == null ? 0 : section.hashCode());
	}
}
