/*
 * Checks that SwapperActivity reads the live SwapFile, SwapSize and ActiveSwap settings. When no
 * swap file exists under SwapFile, it is expected to make one of SwapSize megabytes, list it in
 * the swap table, show the enabling text and close itself. With swap off it must close without
 * making the file or touching the table.
 */
package org.solvelio.swapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwapperActivityTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// The swap files and table are real files that outlast a test, so each test starts from
		// none.
		Phone.reset();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(SwapperActivity.MYPREFS, 0);
		prefs.edit().putString("SwapFile", "/sd-ext").putLong("SwapSize", 1).putBoolean("ActiveSwap", true).commit();
	}

	private Activity start() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(SwapperActivity.class).setup().get();
		// The activity works on a thread named Background, so the assertions only see its results
		// after that thread ends and its posted UI work runs.
		Phone.finishWorker("Background");
		return activity;
	}

	@Test
	public void createsAndTurnsOnTheSwapFile() throws Exception {
		Activity activity = start();

		// SwapSize 1 means 1 × 1024 × 1024 = 1048576 bytes.
		assertEquals(1024 * 1024, Phone.EXT_SWAP.length());
		assertEquals(Phone.EXT_SWAP + "\n", Phone.swaps());
		assertEquals(activity.getString(R.string.Enabling_Swap),
				((TextView) activity.findViewById(R.id.TextView01)).getText().toString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void reusesAnExistingFile() throws Exception {
		Files.writeString(Phone.EXT_SWAP.toPath(), "kept");

		start();

		// "kept" is 4 bytes, so the existing file is enabled as it is and not grown to 1 MB.
		assertEquals(4, Phone.EXT_SWAP.length());
		assertEquals(Phone.EXT_SWAP + "\n", Phone.swaps());
	}

	@Test
	public void closesAtOnceWhenSwapIsOff() throws Exception {
		prefs.edit().putBoolean("ActiveSwap", false).commit();

		Activity activity = start();

		assertTrue(activity.isFinishing());
		assertFalse(Phone.EXT_SWAP.exists());
		assertEquals("", Phone.swaps());
	}
}
