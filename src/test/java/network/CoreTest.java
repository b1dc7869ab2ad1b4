/*
 * Runs Core against a slide server started once on a temporary copy of the test slides, reading
 * back the port it actually bound after port 0 was requested. The tests cover the session life
 * cycle, slide info, barcode, fingerprint, search, and annotations, where the stored file on disk
 * is checked too.
 */
package network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import slideserver.SlideServer;
import testsupport.Fx;

class CoreTest {

	@TempDir
	static Path slides;

	static SlideServer server;
	static String url;

	@BeforeAll
	static void startServer() {
		server = Fx.server(Fx.copySlides(slides), 0, "3.0.2");
		// Ends in "/", so Core.withSlash leaves it unchanged.
		url = "http://localhost:" + server.getPort() + "/core/";
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@Test
	void sessionsFollowLoginPingAndLogout() {
		assertEquals("3.0.2", Core.getVersionInfo(url));
		// A refused login makes connect return null.
		assertNull(Core.connect(url, Fx.USER, "wrong"));
		String session = Core.connect(url, Fx.USER, Fx.PASSWORD);
		assertNotNull(session);
		assertTrue(Core.ping(session));
		assertTrue(Core.disconnect(session));
		// disconnect dropped the session from Core's map, so ping fails without sending any
		// request.
		assertFalse(Core.ping(session));
		assertNull(Core.getSlideInfo("cases/tissue.png", session));
		// Nothing listens on port 1, so the failed send gives null instead of throwing.
		assertNull(Core.getVersionInfo("http://localhost:1/core/"));
	}

	@Test
	void slideInfoBarcodeFingerprintAndSearchComeFromTheFiles() throws Exception {
		String session = Core.connect(url, Fx.USER, Fx.PASSWORD);
		Map<String, Object> info = Core.getSlideInfo("cases/biopsy.jpg", session);
		// The int 800 boxes to an Integer, so the parsed width must come back as an Integer to be
		// equal.
		assertEquals(800, info.get("Width"));
		assertEquals(600, info.get("Height"));
		// Compared through longValue, so the size matches whether it was parsed as an Integer or a
		// Long.
		assertEquals(Files.size(slides.resolve("cases/biopsy.jpg")), ((Number) info.get("PhysicalSize")).longValue());
		assertEquals(1, ((List<?>) info.get("Channels")).size());
		assertNull(Core.getSlideInfo("cases/missing.png", session));

		assertEquals("BC-2024-0042", Core.getBarcodeText("cases/biopsy.jpg", session));
		// A slide without a barcode gives an empty string, not null.
		assertEquals("", Core.getBarcodeText("cases/tissue.png", session));
		byte[] bytes = Files.readAllBytes(slides.resolve("cases/biopsy.jpg"));
		// HexFormat.of() writes lower-case hex, which the server's fingerprint has to match
		// exactly.
		assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)),
				Core.getFingerPrint("cases/biopsy.jpg", session));

		// Field 0 searches file names, and the test expects the upper-case query to match a
		// lower-case name; field 1 searches barcode text.
		assertEquals(List.of("research/gray_scan.png"), Core.getMetadata(session, 0, "GRAY").toList());
		assertEquals(List.of("cases/biopsy.jpg"), Core.getMetadata(session, 1, "0042").toList());
	}

	@Test
	void annotationsAreListedClearedAndAdded() throws Exception {
		String session = Core.connect(url, Fx.USER, Fx.PASSWORD);
		assertEquals(5, Core.getAnnotations("cases/tissue.png", session).length());

		// Succeeds whenever any JSON reply comes back.
		assertTrue(Core.clear_annotations("cases/tissue.png", 1, session));
		assertEquals(0, Core.getAnnotations("cases/tissue.png", session).length());
		assertTrue(Core.SaveAnnotations(session, "cases/tissue.png", "Tumor", 1, "Annotation 1", "POINT(5.0 6.0)", "#00FF00"));

		// Reads the file the server writes next to the slide, which shows the POST was stored.
		JSONArray saved = new JSONArray(Files.readString(slides.resolve("cases/tissue.png.annotations.json")));
		JSONObject record = saved.getJSONObject(0);
		assertEquals(1, saved.length());
		assertEquals("POINT(5.0 6.0)", record.getString("Geometry"));
		assertEquals("Tumor", record.getString("Classification"));
		assertEquals("#00FF00", record.getString("Color"));
		assertEquals(record.toString(), Core.getAnnotations("cases/tissue.png", session).getJSONObject(0).toString());
		// An unknown session gives false before any request is sent.
		assertFalse(Core.SaveAnnotations("unknown-session", "cases/tissue.png", "", 1, "", "POINT(1 1)", "#000000"));
	}
}
