/*
 * Connects to a remote EVS application service, finds concepts matching an OID search string,
 * walks each such root and its subconcept tree, and writes '$'-separated rows to FDA_Table.txt.
 * The flow is main, then setVocabulary (which opens the service, the output file and the header),
 * then generateReport, which finds the roots and hands their names to report(Vector). That in turn
 * calls report(String, boolean) for every concept. Per concept, logAttribute fills the shared
 * buffers fda_data and name_vec, and dumpToASCII writes them out and clears them. setVocabulary
 * must run before generateReport, because initialize creates the writer and the collections that
 * the later steps use.
 */
import gov.nih.nci.evs.domain.DescLogicConcept;
import gov.nih.nci.evs.domain.Property;
import gov.nih.nci.evs.query.EVSQuery;
import gov.nih.nci.evs.query.EVSQueryImpl;
import gov.nih.nci.system.applicationservice.ApplicationService;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class FDAReportWriter {

	/**
	 * Column indexes into fda_data. Index 0 is never filled by logAttribute, because no branch
	 * there matches "Concept Name"; the first column of each row comes from name_vec instead, and
	 * dumpToASCII starts at FDA_CONCEPT_CODE.
	 */
	final static int FDA_CONCEPT_NAME = 0;
	final static int FDA_CONCEPT_CODE = 1;
	final static int FDA_OID_VALUE = 2;
	final static int FDA_TABLE_VALUE = 3;
	final static int FDA_DEFINITION = 4;

	final static String CONCEPT_NAME_STR = "Concept Name";
	final static String CONCEPT_CODE_STR = "Concept Code";
	final static String OID_STR = "OID";
	final static String FDA_TABLE_STR = "FDA_Table";
	final static String FULL_SYN_STR = "FULL_SYN";
	final static String DEFINITION_STR = "DEFINITION";

	/**
	 * Same text as FDA_TABLE_STR. containsProperty checks for it to decide whether a subconcept is
	 * written.
	 */
	final static String targetpropertyname = "FDA_Table";


	/**
	 * Row buffer for the concept being reported. It is refilled by logAttribute and cleared to
	 * empty strings by reset_data after each dump or failure.
	 */
	private String[] fda_data = new String[5];
	/**
	 * FDA preferred names taken from FULL_SYN values. Each entry becomes one output row that
	 * shares the other fda_data columns.
	 */
	private Vector name_vec;

	/**
	 * Names already passed to report, so a concept reached through more than one parent or root is
	 * written only once.
	 */
	HashSet reported_names;
	private PrintWriter out;
	Hashtable hyperprops;
	String displayname;
	String httpURL;
	int CharsPerLine = 80;
	ApplicationService appService;
	EVSQuery evsQuery;

	String vocabulary;
	Vector attribute_name_vec;
	Vector attribute_value_vec;

	String asciifile;
	/**
	 * Constructor
	 */

	public FDAReportWriter(String serviceUrl) {
		httpURL = serviceUrl;
	}

	/**
	 * Instantiate an ApplicationService instance
	 */

	public boolean setVocabulary(String vocabulary)
	{
		this.vocabulary = vocabulary;
		// Returns false if initialize caught an exception; main then aborts. A null service
		// instance exits the JVM instead of returning.
		return initialize();
	}

	private void reset_data() {
        for (int i=0; i<fda_data.length; i++) {
			fda_data[i] = "";
		}

        // name_vec must already exist, which is why initialize creates it before its own call to
        // reset_data.
        name_vec.clear();
	}



	private boolean initialize() {
		try {
			appService =
				ApplicationService.getRemoteInstance(httpURL);
			evsQuery = new EVSQueryImpl();
			if (appService == null)
			{
				System.out.println(
					"Unable to create ApplicationService instance -- program aborts.");
				System.exit(1);
			}

			System.out.println("ApplicationService instance created.");
			asciifile = "FDA_Table.txt";
			// FileWriter replaces any existing file of this name. The header is written straight
			// away, so it is always the first line.
			out = new PrintWriter(new BufferedWriter(new FileWriter(asciifile)));

			printLabels();

			attribute_name_vec = new Vector();
			attribute_value_vec = new Vector();
			name_vec = new Vector();
			reset_data();
			reported_names = new HashSet();
			return true;
		} catch (Exception ex) {
			System.err.println(ex);
			ex.printStackTrace();
			return false;
		}
	}


    /**
     * Checks and records in one step: the first call for a name returns false and marks it, and
     * every later call returns true.
     */
    boolean reported(String name) {
		if (reported_names.contains(name)) return true;
		reported_names.add(name);
		return false;
	}

	private Vector arrayToVector(Object[] objs) {
		Vector vec = new Vector();
		if (objs == null) return vec;
		for (int i=0; i<objs.length; i++) {
			vec.add(objs[i]);
		}
		return vec;
	}

	private Object[] getRootConcepts(String vocabulary, boolean isCaseSensitive) {
		Object[] concepts = null;
		try {
			EVSQuery evsQuery = new EVSQueryImpl();
			evsQuery.getRootConcepts(vocabulary, isCaseSensitive);
			List queryResultList = appService.evsSearch(evsQuery);
			// Both an empty result and an exception give null to the caller.
			if ( queryResultList == null || queryResultList.size() == 0) {
				return null;
			}
			return queryResultList.toArray();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return concepts;
	}

	private DescLogicConcept getDescLogicConcept(String vocabulary, String concept_name, boolean isCaseSensitive) {
		DescLogicConcept desc = null;
		try {
			EVSQuery evsQuery = new EVSQueryImpl();
			evsQuery.getDescLogicConcept(vocabulary, concept_name, isCaseSensitive);
			List queryResultList = appService.evsSearch(evsQuery);
			if ( queryResultList == null || queryResultList.size() == 0) {
				return null;
			}
			// Only the first match is used when the service returns several concepts.
			return (DescLogicConcept) queryResultList.toArray()[0];
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return desc;
	}

	private Vector getSubConcepts(String vocabulary, String concept_name, Boolean includeRetired, Boolean directOnly)
	{
		Vector children = null;
		try {
			EVSQuery evsQuery = new EVSQueryImpl();
			evsQuery.getSubConcepts(vocabulary, concept_name, includeRetired, directOnly);
			List queryResultList = appService.evsSearch(evsQuery);
			// No children gives null, which reportSubconcepts treats as a leaf and stops on.
			if ( queryResultList == null || queryResultList.size() == 0) {
				return null;
			}
			return arrayToVector((queryResultList.toArray()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return children;
	}

	private Vector getPropertyValues(String vocabulary, String concept_name, String property_name)
	{
		Vector property_values = null;
		try {
			EVSQuery evsQuery = new EVSQueryImpl();
			evsQuery.getPropertyValues(vocabulary, concept_name, property_name);
			List queryResultList = appService.evsSearch(evsQuery);
			if ( queryResultList == null || queryResultList.size() == 0) {
				return null;
			}
			return arrayToVector((queryResultList.toArray()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return property_values;
	}


	private DescLogicConcept[] searchDescLogicConcepts(String vocabulary, String searchStr, int algorithm, int maxLevel, String source, int type)
	{
		DescLogicConcept[] concepts = null;
        try {
			EVSQuery evsQuery = new EVSQueryImpl();
			evsQuery.searchDescLogicConcepts(vocabulary, searchStr, algorithm, maxLevel, source, type);
			List queryResultList = appService.evsSearch(evsQuery);
			if ( queryResultList == null || queryResultList.size() == 0) {
				return null;
			}
			// Copies the untyped result list into a typed array. A non-concept element would
			// throw, and that exception is only printed.
			Object[] objs = queryResultList.toArray();
			concepts = new DescLogicConcept[objs.length];

			for (int i=0; i<objs.length; i++) {
				concepts[i] = (DescLogicConcept) objs[i];
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return concepts;
	}

	/**
	 * Dynamically find the roots
	 */

	private Vector findFDARootConcepts(String OID)
	{
       Vector roots = new Vector();
       int searchAlgorithm = 100;
       int maxToReturn = 2;
	   String source = OID_STR;
       int searchTarget = 1;
       String searchStr = OID;
       // The numeric search settings are passed to the service unchanged. The OID string is the
       // search text, and "OID" is the source.
       DescLogicConcept[] concepts = searchDescLogicConcepts(vocabulary, searchStr, searchAlgorithm, maxToReturn, source, searchTarget);
       // A null result ends the program rather than giving an empty root list.
       if (concepts == null) {
		   System.out.println("searchDescLogicConcepts returns null");
		   System.exit(1);
	   }
       for (int i=0; i<concepts.length; i++) {
		   DescLogicConcept concept = concepts[i];
           System.out.println("Checking " + concept.getName() + "...");
		   Vector v = getPropertyValues(vocabulary, concept.getName(), OID_STR);

		   // Keeps a matched concept only if it has at least one OID property value. The value
		   // itself is not compared with the search string here.
		   if (v != null && v.size() > 0) {
			   roots.add(concept);
			   System.out.println("Adding " + concept.getName() + " to the roots.");

		   } else {
			   System.out.println("WARNING: " + concept.getName() +
				   " does not contains any OID property.");
		   }

	   }
       return roots;
	}


	/**
	 * Takes concept names, not concept objects. Each root is written unconditionally; its subtree
	 * is written only where the FDA_Table property is present.
	 */
	private void report(Vector roots) {
		try {
	        for (int i=0; i<roots.size(); i++) {
			    String root = (String) roots.elementAt(i);
			    System.out.println("");
			    System.out.println("Root: " + root);
				report(root);
				reportSubconcepts(root);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

        // Closing flushes the BufferedWriter. Without it, rows still in the buffer would never
        // reach the file.
        closePrintWriter();
	}

	/**
	 * Retrieve the immediate subconcepts recursively and write those
	 * having the FDA_Table property to file.
	 */
	private void reportSubconcepts(String parentName) {
		// Both flags are passed as FALSE. Any concept returned more than once across the recursion
		// is stopped by reported().
		Vector subconcepts = getSubConcepts(vocabulary, parentName, Boolean.FALSE, Boolean.FALSE);
		if (subconcepts == null) return;
		for (int i=0; i<subconcepts.size(); i++) {
			String sub = (String) subconcepts.elementAt(i);
			System.out.println(parentName + "|" + sub);
			// With targetOnly true, a subconcept without FDA_Table writes nothing. The recursion
			// on the next line still descends below it.
			report(sub, true);
			reportSubconcepts(sub);
		}
	}

	private boolean containsProperty(Vector props, String propName) {
		if (props == null) return false;
		for (int i=0; i<props.size(); i++) {
			Property prop = (Property) props.elementAt(i);
			if (prop.getName().equals(propName)) return true;
		}
		return false;
	}

	private boolean report(String conceptName)
	{
		return report(conceptName, false);
	}

	/**
	 * Main driver for report generation.
	 */

	private boolean report(String conceptName, boolean targetOnly) {
		// The name is marked before the lookup, so a concept that is not found is also treated as
		// done afterwards.
		if (reported(conceptName)) {
			System.out.println(conceptName + " has already been reported.");
			return false;
		}

		try {
			DescLogicConcept dlc = getDescLogicConcept(vocabulary, conceptName, false);
			if (dlc == null) {
				// The not-found notice goes into the report file itself, followed by a blank line.
				out.println(conceptName + " not found in vocabulary " + vocabulary);
				out.println("");
				return false;
			}

            Vector props = dlc.getPropertyCollection();
            Property[] properties = null;
            if (props != null) {

				// Sorts the properties by name and writes them back into the concept's own
				// collection. getPropertyNames relies on same-named properties being adjacent.
				properties = new Property[props.size()];
				for (int i=0; i<props.size(); i++) {
					properties[i] = (Property) props.elementAt(i);
				}
				properties = sort_property(properties);
				props.removeAllElements();
				for (int i=0; i<properties.length; i++) {
					props.add(properties[i]);
				}

			}

			// If only the FDA table is to be reported,
			// check for FDA_Table property.

			if (targetOnly) {
				if (!containsProperty(props, targetpropertyname)) {
					return false;
				}
			}

			logAttribute(CONCEPT_NAME_STR, conceptName);
			String code = dlc.getCode();
			// Skips an empty code. A null code would throw here and end up in the catch block
			// below.
			if (code.compareTo("") != 0) {
				logAttribute(CONCEPT_CODE_STR, code);
			}
			Vector property_names = getPropertyNames(props);

		    for (int i=0; i<property_names.size(); i++) {
				String property_name = (String) property_names.elementAt(i);
				Vector property_values = getPropertyValues(props, property_name);
				for (int j=0; j < property_values.size(); j++) {
					String value = (String) property_values.elementAt(j);
					// Every value passes through XML2Pipe before logAttribute picks out the fields
					// it uses.
					logAttribute(property_name, XML2Pipe(value));
				}
			}
			// Writes one row per collected FDA name and then clears the buffers for the next
			// concept.
			dumpToASCII();

			return true;

		} catch (Exception ex) {
			ex.printStackTrace();
			// Clears partial data so it cannot leak into the row of the next concept.
			reset_data();
			return false;
		}
	}

	/**
	 * Close the print writer.
	 */

	private void closePrintWriter() {
		if (out != null) out.close();
	}

	/**
	 * Retrieve the display name value given the concept code.
	 */

	private String getDisplayname(String code) {
		String displayname_value = "";
		try {
			if (displayname == null || displayname.equals("")) {
				displayname_value = code;
			} else {
				Vector property_values = getPropertyValues(vocabulary, code, displayname);
				if (property_values == null) {
					displayname_value = code;
				} else {
					displayname_value = (String) property_values.elementAt(0);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return displayname_value;
	}

	/**
	 * Convert XML to pipe-delimited format.
	 */

	private String XML2Pipe(String input) {
		// Input without '>' is returned unchanged. If there is a '>' but no later '<', the text
		// after the first '>' is returned.
		String output = input;
		int j = input.indexOf(">");
		if ( j == -1) return output;
		output = "";
		int k = 0;
		int counter = 0;
		String temp = input;
		String str = "";
		// Takes the text after a tag, skips the following tag, and then looks for the end of the
		// next one. For example, "<a>x</a><b>y</b>" gives "x|y|", and the final '|' is removed
		// below, leaving "x|y".
		while (j != -1) {
			String s = temp.substring(0, j+1);
			temp = temp.substring(j+1, temp.length());
			int n = temp.indexOf("<");
			if (n == -1) break;
			str = temp.substring(0, n);
			output = output + str;
			output = output + "|";
			counter++;

			temp = temp.substring(n, temp.length());
			k = temp.indexOf(">");
			if (k == -1) break;
			s = temp.substring(0, k+1);
			// When the remaining text is only the tag itself, temp is left holding it, so the next
			// pass finds that '>' and ends on the '<' check.
			if (temp.length() > s.length()) {
				temp = temp.substring(k+1, temp.length());
			}
			j = temp.indexOf(">");
		}
		if (counter > 0 ) {
			output = output.substring(0, output.length()-1);
		} else {
			output = temp;
		}
		return output;
	}

	/**
	 * Extract property value strings within the property_values vector
	 * having the property_name property.
	 */

	private Vector getPropertyValues(Vector props, String property_name) {

		// Returns null only for a null list. When nothing matches the name, the result is an empty
		// Vector.
		if (props == null) return null;
		Vector property_values = new Vector();
		for (int i=0; i<props.size(); i++) {
			Property prop = (Property) props.elementAt(i);
			if (prop.getName().equals(property_name)) {
				String value = prop.getValue();
				property_values.add(value);
			}
		}
		return property_values;
	}

	private String replaceChar(String input, int position, char value) {
		if (input == null) return input;
		// A position past the end returns the input unchanged. Only that one character differs in
		// the rebuilt string.
		if (position > input.length()-1) return input;
		char[] chars = input.toCharArray();
		chars[position] = value;
		String output = "";
		for (int i=0; i<chars.length; i++) {
			output = output + Character.toString(chars[i]);
		}
		return output;
	}


	/**
	 * Extract property names from property_vec.
	 */

	private Vector getPropertyNames(Vector props) {
		if (props == null) return null;

		Vector property_names = new Vector();
        String prev_property_name = "";

		for (int i=0; i<props.size(); i++) {
			Property prop = (Property) props.elementAt(i);
			// Drops a name only when it repeats the previous one, so it gives distinct names only
			// for input sorted by sort_property.
			if (prop.getName().compareTo(prev_property_name) != 0) {
				property_names.add(prop.getName());

				prev_property_name = prop.getName();
			}
		}
		return property_names;
	}

	/**
	 * Bubble sort in place by property name, ascending, repeating passes until one makes no swap.
	 * It returns the same array it was given.
	 */
	static Property[] sort_property(Property[] properties) {

		int i, j;
		boolean flag = false;   // stays false until a pass makes no swaps
		Property temp;   //holding variable

		if (properties == null) return properties;

		while (!flag)
		{
			flag = true;  //assume the array is sorted
			for (j=0; j < properties.length-1; j++)
			{
				if (properties[j].getName().compareTo(properties[j+1].getName()) > 0)
				{ // ascending sort
					flag = false;  // then the array is not sorted yet
					temp = properties[j];  //swap
					properties[j] = properties[j+1];
					properties[j+1] = temp;
				}
			}
		}

		return properties;
	}


	private String extractFDAName(String elem) {
		//P99_Ficam_ADP.S.FDA|PT|FDA Preferred Term
		int j = elem.indexOf("|PT|FDA");
		// Returns everything before the first "|PT|FDA". For example, "Foo|PT|FDA Preferred Term"
		// gives "Foo", and a value without that marker gives "".
		if (j == -1) return "";
		return elem.substring(0, j);
	}

	private String extractFDADefinition(String elem) {
		//FDA|50. excipient (Empty FDA preferred synonym was replaced by term's value).
		int j = elem.indexOf("|");
		if (j == -1) return "";
		String qual = elem.substring(0, j);
		if (qual.compareTo("FDA") == 0) {
			return elem.substring(j+1, elem.length());
		}
		return "";
	}

	private void logAttribute(String attribute_name, String attribute_value) {
		// Newlines become spaces so a value cannot break a report row in two.
		attribute_name = attribute_name.replace('\n', ' ');
		attribute_value = attribute_value.replace('\n', ' ');

		if (attribute_name.compareTo(CONCEPT_CODE_STR) == 0) {
			fda_data[FDA_CONCEPT_CODE] = attribute_value;

		} else if (attribute_name.compareTo(OID_STR) == 0) {
			fda_data[FDA_OID_VALUE] = attribute_value;

		} else if (attribute_name.compareTo(FDA_TABLE_STR) == 0) {
			fda_data[FDA_TABLE_VALUE] = attribute_value;

		} else if (attribute_name.compareTo(FULL_SYN_STR) == 0) {
			String fda_name = extractFDAName(attribute_value);
			if (fda_name.compareTo("") != 0) {
				// A concept with several FDA preferred-term synonyms gets one row for each of
				// them.
				name_vec.add(fda_name);
			}

		} else if (attribute_name.compareTo(DEFINITION_STR) == 0) {
			String fda_definition = extractFDADefinition(attribute_value);
			if (fda_definition.compareTo("") != 0) {
				// If several FDA definitions appear, the last one logged is kept.
				fda_data[FDA_DEFINITION] = fda_definition;
			}

		}
	}

	private void printLabels() {
		// Five '$'-separated columns, in the same order as the name followed by fda_data[1..4] in
		// dumpToASCII.
		String header = "FDA Preferred Name$Concept Code$OID$FDA_Table$Definition";
		out.println(header);
	}

    private void dumpToASCII() {

		// A concept with no FDA name writes no row, but its data is still cleared below. An
		// example row is "Foo$C123$oidvalue$tablevalue$def text".
		for (int i=0; i<name_vec.size(); i++) {
			String name = (String) name_vec.elementAt(i);
		    String line = name;
		    for (int j=FDA_CONCEPT_CODE; j<fda_data.length; j++) {
				String value = fda_data[j];
				line = line + "$" + value;
			}
			out.println(line);
		}
		reset_data();
	}

    public void generateReport(String OID) {
       Vector root_names = new Vector();

       System.out.println("OID: " + OID);
       Vector roots = findFDARootConcepts(OID);
       // Finding no roots ends the program with exit status 1.
       if (roots.size() == 0) {
           System.out.println("No root concept contains the specified OID property.");
           System.exit(1);
       } else {
		   for (int i=0; i<roots.size(); i++) {
			   DescLogicConcept c = (DescLogicConcept) roots.elementAt(i);
			   root_names.add(c.getName());
		   }
           report(root_names);
           System.out.println("Output files " + asciifile + " generated.");
		}
		// Clears the duplicate guard so it does not carry over into another report.
		reported_names.clear();
	}


	public static void main( String[] args )	{

		String usage1="Usage: java FDAReportWriter <httpURL> <vocabulary> ";
		String usage2=  "   or: java FDAReportWriter <httpURL> <vocabulary> -OID <OID value>";

        // Accepts exactly two or four arguments. With four, the extra pair is expected to be
        // "-OID" and its value.
        if (args.length != 2 && args.length != 4) {
			System.out.println(usage1);
			System.out.println(usage2);
			System.exit(1);
		}
		String httpURL = args[0];
		String vocab = args[1];
		FDAReportWriter reportWriter = new FDAReportWriter(httpURL);
		boolean initializationSuccess = reportWriter.setVocabulary(vocab);
		if (initializationSuccess == false)
		{
			System.out.println("Unable to connect to caCORE server -- program aborts.");
			System.exit(1);
		}

		// Without -OID, "*" is used as the search text for root concepts.
		String OID = "*";
		for (int i=0; i<args.length; i++) {

			if (args[i].compareToIgnoreCase("-OID") == 0) {
				// A trailing "-OID" with no value prints the usage text and exits.
				if (i+1 < args.length) {
					OID = args[i+1];
					break;
				} else {
					System.out.println(usage1);
					System.out.println(usage2);
					System.exit(1);
				}
			}
		}

		reportWriter.generateReport(OID);
	}

}
