package net.runelite.client.headless;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class BridgeSupportTest
{
	@Test
	void faultIsLoggedAtWarnOncePerSiteThenAtDebug()
	{
		Logger logger = (Logger) LoggerFactory.getLogger(BridgeFaults.class);
		logger.setLevel(Level.DEBUG);
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		appender.start();
		logger.addAppender(appender);

		// a step failing every frame, beside another site failing once
		for (int frame = 0; frame < 3; frame++)
		{
			BridgeFaults.note("seam.every-frame", new IllegalStateException("frame " + frame));
		}
		BridgeFaults.note("seam.once", new IllegalArgumentException("once"));

		List<String> levels = appender.list.stream()
			.map(e -> e.getLevel() + " " + e.getArgumentArray()[0])
			.collect(Collectors.toList());
		assertEquals(List.of("WARN seam.every-frame", "DEBUG seam.every-frame", "DEBUG seam.every-frame", "WARN seam.once"), levels);
		assertNotNull(appender.list.get(0).getThrowableProxy(), "the first fault keeps its stack trace");
	}

	@Test
	void jsonStringsAreEscapedAndReadBack()
	{
		String raw = "say \"hi\"\\ \n\r\t\u0001 <col=ff0000>é";
		String quoted = BridgeJson.quoted(raw);
		assertEquals(raw, JsonParser.parseString(quoted).getAsString());
		assertEquals("\"say \\\"hi\\\"\\\\ \\n\\r\\t\\u0001 <col=ff0000>é\"", quoted);
		assertEquals(quoted.substring(1, quoted.length() - 1), BridgeJson.escaped(raw));

		assertEquals("null", BridgeJson.quoted(null));
		assertEquals("", BridgeJson.escaped(null));
	}
}
