/*
 * Starts one local VocabularyServer for the whole class on a free port, loaded from
 * stubs/Sample_Vocabulary.txt under the basedir system property, and points an FDAReportWriter at
 * it. Each test asks for a report on one OID, or on "*" for every root. It then compares the lines
 * the writer left in FDA_Table.txt with the expected dollar-separated table. startServer must run
 * before any report, and stopServer after the last one.
 */
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FDAReportWriterTest {

	static HttpServer server;
	static String httpURL;

	@BeforeClass
	public static void startServer() throws Exception {
		VocabularyServer vocabularyServer = new VocabularyServer();
		vocabularyServer.load(System.getProperty("basedir") + "/stubs/Sample_Vocabulary.txt");
		// Port 0 lets the system pick a free port, and the next line reads the chosen port back so
		// that httpURL matches it.
		server = vocabularyServer.start(0);
		httpURL = "http://localhost:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	List report(String OID) throws Exception {
		FDAReportWriter writer = new FDAReportWriter(httpURL);
		assertEquals(true, writer.setVocabulary("Sample_Vocabulary"));
		writer.generateReport(OID);
		// Reads the table from the working directory, so each call gets whatever the latest
		// generateReport wrote there.
		return Files.readAllLines(Paths.get("FDA_Table.txt"));
	}

	@Test
	public void reportsEveryOIDRoot() throws Exception {
		// The expected rows put each root first with its OID, then the concepts below it, which
		// leave the OID column empty and name their table instead.
		assertEquals(Arrays.asList(
			"FDA Preferred Name$Concept Code$OID$FDA_Table$Definition",
			"DOSAGE FORM$S1000$1.3.6.1.4.1.99999.1$$",
			"SOLID$S1100$$Dosage Form$",
			"TABLET$S1110$$Dosage Form$A solid dosage form containing medicinal substances.",
			"TABLET, UNCOATED$S1110$$Dosage Form$A solid dosage form containing medicinal substances.",
			"CAPSULE$S1120$$Dosage Form$",
			"SOLUTION$S1210$$Dosage Form$",
			"SOLUTION, ORAL$S1211$$Dosage Form$",
			"ROUTE OF ADMINISTRATION$S2000$1.3.6.1.4.1.99999.2$$",
			"ORAL$S2100$$Route of Administration$Administration to or by way of the mouth.",
			"TOPICAL$S2200$$Route of Administration$"), report("*"));
	}

	@Test
	public void reportsTheRootWithTheGivenOID() throws Exception {
		assertEquals(Arrays.asList(
			"FDA Preferred Name$Concept Code$OID$FDA_Table$Definition",
			"ROUTE OF ADMINISTRATION$S2000$1.3.6.1.4.1.99999.2$$",
			"ORAL$S2100$$Route of Administration$Administration to or by way of the mouth.",
			"SOLUTION, ORAL$S1211$$Dosage Form$",
			"TOPICAL$S2200$$Route of Administration$"), report("1.3.6.1.4.1.99999.2"));
	}
}
