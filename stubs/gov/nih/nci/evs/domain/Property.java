// Stand-in for the outside client library's Property: a named property value of a concept.
package gov.nih.nci.evs.domain;

import java.io.Serializable;

public class Property implements Serializable {

	private String name;
	private String value;

	public Property(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
