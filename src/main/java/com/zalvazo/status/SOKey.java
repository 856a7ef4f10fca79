/*
 * Key for a status-value cache: two keys are equal when group, object id and name each match, with
 * null matching null. hashCode mixes the three parts with 31 as the multiplier and adds 0 for a
 * null part, so equal keys hash alike.
 */
package com.zalvazo.status;

/**
 * Cache key of one status value: its group, object and value name.
 */
class SOKey {
	private String group;
	private String objectId;
	private String name;

	SOKey(String group, String objectId, String name) {
		this.group = group;
		this.objectId = objectId;
		this.name = name;
	}

	public boolean equals(Object o) {
		if (!(o instanceof SOKey)) return false;
		SOKey k = (SOKey) o;
		return same(group, k.group) && same(objectId, k.objectId) && same(name, k.name);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public int hashCode() {
		int h = group == null ? 0 : group.hashCode();
		h = 31 * h + (objectId == null ? 0 : objectId.hashCode());
		return 31 * h + (name == null ? 0 : name.hashCode());
	}
}
