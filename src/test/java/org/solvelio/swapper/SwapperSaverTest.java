/*
 * Checks SwapperSaver, which applies the pending Conf-prefixed settings to the live SwapFile,
 * SwapSize, ActiveSwap and SpinnerPosition keys, then hands over to SwapperActivity or back to the
 * settings. A changed path removes the old file and drops it from the swap table. An unchanged
 * path and size only adds or removes the table entry. A zero size reopens the settings with an
 * error toast.
 */
package org.solvelio.swapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SwapperSaverTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// Swap files and table entries left by an earlier test would change what the saver finds.
		Phone.reset();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(SwapperSaver.MYPREFS, 0);
	}

	private Activity save() throws InterruptedException {
		Activity saver = Robolectric.buildActivity(SwapperSaver.class).setup().get();
		// The saver's worker is named BackGround2, not Background, and the join only matches the
		// exact name.
		Phone.finishWorker("BackGround2");
		return saver;
	}

	@Test
	public void newPathRemovesTheOldFileAndStartsTheSwap() throws Exception {
		Files.writeString(Phone.EXT_SWAP.toPath(), "old");
		// The old /sd-ext file starts out listed as active swap.
		Files.writeString(Phone.SWAPS.toPath(), Phone.EXT_SWAP + "\n");
		prefs.edit().putString("SwapFile", "/sd-ext").putLong("SwapSize", 1).putBoolean("ActiveSwap", true)
				.putString("ConfSwapFile", "/sdcard").putLong("ConfSwapSize", 2).putBoolean("ConfActiveSwap", true)
				.putInt("ConfSpinnerPosition", 1).commit();

		Activity saver = save();

		assertFalse(Phone.EXT_SWAP.exists());
		// Only the old swap is torn down here. Making the /sdcard file is left to the
		// SwapperActivity started next, which the last test runs.
		assertEquals("", Phone.swaps());
		assertEquals("/sdcard", prefs.getString("SwapFile", null));
		assertEquals(2, prefs.getLong("SwapSize", 0));
		assertTrue(prefs.getBoolean("ActiveSwap", false));
		// ConfSpinnerPosition 1 is copied to SpinnerPosition along with the other settings.
		assertEquals(1, prefs.getInt("SpinnerPosition", 0));
		Intent next = shadowOf(saver).getNextStartedActivity();
		assertEquals(SwapperActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(saver.isFinishing());
	}

	@Test
	public void zeroSizeReopensTheSettings() throws Exception {
		// A ConfSwapSize of 0 counts as a configuration error, whatever the path.
		prefs.edit().putString("ConfSwapFile", "/sdcard").putLong("ConfSwapSize", 0).commit();

		Activity saver = save();

		assertEquals(saver.getString(R.string.Configuration_Error), ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(saver).getNextStartedActivity();
		assertEquals(SwapperConfigurationActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(saver.isFinishing());
	}

	@Test
	public void onOffAloneTogglesTheKeptFile() throws Exception {
		Files.writeString(Phone.EXT_SWAP.toPath(), "kept");
		prefs.edit().putString("SwapFile", "/sd-ext").putLong("SwapSize", 1).putBoolean("ActiveSwap", false)
				.putString("ConfSwapFile", "/sd-ext").putLong("ConfSwapSize", 1).putBoolean("ConfActiveSwap", true)
				.commit();

		// Path and size match the live ones and only ConfActiveSwap turns on, so the saver lists
		// the kept file itself and shows the enabling text.
		Activity saver = save();
		assertEquals(Phone.EXT_SWAP + "\n", Phone.swaps());
		assertTrue(prefs.getBoolean("ActiveSwap", false));
		assertEquals(saver.getString(R.string.Enabling_Swap),
				((TextView) saver.findViewById(R.id.TextView01)).getText().toString());
		assertTrue(saver.isFinishing());

		prefs.edit().putBoolean("ConfActiveSwap", false).commit();
		// The second run flips only ConfActiveSwap off: the entry leaves the table, but the file
		// is kept for later.
		save();
		assertEquals("", Phone.swaps());
		assertFalse(prefs.getBoolean("ActiveSwap", true));
		assertTrue(Phone.EXT_SWAP.exists());
	}

	@Test
	public void turningOnAFileSavedWhileOffMakesIt() throws Exception {
		prefs.edit().putString("ConfSwapFile", "/sdcard").putLong("ConfSwapSize", 1).putBoolean("ConfActiveSwap", false)
				.commit();
		// Saving while off records the settings but must not create the file.
		save();
		assertFalse(Phone.FAT_SWAP.exists());

		prefs.edit().putBoolean("ConfActiveSwap", true).commit();
		Intent next = shadowOf(save()).getNextStartedActivity();
		assertEquals(SwapperActivity.class.getName(), next.getComponent().getClassName());
		// Robolectric only records started activities, so the intent is launched by hand. Its
		// Background worker then creates the /sdcard file and enables it.
		Robolectric.buildActivity(SwapperActivity.class, next).setup();
		Phone.finishWorker("Background");
		assertEquals(Phone.FAT_SWAP + "\n", Phone.swaps());
	}
}
