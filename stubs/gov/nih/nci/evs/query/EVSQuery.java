// Stand-in for the outside client library's EVSQuery: each call states one query for the server.
package gov.nih.nci.evs.query;

public interface EVSQuery {

	void getRootConcepts(String vocabulary, boolean isCaseSensitive);

	void getDescLogicConcept(String vocabulary, String conceptName, boolean isCaseSensitive);

	void getSubConcepts(String vocabulary, String conceptName, Boolean includeRetired, Boolean directOnly);

	void getPropertyValues(String vocabulary, String conceptName, String propertyName);

	void searchDescLogicConcepts(String vocabulary, String searchStr, int algorithm, int maxToReturn, String source, int searchTarget);
}
