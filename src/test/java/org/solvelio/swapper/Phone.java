package org.solvelio.swapper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The phone that stubs/phone lays out: its swap files and swap table, and the app's worker threads. */
final class Phone {
	static final File EXT_SWAP = new File("/sd-ext/swap.swp");
	static final File FAT_SWAP = new File("/sdcard/swap.swp");
	static final File SWAPS = new File("/system/swaps");

	/**
	 * Deletes both swap files and empties the swap table, so every test starts with no file and no
	 * swap on.
	 */
	static void reset() throws IOException {
		EXT_SWAP.delete();
		FAT_SWAP.delete();
		Files.writeString(SWAPS.toPath(), "");
	}

	static String swaps() throws IOException {
		return Files.readString(SWAPS.toPath());
	}

	/** Waits for the worker thread of that name to end, then runs what it posted to the UI thread. */
	static void finishWorker(String name) throws InterruptedException {
		// Only live threads are listed, so a worker that already ended matches nothing and is not
		// waited for; each join waits at most 30 seconds.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals(name)) t.join(30000);
		}
		// Runs after the join, so whatever the worker posted to the UI thread is already queued.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
