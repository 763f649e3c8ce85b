// Stand-in for the outside client library's EVSQueryImpl: records the query stated last, which
// ApplicationService.evsSearch sends to the server.
package gov.nih.nci.evs.query;

import java.io.Serializable;

public class EVSQueryImpl implements EVSQuery, Serializable {

	private String queryName;
	private Object[] arguments;

	public String getQueryName() {
		return queryName;
	}

	public Object[] getArguments() {
		return arguments;
	}

	private void state(String queryName, Object[] arguments) {
		this.queryName = queryName;
		this.arguments = arguments;
	}

	public void getRootConcepts(String vocabulary, boolean isCaseSensitive) {
		state("getRootConcepts", new Object[] {vocabulary, isCaseSensitive});
	}

	public void getDescLogicConcept(String vocabulary, String conceptName, boolean isCaseSensitive) {
		state("getDescLogicConcept", new Object[] {vocabulary, conceptName, isCaseSensitive});
	}

	public void getSubConcepts(String vocabulary, String conceptName, Boolean includeRetired, Boolean directOnly) {
		state("getSubConcepts", new Object[] {vocabulary, conceptName, includeRetired, directOnly});
	}

	public void getPropertyValues(String vocabulary, String conceptName, String propertyName) {
		state("getPropertyValues", new Object[] {vocabulary, conceptName, propertyName});
	}

	public void searchDescLogicConcepts(String vocabulary, String searchStr, int algorithm, int maxToReturn, String source, int searchTarget) {
		state("searchDescLogicConcepts", new Object[] {vocabulary, searchStr, algorithm, maxToReturn, source, searchTarget});
	}
}
