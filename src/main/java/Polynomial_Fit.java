import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.LookUpTable;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.awt.image.ColorModel;

/** This plugin fits a rectangular region of each image in a stack with a 
linear combination of a specified number of Legendre polynomials in x and y. */
public class Polynomial_Fit implements PlugInFilter {

	private static final int STACK = 0, SLICE = 1;

	int operation = STACK;
	ImagePlus imp;
	int w, h, numSlices, left, top;
	int nx, ny;			// number of polynomials to use in x and y
	int width, height, base;
	double[] normX;		// norms: weighted sum of P^2 over x = -1 to 1
	double[] normY;		// norms: weighted sum of P^2 over y = -1 to 1
	double[][] px;		// polys of degree j at x=i
	double[][] py;		// polys of degree k at y=j
	double[] wx;		// weights for polynomial fit in x direction
	double[] wy;		// weights for polynomial fit in y direction
	double[][] coeffs;	// coeffs c[j][k] for poly fit

	ImageProcessor filter(ImageProcessor ip) {
		int i, j, x, y;
		float v;
		ImageProcessor result = null;
		double total;
		
		if (ip instanceof ColorProcessor) {
			
			// grayscale color model for the component processors
			ColorModel cm = LookUpTable.createGrayscaleColorModel(false);
			
			// split image into r,g,b components byte-arrays
			byte[][] rgb = new byte[3][width*height];
			((ColorProcessor)ip).getRGB(rgb[0], rgb[1], rgb[2]);
			
			// Process each component separately
			int[][] d = new int[w*h][3];
			for (j=0; j<3; j++) {
				// Each colour channel is passed back through the grayscale branch as a full-size
				// byte image, which returns a float image of ROI size w*h.
				ImageProcessor channel = new ByteProcessor(width, height, rgb[j], cm);
				
				// process float-converted component
				ImageProcessor fi = filter(channel);
				float[] ftPixels = (float[])fi.getPixels();
				
				// save color component, rounded & limited to [0..255]
				for (i=0; i<w*h; i++) {
					v = ftPixels[i];
					if (v < 0f)
						v = 0f;
					// Values above 254.5 are pinned to 255, so adding 0.5 and truncating never
					// yields 256; negatives become 0.
					if (v > 254.5)
						v = 255f;
					d[i][j] = (int)(v+0.5);
				}
			}
			
			// combine rgb byte-arrays into a single ImageProcessor
			result = new ColorProcessor(w,h);
			for (y=0; y<h; y++)
				for (x=0; x<w; x++)
					result.putPixel(x,y,d[x+y*w]);
			
			return result;
			
		} else {
			// convert image to float
			ImageProcessor fi = ip.convertToFloat();
			float[] pixels = (float[])fi.getPixels();

			// calculate polynomial coefficients
			for (j=0; j<ny; j++) {
				IJ.showProgress((float)j/ny);
				for (i=0; i<nx; i++) {
					total = 0.;
					for (y=0; y<h; y++) {
						for (x=0; x<w; x++) {
							// The pixel index adds base and steps rows by the full image width, so
							// only the ROI inside the whole-image array is read; width, height and
							// base must be set before filter is called.
							total += wx[x]*wy[y]*px[x][i]*py[y][j]*pixels[base+x+width*y];
						}
					}
					// The coefficient is the weighted projection of the data onto P_i(x)·P_j(y),
					// divided by that basis function's weighted norm.
					coeffs[i][j] = total/(normX[i]*normY[j]);
				}
			}

			// calculate filtered values
			result = new FloatProcessor(w, h);
			float[] r = (float[])result.getPixels();
			for (y=0; y<h; y++) {
				IJ.showProgress((float)y/h);
				for (x=0; x<w; x++) {
					total = 0.;
					for (j=0; j<ny; j++)
						for (i=0; i<nx; i++)
							total += coeffs[i][j]*px[x][i]*py[y][j];
						// This runs once per pixel, after all nx*ny terms are summed.
						r[x+y*w] = (float)total;
					}
				}
			// min = max = 0 resets the display range to the data range
			
			result.setMinAndMax(0,0);

			return result;
		 }
			
		}


