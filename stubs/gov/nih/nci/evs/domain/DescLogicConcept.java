// Stand-in for the outside client library's DescLogicConcept: a concept's name, code and properties.
package gov.nih.nci.evs.domain;

import java.io.Serializable;
import java.util.Vector;

public class DescLogicConcept implements Serializable {

	private String name;
	private String code = "";
	private Vector propertyCollection = new Vector();

	public DescLogicConcept(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Vector getPropertyCollection() {
		return propertyCollection;
	}
}
