/*
 * Tests a polynomial surface-fitting plug-in by running it the way ImageJ does and checking the
 * image it shows. Each test fills an image with a known surface that is degree 2 in x and in y,
 * then calls fit with macro options naming the degrees. With enough degree, the fit should
 * reproduce the surface exactly, so the result is compared pixel by pixel. The tests cover a
 * grayscale selection, clamping of RGB channels, whole stacks versus one slice, refused degrees,
 * and square sizes 4 to 9.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

import org.junit.After;
import org.junit.Test;

/** Runs the plug-in as ImageJ joins it: setup, then run on the processor with the selection set,
the dialogs answered by macro options on a Run$_ thread. Needs a display (xvfb-run). */
public class PolynomialFitTest {

	// a polynomial of degree 2 in x and in y
	static double poly(int x, int y) {
		// x*x*y is degree 2 in x and degree 1 in y, so a 2/2 fit can match it. For example,
		// poly(1,2) = 7+3+1-4+4+2 = 13.
		return 7 + 3*x + x*x - 2*y + y*y + x*x*y;
	}

	static ImageProcessor polyImage(ImageProcessor ip, int top) {
		for (int y=0; y<ip.getHeight(); y++)
			for (int x=0; x<ip.getWidth(); x++)
				ip.putPixelValue(x, y, poly(x, y+top));
		return ip;
	}

	/** Returns the image the plug-in shows, or null if it shows none. */
	static ImagePlus fit(ImagePlus imp, Rectangle roi, String options) throws Exception {
		int before = WindowManager.getImageCount();
		Thread t = new Thread(() -> {
			// Options are set inside the new Run$_ thread so the plug-in's dialogs on that thread
			// read them.
			Macro.setOptions(options);
			Polynomial_Fit pf = new Polynomial_Fit();
			pf.setup("", imp);
			// setting the image's selection sets its processor's too
			if (roi != null)
				imp.setRoi(roi);
			imp.lock();
			pf.run(imp.getProcessor());
		}, "Run$_test");
		t.start();
		t.join();
		// An unchanged window count means the plug-in refused to run, for example because of a bad
		// degree.
		if (WindowManager.getImageCount() == before)
			return null;
		int[] ids = WindowManager.getIDList();
		// The last ID is taken as the newly shown result.
		return WindowManager.getImage(ids[ids.length-1]);
	}

	@After
	public void closeResults() {
		WindowManager.closeAllWindows();
	}

	static void assertPoly(ImageProcessor ip, int left, int top) {
		for (int y=0; y<ip.getHeight(); y++)
			for (int x=0; x<ip.getWidth(); x++)
				assertEquals(ip.getWidth()+"x"+ip.getHeight()+" at "+x+","+y, poly(x+left, y+top), ip.getf(x, y), 1e-3);
	}

	@Test
	public void grayscaleSelectionComesBack() throws Exception {
		// convertToShort(false) keeps the integer values unscaled, so an exact fit is still
		// possible.
		ImagePlus imp = new ImagePlus("gray", polyImage(new FloatProcessor(20, 15), 0).convertToShort(false));
		ImagePlus result = fit(imp, new Rectangle(4, 3, 10, 7), "degree=2 degree_0=2");
		assertEquals("Poly_Fit_2_2gray", result.getTitle());
		assertEquals(ImagePlus.GRAY32, result.getType());
		assertEquals(10, result.getWidth());
		assertEquals(7, result.getHeight());
		assertPoly(result.getProcessor(), 4, 3);
	}

	@Test
	public void rgbChannelsComeBackClamped() throws Exception {
		ColorProcessor cp = new ColorProcessor(12, 9);
		ByteProcessor blue = new ByteProcessor(12, 9);
		for (int y=0; y<9; y++)
			for (int x=0; x<12; x++) {
				// red and green are polynomials; the blue step makes the fit overshoot 0..255
				blue.set(x, y, x < 6 ? 0 : 255);
				cp.set(x, y, (10+x*x)<<16 | (20+3*y+x*y)<<8 | blue.get(x, y));
			}
		Rectangle roi = new Rectangle(2, 1, 8, 6);
		ImageProcessor fb = fit(new ImagePlus("blue", blue), roi, "degree=2 degree_0=2").getProcessor();
		assertTrue(fb.getMin() < 0 && fb.getMax() > 255);
		ImagePlus result = fit(new ImagePlus("rgb", cp), roi, "degree=2 degree_0=2");
		assertEquals("Poly_Fit_2_2rgb", result.getTitle());
		assertEquals(ImagePlus.COLOR_RGB, result.getType());
		ImageProcessor ip = result.getProcessor();
		for (int y=0; y<6; y++)
			for (int x=0; x<8; x++) {
				int c = ip.get(x, y);
				assertEquals(10+(x+2)*(x+2), c>>16 & 255);
				assertEquals(20+3*(y+1)+(x+2)*(y+1), c>>8 & 255);
				// The blue channel must be the separate gray fit, rounded and clamped to 0..255.
				assertEquals(Math.min(255, Math.max(0, Math.round(fb.getf(x, y)))), c & 255);
			}
	}

	@Test
	public void stackWholeOrThisSlice() throws Exception {
		ImageStack stack = new ImageStack(10, 8);
		for (int k=1; k<=3; k++)
			stack.addSlice("slice"+k, polyImage(new FloatProcessor(10, 8), k));
		ImagePlus imp = new ImagePlus("stack", stack);
		ImageStack whole = fit(imp, null, "degree=2 degree_0=2 process=[whole stack]").getStack();
		assertEquals(3, whole.getSize());
		for (int k=1; k<=3; k++) {
			assertEquals("slice"+k, whole.getSliceLabel(k));
			assertPoly(whole.getProcessor(k), 0, k);
		}
		// Slice 2 was filled with top=2, so assertPoly checks it with that offset.
		imp.setSlice(2);
		ImageStack one = fit(imp, null, "degree=2 degree_0=2 process=[just this slice]").getStack();
		assertEquals(1, one.getSize());
		assertEquals("slice2", one.getSliceLabel(1));
		assertPoly(one.getProcessor(1), 0, 2);
	}

	@Test
	public void degreeOutOfRangeIsRefused() throws Exception {
		ImagePlus imp = new ImagePlus("gray", new ByteProcessor(10, 8));
		for (String degrees : new String[] {"degree=9 degree_0=2", "degree=2 degree_0=7", "degree=-1 degree_0=0"}) {
			// This keeps the error out of a dialog so getErrorMessage can read it.
			IJ.redirectErrorMessages();
			assertNull(degrees, fit(imp, null, degrees));
			assertEquals("Inappropriate degree input.", IJ.getErrorMessage());
		}
		// Degrees 8 and 6, the largest accepted here, still run.
		assertNotNull(fit(imp, null, "degree=8 degree_0=6"));
	}

	@Test
	public void everyWeightTableFitsExactly() throws Exception {
		for (int s=4; s<=9; s++) {
			ImagePlus result = fit(new ImagePlus("s", polyImage(new FloatProcessor(s, s), 0)), null,
				"degree=2 degree_0=2");
			assertPoly(result.getProcessor(), 0, 0);
		}
	}
}
