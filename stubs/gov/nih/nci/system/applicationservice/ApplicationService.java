// Stand-in for the outside client library's ApplicationService: sends a query to VocabularyServer
// (stubs/) as a Java-serialized HTTP POST and returns the List it answers, or throws its exception.
package gov.nih.nci.system.applicationservice;

import gov.nih.nci.evs.query.EVSQuery;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ApplicationService {

	private URL url;

	private ApplicationService(URL url) {
		this.url = url;
	}

	public static ApplicationService getRemoteInstance(String url) throws Exception {
		return new ApplicationService(new URL(url));
	}

	public List evsSearch(EVSQuery query) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		ObjectOutputStream request = new ObjectOutputStream(connection.getOutputStream());
		request.writeObject(query);
		request.close();
		ObjectInputStream response = new ObjectInputStream(connection.getInputStream());
		Object answer = response.readObject();
		response.close();
		if (answer instanceof Exception) throw (Exception) answer;
		return (List) answer;
	}
}
