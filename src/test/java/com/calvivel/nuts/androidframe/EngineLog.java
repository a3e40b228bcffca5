package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Reads the calls that reached the engine stand-in, from the file named by NUTS_ENGINE_LOG. */
final class EngineLog {
    private static final Path LOG = Paths.get(System.getenv("NUTS_ENGINE_LOG"));

    private EngineLog() {
    }

    /** The length of the log so far, to read only what comes after. */
    static long mark() throws IOException {
        return Files.exists(LOG) ? Files.size(LOG) : 0;
    }

    /** The calls logged since the mark, one "ENGINE Class.method args" line each. */
    static String since(long mark) throws IOException {
        byte[] all = Files.exists(LOG) ? Files.readAllBytes(LOG) : new byte[0];
        return new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8);
    }

    /** Waits up to two seconds for a call from another thread; fails with the log when it is missing. */
    static String await(long mark, String expected) throws Exception {
        String log = since(mark);
        for (int i = 0; i < 100 && !log.contains(expected); i++) {
            Thread.sleep(20);
            log = since(mark);
        }
        assertTrue(log, log.contains(expected));
        return log;
    }
}
