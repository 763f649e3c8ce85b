// Stand-in for the outside terminology server. It holds the vocabularies read from plain text files
// (one "concept name<TAB>field<TAB>value" fact a line; see README.md) and answers the queries that
// ApplicationService.evsSearch POSTs to it as serialized objects, with a serialized List or the
// exception it hit.
// Start: java -cp target/classes VocabularyServer <port> <vocabulary file>...

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import gov.nih.nci.evs.domain.DescLogicConcept;
import gov.nih.nci.evs.domain.Property;
import gov.nih.nci.evs.query.EVSQueryImpl;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class VocabularyServer {

	// vocabulary name -> Vector of DescLogicConcept, in file order
	Hashtable concepts = new Hashtable();
	// vocabulary name -> Hashtable of concept name -> Vector of parent names
	Hashtable parents = new Hashtable();

	/**
	 * Reads one vocabulary, named after the file without its extension.
	 */
	public void load(String filename) throws IOException {
		File file = new File(filename);
		String vocabulary = file.getName();
		if (vocabulary.lastIndexOf('.') > 0) vocabulary = vocabulary.substring(0, vocabulary.lastIndexOf('.'));
		Vector concept_vec = new Vector();
		Hashtable parent_table = new Hashtable();
		List lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		for (int i=0; i<lines.size(); i++) {
			String line = (String) lines.get(i);
			if (line.trim().equals("") || line.startsWith("#")) continue;
			String[] fields = line.split("\t", 3);
			DescLogicConcept concept = find(concept_vec, fields[0], true);
			if (concept == null) {
				concept = new DescLogicConcept(fields[0]);
				concept_vec.add(concept);
				parent_table.put(fields[0], new Vector());
			}
			if (fields[1].equals("code")) {
				concept.setCode(fields[2]);
			} else if (fields[1].equals("parent")) {
				((Vector) parent_table.get(fields[0])).add(fields[2]);
			} else {
				concept.getPropertyCollection().add(new Property(fields[1], fields[2]));
			}
		}
		concepts.put(vocabulary, concept_vec);
		parents.put(vocabulary, parent_table);
	}

	private DescLogicConcept find(Vector concept_vec, String name, boolean isCaseSensitive) {
		for (int i=0; i<concept_vec.size(); i++) {
			DescLogicConcept concept = (DescLogicConcept) concept_vec.elementAt(i);
			if (isCaseSensitive ? concept.getName().equals(name) : concept.getName().equalsIgnoreCase(name)) return concept;
		}
		return null;
	}

	private boolean isBelow(Hashtable parent_table, String name, String ancestor, HashSet visited) {
		Vector parent_vec = (Vector) parent_table.get(name);
		if (parent_vec == null || !visited.add(name)) return false;
		for (int i=0; i<parent_vec.size(); i++) {
			String parent = (String) parent_vec.elementAt(i);
			if (parent.equals(ancestor) || isBelow(parent_table, parent, ancestor, visited)) return true;
		}
		return false;
	}

	/**
	 * Answers one query.
	 */
	List search(EVSQueryImpl query) throws Exception {
		Object[] args = query.getArguments();
		String vocabulary = (String) args[0];
		Vector concept_vec = (Vector) concepts.get(vocabulary);
		if (concept_vec == null) throw new Exception("Vocabulary " + vocabulary + " not found.");
		Hashtable parent_table = (Hashtable) parents.get(vocabulary);
		String queryName = query.getQueryName();
		Vector result = new Vector();

		if (queryName.equals("getDescLogicConcept")) {
			DescLogicConcept concept = find(concept_vec, (String) args[1], ((Boolean) args[2]).booleanValue());
			if (concept != null) result.add(concept);
			return result;
		}
		if (queryName.equals("getPropertyValues")) {
			DescLogicConcept concept = find(concept_vec, (String) args[1], true);
			Vector props = concept == null ? new Vector() : concept.getPropertyCollection();
			for (int j=0; j<props.size(); j++) {
				Property prop = (Property) props.elementAt(j);
				if (prop.getName().equals(args[2])) result.add(prop.getValue());
			}
			return result;
		}
		for (int i=0; i<concept_vec.size(); i++) {
			DescLogicConcept concept = (DescLogicConcept) concept_vec.elementAt(i);
			Vector parent_vec = (Vector) parent_table.get(concept.getName());
			Vector props = concept.getPropertyCollection();

			if (queryName.equals("getRootConcepts")) {
				if (parent_vec.size() == 0) result.add(concept);

			} else if (queryName.equals("getSubConcepts")) {
				boolean directOnly = ((Boolean) args[3]).booleanValue();
				if (directOnly ? parent_vec.contains(args[1]) : isBelow(parent_table, concept.getName(), (String) args[1], new HashSet())) {
					result.add(concept.getName());
				}

			} else if (queryName.equals("searchDescLogicConcepts")) {
				if (result.size() >= ((Integer) args[3]).intValue()) break;
				for (int j=0; j<props.size(); j++) {
					Property prop = (Property) props.elementAt(j);
					if (prop.getName().equals(args[4]) && (args[1].equals("*") || prop.getValue().equals(args[1]))) {
						result.add(concept);
						break;
					}
				}

			}
		}
		return result;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Object answer;
		try {
			ObjectInputStream request = new ObjectInputStream(exchange.getRequestBody());
			answer = search((EVSQueryImpl) request.readObject());
		} catch (Exception ex) {
			answer = ex;
		}
		exchange.sendResponseHeaders(200, 0);
		ObjectOutputStream response = new ObjectOutputStream(exchange.getResponseBody());
		response.writeObject(answer);
		response.close();
	}

	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> handle(exchange));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.out.println("Usage: java -cp target/classes VocabularyServer <port> <vocabulary file>...");
			System.exit(1);
		}
		VocabularyServer vocabularyServer = new VocabularyServer();
		for (int i=1; i<args.length; i++) {
			vocabularyServer.load(args[i]);
		}
		vocabularyServer.start(Integer.parseInt(args[0]));
		System.out.println("VocabularyServer listening on port " + args[0] + ".");
	}
}
