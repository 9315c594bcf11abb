/*
 * Drives SwapperConfigurationActivity through its views: a position spinner tagged with the two
 * storage paths, a size field in megabytes, and an active checkbox that turns both on and off. A
 * size that fits the free space is written under the Conf-prefixed keys before SwapperSaver is
 * started and the screen closes. An empty or oversized size, or no partition found, must leave
 * preferences empty and the screen open.
 */
package org.solvelio.swapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SwapperConfigurationActivityTest {
	private Activity activity;
	private SharedPreferences prefs;

	@Before
	public void open() {
		// 1000 free blocks of 4096 bytes: 4000 KB, 3 MB.
		ShadowStatFs.registerStats("/sd-ext", 1000, 1000, 1000);
		ShadowStatFs.registerStats("/sdcard", 1000, 1000, 1000);
		// The stats are registered before the activity is built, so both paths report the same
		// free space.
		activity = Robolectric.buildActivity(SwapperConfigurationActivity.class).setup().get();
		prefs = activity.getSharedPreferences(SwapperConfigurationActivity.MYPREFS, 0);
	}

	@Test
	public void savesAFittingSizeAndStartsTheSaver() {
		Spinner position = activity.findViewById(R.id.SwapPosition);
		assertEquals(2, position.getCount());
		assertEquals("/sd-ext", ((View) position.getItemAtPosition(0)).getTag());
		assertEquals("/sdcard", ((View) position.getItemAtPosition(1)).getTag());
		EditText size = activity.findViewById(R.id.SwapDimension);
		assertEquals("200", size.getText().toString());
		CheckBox active = activity.findViewById(R.id.ActiveSwap);
		assertFalse(active.isChecked());

		// The first two clicks check that the box both enables and disables the size field and the
		// spinner. The third click leaves it checked for the save.
		active.performClick();
		assertTrue(size.isEnabled() && position.isEnabled());
		active.performClick();
		assertFalse(size.isEnabled() || position.isEnabled());
		active.performClick();

		position.setSelection(1);
		// 2 MB fits under the 3 MB free, so the save goes through.
		size.setText("2");
		activity.findViewById(R.id.SaveButton).performClick();

		assertTrue(prefs.getBoolean("ConfActiveSwap", false));
		// Spinner index 1 is stored along with its tag, /sdcard, as the file path.
		assertEquals(1, prefs.getInt("ConfSpinnerPosition", -1));
		assertEquals(2, prefs.getLong("ConfSwapSize", -1));
		assertEquals("/sdcard", prefs.getString("ConfSwapFile", null));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SwapperSaver.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rejectedSizeCommitsNothing() {
		EditText size = activity.findViewById(R.id.SwapDimension);
		size.setText("");
		activity.findViewById(R.id.SaveButton).performClick();
		// An empty size is rejected and the field is reset to 0.
		assertEquals("0", size.getText().toString());

		size.setText("4");
		// 4 MB does not fit. The toast shows 4000 KB cut down to whole megabytes, 4000 / 1024 = 3,
		// while the log line carries the raw 4 and 4000.
		activity.findViewById(R.id.SaveButton).performClick();
		assertEquals("0", size.getText().toString());
		assertEquals(activity.getText(R.string.Not_Enough_Space) + " 3 Mb", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowLog.getLogsForTag(SwapperConfigurationActivity.TAG).stream()
				.anyMatch(log -> log.msg.contains(": 4 richiesti, 4000 disponibili")));

		// Neither rejected save commits a key, starts another activity or closes the screen.
		assertTrue(prefs.getAll().isEmpty());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void noPartitionFoundSavesNothing() {
		File fat = new File("/dev/block/mmcblk0p1"), fatAway = new File("/dev/block/mmcblk0p1.away");
		File ext = new File("/dev/block/mmcblk0p2"), extAway = new File("/dev/block/mmcblk0p2.away");
		// Moving both block device files aside leaves the activity no partition to list. The
		// assert stops the test if the stub devices are not there to move.
		assertTrue(fat.renameTo(fatAway) && ext.renameTo(extAway));
		try {
			activity = Robolectric.buildActivity(SwapperConfigurationActivity.class).setup().get();
			assertEquals(0, ((Spinner) activity.findViewById(R.id.SwapPosition)).getCount());
			activity.findViewById(R.id.SaveButton).performClick();

			assertTrue(prefs.getAll().isEmpty());
			assertNull(shadowOf(activity).getNextStartedActivity());
			assertFalse(activity.isFinishing());
		} finally {
			// The stub devices are shared by every later test, so they are moved back even if an
			// assertion fails.
			fatAway.renameTo(fat);
			extAway.renameTo(ext);
		}
	}
}