	boolean getSizes() {

		GenericDialog gd = new GenericDialog("Polynimial_Fit...",IJ.getInstance());
		gd.addMessage("Degrees are 0 for constant, 1 for linear, 2 for quadratic,"
			+" etc.");
		gd.addNumericField("Degree x (0 to "+(w-2)+").",2,0);
		gd.addNumericField("Degree y (0 to "+(h-2)+").",2,0);
		gd.showDialog();
		if (gd.wasCanceled()) return false;
		// The dialog asks for degrees and the code stores counts (degree+1), so nx <= w-1 means
		// degree <= w-2. The cast truncates fractional input.
		nx = (int)gd.getNextNumber()+1;
		ny = (int)gd.getNextNumber()+1;
		if ((nx < 1) || (nx > w-1) || (ny < 1) || (ny > h-1)) {
			IJ.error("Inappropriate degree input.");
			return false;
		}
		return true;
	}

	/**
	 * Returns P_0..P_(n-1) at x using the three-term recurrence (k+1)P_(k+1) = (2k+1)x P_k - k
	 * P_(k-1). n must be at least 1. For example, x=0.5 and n=3 give 1, 0.5, -0.125.
	 */
	double [] legendre(double x, int n) {
		double [] pp;
		int k;
		pp = new double[n];
		pp[0] = 1.0;
		if (n > 1) {
			pp[1] = x;
			for (k=1; k<n-1; k++)
				pp[k+1] = ((2*k+1)*x*pp[k]-k*pp[k-1])/(k+1);
		}
		return pp;
	}

	boolean processStackDialog() {
		String[] items = {"whole stack", "just this slice"};
		GenericDialog gd = new GenericDialog("Process Stack?...",IJ.getInstance());
		gd.addChoice("Process", items, items[operation]);
		gd.showDialog();
		if (gd.wasCanceled())
			return false;
		operation = gd.getNextChoiceIndex();
		return true;
	}

