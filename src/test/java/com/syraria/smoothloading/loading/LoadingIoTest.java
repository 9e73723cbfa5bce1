/*
 * Checks that LoadingIo.await returns the request's result and keeps calling the checkpoint until
 * that result arrives. It also checks that a failure rethrows the request's own exception object
 * and lets errors through.
 */
package com.syraria.smoothloading.loading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class LoadingIoTest {
	@Test
	void aSlowRequestKeepsCallingTheCheckpointUntilItsResult() throws Exception {
		int[] checkpoints = new int[1];
		assertEquals("done", LoadingIo.await(() -> {
			Thread.sleep(100);
			return "done";
		}, () -> checkpoints[0]++));
		// A 100 ms request must leave time for at least two checkpoint calls.
		assertTrue(checkpoints[0] >= 2, "checkpoints " + checkpoints[0]);
	}

	@Test
	void aFailingRequestRethrowsItsOwnException() {
		IOException failure = new IOException("offline");
		// assertSame proves the exception is the very object thrown, not a wrapper.
		assertSame(failure, assertThrows(IOException.class, () -> LoadingIo.await(() -> {
			throw failure;
		}, () -> { })));
		// Errors such as StackOverflowError also come through unchanged.
		assertThrows(StackOverflowError.class, () -> LoadingIo.await(() -> {
			throw new StackOverflowError();
		}, () -> { }));
	}
}
