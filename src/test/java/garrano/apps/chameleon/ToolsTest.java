/*
 * Pins the pure rules of Chameleon_Tools: a noise level, or the median of a sample array, maps to
 * 0 below 100 and to 1 from 100 on; CutOffValues clamps to 0..1; and the Rev2, Rev3 and Rev4
 * curves run between the stored noise thresholds.
 */
package garrano.apps.chameleon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The noise-to-volume rules of Chameleon_Tools that the samplers and other callers rest on. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void oneLevelIsSilentBelow100AndFullFrom100() {
		assertEquals(0.0, Chameleon_Tools.bestVolumeForNoise(99.9), 0);
		assertEquals(1.0, Chameleon_Tools.bestVolumeForNoise(100.0), 0);
		assertEquals(1.0, Chameleon_Tools.bestVolumeForNoise(1000.0), 0);
		assertEquals(0.0, Chameleon_Tools.CutOffValues(-0.5), 0);
		assertEquals(0.3, Chameleon_Tools.CutOffValues(0.3), 0);
		assertEquals(1.0, Chameleon_Tools.CutOffValues(2.5), 0);
	}

	@Test
	public void mediansOfEvenAndOddLengths() {
		double[] even = {150, 50};
		// The even pair sorts in place to 50, 150, and its median, 100, reaches the cut; 149 and
		// 50 give 99.5, which stays below it.
		assertEquals(1.0, Chameleon_Tools.bestVolumeForNoise(even), 0);
		assertArrayEquals(new double[] {50, 150}, even, 0);
		assertEquals(0.0, Chameleon_Tools.bestVolumeForNoise(new double[] {149, 50}), 0);
		// Odd lengths take the middle value, 99 for both arrays, so extremes at either end do not
		// matter.
		assertEquals(0.0, Chameleon_Tools.bestVolumeForNoise(new double[] {5000, 0, 99}), 0);
		assertEquals(1.0, Chameleon_Tools.bestVolumeForNoise(new short[] {32767, 32767}), 0);
		assertEquals(0.0, Chameleon_Tools.bestVolumeForNoise(new short[] {-5, 99, 32767}), 0);
	}

	@Test
	public void curvesFollowTheStoredThresholds() {
		assertEquals(10000, Chameleon_Tools.GetMaxNoiseThreshold(ctx));
		assertEquals(200, Chameleon_Tools.GetMinNoiseThreshold(ctx));
		// Defaults 200 and 10000: level 5100 is 4900/9800 = 0.5 of the range, and Rev2 scales that
		// to 0..10, giving 5; Rev3 at 5000 gives atan(5000/10000).
		assertEquals(5.0, Chameleon_Tools.bestVolumeForNoiseRev2(ctx, 5100), 1e-9);
		assertEquals(Math.atan(0.5), Chameleon_Tools.bestVolumeForNoiseRev3(ctx, 5000), 1e-9);

		Chameleon_Tools.SetMinNoiseThreshold(ctx, 1000);
		Chameleon_Tools.SetMaxNoiseThreshold(ctx, 2000);
		// With thresholds 1000 and 2000, the midpoint 1500 gives 5 for Rev2, atan(1500/2000) for
		// Rev3 and the cube root of 0.5 for Rev4; the ends give each curve's floor and ceiling.
		double[][] minMiddleMax = {
				{0, 5, 10},
				{0, Math.atan(0.75), 1},
				{0, Math.cbrt(0.5), 1}};
		double[] noise = {1000, 1500, 2000};
		for (int i = 0; i < 3; i++) {
			assertEquals(minMiddleMax[0][i], Chameleon_Tools.bestVolumeForNoiseRev2(ctx, noise[i]), 1e-9);
			assertEquals(minMiddleMax[1][i], Chameleon_Tools.bestVolumeForNoiseRev3(ctx, noise[i]), 1e-9);
			assertEquals(minMiddleMax[2][i], Chameleon_Tools.bestVolumeForNoiseRev4(ctx, noise[i]), 1e-9);
		}
	}

	@Test
	public void thresholdsAreClampedTo16BitLevels() {
		// Thresholds are kept within 0..32768, the span of 16-bit samples.
		Chameleon_Tools.SetMaxNoiseThreshold(ctx, 40000);
		Chameleon_Tools.SetMinNoiseThreshold(ctx, -5);
		assertEquals(32768, Chameleon_Tools.GetMaxNoiseThreshold(ctx));
		assertEquals(0, Chameleon_Tools.GetMinNoiseThreshold(ctx));
	}
}