	public void run(ImageProcessor ip) {
		imp.unlock();
		ImageStack stack = imp.getStack();
		Rectangle roi = ip.getRoi();
		w = roi.width;
		h = roi.height;
		left = roi.x;
		top = roi.y;
		int m, i, j;
		double f;
		ImageProcessor ipi;

		if (!getSizes()) return;

		numSlices = imp.getStackSize();
		if (numSlices > 1) {
			if (!processStackDialog())
				return;
		}
		int startSlice = 1, endSlice = numSlices;
		// Only the current slice is processed, so the output stack has one slice.
		if (operation == SLICE) {
			startSlice = imp.getCurrentSlice();
			endSlice = startSlice;
		}

		// Generate basis functions at each x & y value
		px = new double[w][];
		wx = new double[w];
		f = 2.;
		// Maps pixel columns evenly onto [-1,1]. For w=5, f=0.5 and the points are -1, -0.5, 0,
		// 0.5, 1.
		if (w > 1) f = 2./(w-1);
		for (i=0; i<w; i++) {
			px[i] = legendre(-1.+i*f, nx);
			// assume equal weights; 
			wx[i] = 1.0;
		}
		// calculate appropriate weights for various fits
		if (w >= 9) {
			// end-point weights, mirrored at both boundaries
			wx[0] = 0.3541666666666667;
			wx[1] = 1.2291666666666667;
			wx[2] = 0.8958333333333334;
			wx[3] = 1.0208333333333333;
			wx[(w-1)] = wx[0];
			wx[(w-2)] = wx[1];
			wx[(w-3)] = wx[2];
			// Only four samples at each end are reweighted and interior weights stay 1; w >= 9
			// keeps the two ends from overlapping.
			wx[(w-4)] = wx[3];
		} else if (w == 8) {
			wx[0] = 0.30422453703703706;
			wx[1] = 1.4490162037037038;
			wx[2] = 0.5359375;
			wx[3] = 1.2108217592592592;
			wx[4] = 1.2108217592592592;
			wx[5] = wx[2];
			wx[6] = wx[1];
			wx[7] = wx[0];
		} else if (w == 7) {
			wx[0] = 0.29285714285714287;
			wx[1] = 1.542857142857143;
			wx[2] = 0.19285714285714287;
			wx[3] = 1.9428571428571428;
			wx[4] = wx[2];
			wx[5] = wx[1];
			wx[6] = wx[0];
		} else if (w == 6) {
			wx[0] = 0.3298611111111111;
			wx[1] = 1.3020833333333333;
			wx[2] = 0.8680555555555556;
			wx[3] = 0.8680555555555556;
			wx[4] = wx[1];
			wx[5] = wx[0];
		} else if (w == 5) {
			wx[0] = 0.3111111111111111;
			wx[1] = 1.4222222222222223;
			wx[2] = 0.5333333333333333;
			wx[3] = wx[1];
			wx[4] = wx[0];
		} else if (w == 4) {
			wx[0] = 0.375;
			wx[1] = 1.125;
			wx[2] = wx[1];
			wx[3] = wx[0];
		} else if (w == 3) {
			wx[0] = 0.3333333333333333;
			wx[1] = 1.3333333333333333;
			wx[2] = wx[0];
		}
		py = new double[h][];
		wy = new double[h];
		f = 2.;
		if (h > 1) f = 2./(h-1);
		for (j=0; j<h; j++) {
			py[j] = legendre(-1.+j*f, ny);
			wy[j] = 1.0;
		}
		// calculate appropriate weights for various fits
		if (h >= 9) {
			// end-point weights, mirrored at both boundaries
			wy[0] = 0.3541666666666667;
			wy[1] = 1.2291666666666667;
			wy[2] = 0.8958333333333334;
			wy[3] = 1.0208333333333333;
			wy[(h-1)] = wy[0];
			wy[(h-2)] = wy[1];
			wy[(h-3)] = wy[2];
			wy[(h-4)] = wy[3];
		} else if (h == 8) {
			wy[0] = 0.30422453703703706;
			wy[1] = 1.4490162037037038;
			wy[2] = 0.5359375;
			wy[3] = 1.2108217592592592;
			wy[4] = 1.2108217592592592;
			wy[5] = wy[2];
			wy[6] = wy[1];
			wy[7] = wy[0];
		} else if (h == 7) {
			wy[0] = 0.29285714285714287;
			wy[1] = 1.542857142857143;
			wy[2] = 0.19285714285714287;
			wy[3] = 1.9428571428571428;
			wy[4] = wy[2];
			wy[5] = wy[1];
			wy[6] = wy[0];
		} else if (h == 6) {
			wy[0] = 0.3298611111111111;
			wy[1] = 1.3020833333333333;
			wy[2] = 0.8680555555555556;
			wy[3] = 0.8680555555555556;
			wy[4] = wy[1];
			wy[5] = wy[0];
		} else if (h == 5) {
			wy[0] = 0.3111111111111111;
			wy[1] = 1.4222222222222223;
			wy[2] = 0.5333333333333333;
			wy[3] = wy[1];
			wy[4] = wy[0];
		} else if (h == 4) {
			wy[0] = 0.375;
			wy[1] = 1.125;
			wy[2] = wy[1];
			wy[3] = wy[0];
		} else if (h == 3) {
			wy[0] = 0.3333333333333333;
			wy[1] = 1.3333333333333333;
			wy[2] = wy[0];
		}

		// Set up polynomial coefficient array
		coeffs = new double[nx][ny];

		// Set up the stack of filtered images
		ImageStack filtered = new ImageStack(w,h);
		
		// Compute normalization factors
		normX = new double[nx];
		normY = new double[ny];
		for (i=0; i<nx; i++) {
			f = 0;
			for (j=0; j<w; j++)
				f += wx[j]*px[j][i]*px[j][i];
			// This sum is the divisor used for every coefficient with x index i.
			normX[i] = f;
		}
		for (i=0; i<ny; i++) {
			f = 0;
			for (j=0; j<h; j++)
				f += wy[j]*py[j][i]*py[j][i];
			normY[i] = f;
		}

		// get appropriate dimensions for filtered image
		width = imp.getWidth();
		height = imp.getHeight();
		// This is the offset of the ROI's top-left corner in the full pixel array. For example,
		// left 10, top 5 and width 100 give 510.
		base = left + top*width;

		// for each slice in the data stack, fit the polynomials and 
		// create a new stack of filtered images
		for (m = startSlice; m<=endSlice; m++) {
			IJ.showStatus("Processing slice "+m+"/"+(endSlice-startSlice+1));
			ipi = stack.getProcessor(m);
			ipi = filter(ipi);
			String label = stack.getSliceLabel(m);
			filtered.addSlice(label, ipi);
		}

		// The title carries the degrees, not the polynomial counts.
		ImagePlus imp2 = new ImagePlus("Poly_Fit_"
			+(nx-1)+"_"+(ny-1)+imp.getShortTitle(), filtered);
		imp2.setStack(null, filtered);
		imp2.show();
	}

	public int setup(String arg, ImagePlus imp) {
		if (IJ.versionLessThan("1.17j"))
			return DONE;
		this.imp = imp;
		return DOES_ALL;
	}

}
