package com.valravik.health.at.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Locale;

/**
 * Scrolling plot of a fixed number of samples. After each wrap new samples overwrite plotData from
 * the left in lineColor, while older samples to the right are drawn in previousLineColor.
 * configure, setRange and setData must run before startDrawing.
 */
public class WaveFormView extends View {
	
	private static final String TAG = WaveFormView.class.getName();

	/**
	 * Static, so configure on any instance changes the X labels of every instance at its next
	 * rebuild.
	 */
	private static double timeSpan = 60.0;      //  Time span of X axis for wave form display

	/**
	 * Holds normalized values, (value - minValue) * valueScale. With range 0..200 and scaleFactor
	 * 1, a value of 50 is stored as 0.25.
	 */
	private Double[] plotData;                   // Actual data plotted in OnDraw
	private Double[] inputData;                  // Data loaded into View object for plotting

	private int divisions = 15;      // Divisor for the X axis step size
	private final Paint paint = new Paint();

	private double scaleFactor = 1.0;       // Amount to scale data values for plotting on y axis
	private String[] xLabels = null;
	private String[] yLabels = null;
	private String title = "Unknown";
	private int lineColor = Color.argb(255, 255, 200, 0);
	private int previousLineColor = Color.argb(255, 150, 100, 0);

	// Minimum, maximum, and data span settings for y axis
	private double minValue = 0.0;
	private double maxValue = 0.0;
	private double minSpan = 0.0;
	private boolean dynamicMaxMin = false;

	// Measured height and width of the view
	private int measuredHeight = 0;
	private int measuredWidth = 0;

	/**
	 * Static and shared by all instances; it guards only the sampleCount reset against onDraw.
	 */
	private static final Object LOCK = new Object();

	// Parameters for setting waveform sampling
	private float period = 0.0f;         // Sampling period
	private boolean initialized = false; // Flag to track whether the WaveFormView has been initialized
	private int numSteps = 0;            // number of elements in the plot data array
	private boolean init = false;
	private Integer sampleCount = 0;    // Number of samples used in drawing

	// Scale factors for plotting only
	private final float leftPadding =  10.0f;     // Small padding around the plot area
	private final float topPadding = 20.0f;       // Large padding around the plot area
	private double valueScale = 0.0;     // Scale from data values to a fraction of the plot height
	private double pixelsPerStep = 0.0;  // Number of pixels per step (for drawing x-axis)


	/* Constructor used when inflating the view
	*/
	public WaveFormView(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	/* Populate the array to plot with input data; initialize if necessary
	 * Called to refresh WaveFormView by copying the input data into the main data array */
	private void advanceData() {
		// Rebuild scale factors if they are not set yet
		if (pixelsPerStep == 0.0) {
			// updateSize divides by numSteps, so configure must have run first; with numSteps 0
			// the step width becomes infinite.
			updateSize();
		}

        // If the sampleCount has reached the plotData length, set it to zero
        // and rebuild the labels and scaling
		if (sampleCount >= plotData.length) {
			// The buffer is full: writing restarts at index 0, and the labels are rebuilt before
			// new samples are copied in.
			Log.v(TAG, "---------------Limit called" );
			synchronized (WaveFormView.LOCK) {
				sampleCount = 0;
			}
			// Rebuild X labels in case timeSpan changed
			buildXLabels();
			if (dynamicMaxMin) {

				// Find the min and max values for the Y labels if dynamicMaxMin is set
				double max = maxValue = plotData[0] / valueScale + minValue;
				double min = max;
				for (int i = 1; i < plotData.length; i++) {
					// Adjust min and max to the data on display
					double newVal = (double) (plotData[i]) / valueScale + minValue;
					if (newVal < min) min = newVal;
					if (newVal > max) { max = newVal; maxValue = max; }
				}
				// Data spanning 98..102 with minSpan 20 gives center 100 and a range of 90..110.
				if ((max - min) < minSpan) {
					// Data span is less than the minimum span
					max = (maxValue + min) * 0.5;  // Center data between min and max and widen the span to minSpan
					maxValue = max + (minSpan * 0.5);
					min = max - (minSpan * 0.5);
				}
				double formerMinValue = minValue;
				double formerValueScale = valueScale;
				minValue = min;
				// All-equal data with minSpan 0 leaves maxValue equal to minValue here; onDraw
				// then draws nothing.
				valueScale = scaleFactor / (maxValue - minValue);
				buildYLabels();

				// Transform and store data on plot
				for (int i = 0; i < plotData.length; i++) {
					// Reverse apply old center and scale factors and apply new center and scale factors
					plotData[i] = ((plotData[i] / formerValueScale) + formerMinValue - minValue) * valueScale;
				}
			}
		}

		//  Set constants for plotting
		final double leftPadded = leftPadding * 4.0f;
		final double lR = (double)measuredWidth - leftPadded;
		final double xL = topPadding + (sampleCount * pixelsPerStep);
		final double xR = xL + (numSteps * pixelsPerStep);           // Location of right x axis limit
		final double yB = measuredHeight - 30 + leftPadding - topPadding;

		Log.v(TAG, "---------------Signal OnDraw: xL = " + xL + " xR = " + xR
				+  " yT = " + leftPadding + " yB = " + yB + " width = " + lR);
		Log.d(TAG, "               Array bounds: timecounts = " + sampleCount + " data length = "
				+ inputData.length + " plotdata size = " + plotData.length );

		int j = sampleCount;
        // Copies only what fits before the end of plotData; the rest of inputData is dropped, not
        // wrapped. With length 100, sampleCount 95 and 10 inputs, 5 are copied and the next call
        // wraps to 0.
        int limit = plotData.length - (sampleCount + inputData.length) >= 0 ? inputData.length :
                plotData.length - sampleCount;      // Don't write array out of bounds!
		for (int i = 0; i < limit; i++)  {
			plotData[j] = (inputData[i] - minValue) * valueScale;
			j++;
		}
		// Marks where the current pass ends; onDraw uses it to split the two colors.
		sampleCount = j;
		invalidate();
	}

	/**
	 * Build the X axis labels based on the interval timeSpan which is set by configure()
	 */
	private void buildXLabels() {
		if (xLabels == null) {
			xLabels = new String[6];
		}
		// Six labels over five intervals: a timeSpan of 60 gives 0.0, 12.0, 24.0, 36.0, 48.0,
		// 60.0.
		double scale = timeSpan / 5;
		double label = 0.0;
		for (int i = 0; i < xLabels.length; i++) {
			xLabels[i] = String.format(Locale.US, "%.1f", label);
			label = label + scale;
		}
	}

	/**
     * Set the measured size and pixelsPerStep to scale the wave form to the view window.
     * Called by onMeasure, by configure and by advanceData when pixelsPerStep is not set (0.0)
     */
    private void updateSize() {

		// Find the size of the display
		final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		final Point point = new Point();
		display.getSize(point);
		// The size comes from the whole display, not the parent's measure specs; the height is
		// then capped at 300 pixels.
		measuredWidth = point.x;
		measuredHeight = point.y;

		// Limit the height of the plot
		if (measuredHeight > 300) measuredHeight = 300;

		final double lR = (double)measuredWidth;

		// Seventy pixels of padding are left out. A width of 1080 with divisions 1 and numSteps
		// 100 gives 10.1 pixels per step.
		pixelsPerStep = (lR - (leftPadding * 7.0f)) / (divisions * numSteps);
		Log.v(TAG, "---------------onMeasure called with width " + measuredWidth
				+ " and height " + measuredHeight);
	}

	
	/**
	 * Build the Y axis labels based on maxValue and minValue
	 */
	private void buildYLabels() {
		if (yLabels == null) {
			// Three labels: maxValue, the midpoint and minValue, each divided by scaleFactor.
			yLabels = new String[3];
		}
		double max = maxValue;
		double scale = (max - minValue) / 2;
		double label = max;
		String[] yLabels0 = yLabels;

		for (int i = 0; i < yLabels.length; i++) {
			yLabels[i] = Double.toString(label / scaleFactor);
			// yLabels0 is the same array as yLabels, so a label longer than six characters is cut
			// to five, e.g. 123.456 becomes 123.4.
			if (yLabels0[i].length() > 6) {
				yLabels0[i] = yLabels0[i].substring(0, 5);
			}
			label = label - scale;
		}
	}
	
	/** Draw the plot on the canvas
	 * @param canvas Screen canvas on which the drawing is done
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (WaveFormView.LOCK) {

			final float bottomPadding = 30.0f;                    // Padding for bottom of view
			final float hD0 = measuredHeight - bottomPadding;
			// With equal limits or a zero scaleFactor the plotted heights are infinite or flat, so
			// nothing is drawn.
			if (!initialized || maxValue == minValue || scaleFactor == 0.0) return;   // Give up if there is no drawing space
			final float hD = hD0 - topPadding;                    // Height of the plot display area
			final float lR = measuredWidth - (7 * leftPadding);    // Length of the plot display area
			final float xL = topPadding;
			final float yB = hD0 - leftPadding;
			final float yT = leftPadding;

			// Label Title of plot at bottom of view
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(20.0f);
			paint.setStrokeWidth(0);
			paint.setColor(Color.DKGRAY);
			canvas.drawText(title, measuredWidth / 2, hD + (2.0f * topPadding), paint);

			paint.setTextAlign(Paint.Align.RIGHT);
			int segments = xLabels.length - 1;
			for (int loop = 0; loop < xLabels.length; loop++) {

				float off = lR / segments * loop;

				paint.setColor(Color.DKGRAY);
				if (loop < xLabels.length - 1) {
					canvas.drawLine(xL + off, yB, xL + off, yT, paint);
				}
				paint.setTextAlign(Paint.Align.CENTER);

				// Adjust right-most panel to allow for wider digits
				if (loop == xLabels.length - 1) {
					// The last grid line is moved 3 pixels left and its label right-aligned so
					// both stay inside the view.
					canvas.drawLine(xL + off - 3, yB, xL + off - 3, yT, paint);
					paint.setTextAlign(Paint.Align.RIGHT);
				}
				// The 0 label at the left edge is not drawn.
				if (loop > 0) {
					paint.setColor(Color.BLUE);
					canvas.drawText(xLabels[loop], xL + off, hD0 - 4.0f, paint);
				}
			}

			paint.setTextAlign(Paint.Align.LEFT);
			segments = yLabels.length - 1;
			for (int loop = 0; loop < yLabels.length; loop++) {
				paint.setColor(Color.DKGRAY);
				float off = hD / segments * loop;
				canvas.drawLine(xL, yT + off, measuredWidth, yT + off, paint);
				paint.setColor(Color.DKGRAY);
				canvas.drawText(yLabels[loop], 0, yT + off + 10.0f, paint);
			}

			// Wave Form Graph painting begins here:

			// Draw single-point circles only if the step distance is wide enough at the current zoom
			boolean drawPoints;
			// Points are marked only when steps are wider than 8 pixels; narrower steps get a
			// thicker line instead.
			if (pixelsPerStep > 8) {
				paint.setStrokeWidth(1f);
				drawPoints = true;
			} else {
				paint.setStrokeWidth(2f);
				drawPoints = false;
			}
			paint.setColor(lineColor);
			Log.v(TAG, "Drawing line graph new data");

			float start = xL;
			float end;
			float end0;
			float end1 = 0;

			// Equal to yT + (1 - stored) * hD, so a stored 0 lies at the bottom of the plot area
			// and 1 at the top.
			end0 = yT - (float)(plotData[0] * hD) + hD;
			// Samples 0 to sampleCount - 1 belong to the current pass.
			for (int x = 1; (x < sampleCount); x++) {
				end = (float)((x * pixelsPerStep) + xL);
				end1 = yT - (float)(plotData[x] * hD) + hD;
				canvas.drawLine(start, end0, end, end1, paint);
				if (drawPoints) {
					canvas.drawCircle(end, end1, 3f, paint);
				}
				start = end;
				end0 = end1;
			}

			// Samples from sampleCount to the end belong to the previous pass; skipped once the
			// current pass has filled the array.
			if (sampleCount < plotData.length) {
				Log.v(TAG, "Drawing line graph previous data");
				paint.setColor(previousLineColor);                      // draw the remaining piece
				start = (float)(xL + (sampleCount * pixelsPerStep));
				end0 = yT - (float)(plotData[sampleCount] * hD) + hD;
				for (int x = sampleCount + 1; x < plotData.length; x++) {
					end = (float)(xL + (x * pixelsPerStep));
					end1 = yT - (float)(plotData[x] * hD) + hD;
					canvas.drawLine(start, end0, end, end1, paint);
					if (drawPoints) {
						canvas.drawCircle(end, end1, 3f, paint);
					}
					start = end;
					end0 = end1;
				}
			}
		}
		Log.v(TAG, "---------------OnDraw Completed"     );
	}

	/* Measure the view from the display size
	* @see android.view.View#onMeasure(int, int)
	*/
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		updateSize(); // Sets actual measuredHeight and measuredWidth for the GUI 
		setMeasuredDimension(measuredWidth, measuredHeight);
		Log.v(TAG, "---------------setMeasurements called with width " + measuredWidth
				+ " and height " + measuredHeight);
	}
	
	/**
	 * Clear the wave form display
	 */
	public void clearData() {
		// Needed because a new Double[] holds nulls, which onDraw would fail to unbox. plotData
		// must already have been allocated by configure.
		Arrays.fill(plotData, 0.0);
	}

	/** Start plotting the wave form
	 */
	public void startDrawing() {
		if (!initialized) {
			Log.v(TAG, "Initializing the draw routine. Data array has size "
					+ numSteps + " and period is " + period);
			// The range comes from setRange, which must run first; equal min and max give an
			// infinite scale.
			valueScale = scaleFactor / (maxValue - minValue);
			buildXLabels();
			buildYLabels();
			initialized = true;
		}
		// Update the dynamically changing data to the display
		advanceData();
	}
	
	/** Set the minimum, maximum and minimum span values
	 */
	public void setRange(double min, double max, double mSpan) {
		maxValue = max;
		minValue = min;
		minSpan = mSpan;
	}


	/**
	 * Configure the sampling parameters and allocate the plot data array
	 * Whenever the graph needs to be readjusted (e.g., xml is inflated) this method needs to be called
	 * @param multiplied sampling period
	 * @param dataLength input value to set as data length
	 * @param time time span of the X axis
	 */
	public void configure(float multiplied, int dataLength, double time) {
		Log.d(TAG, "Period " + multiplied + " number of time steps " + dataLength + " time span " + time);
		period = multiplied;
		numSteps = dataLength;
		// divisions is forced to 1, so pixelsPerStep becomes the plot width divided by dataLength.
		divisions = 1;
		updateSize();
		timeSpan = time;           // Set the time span for display

		// sampleCount is not reset; if it is at or past the new length, the next advanceData wraps
		// it to 0.
		plotData = new Double[dataLength];
		clearData();
    }

    /** Measured height of the view
     */
	public int getCurrentHeight() {
		return measuredHeight;
	}

    /** Measured width of the view
     */
	public int getCurrentWidth() {
		return measuredWidth;
	}

	/* Set new data for wave to plot
	 * @param array of new data to plot
	 */
	public void setData(Double[] newData) {
		// The array is kept by reference and read on each startDrawing; it must not be null then.
		inputData = newData;
	}

    /** If true, adjust minValue and maxValue dynamically as
     *  XY plotting advances over time and X label is reset
     *
     * @param on true to turn on or false to turn off
     */
	public void setDynamicMaxMin(boolean on) { this.dynamicMaxMin = on; }

	/**
	 * Method for setting the array initialization flag
	 * @param initArray value of the initialization flag
	 */
	public void setInit(boolean initArray) {
		init = initArray;
	}

    /**
     * Set scale factor for data to plot on y axis
     * @param factor Amount to scale by
     */
	public void setScaleFactor(double factor) {
		// A factor of 0 stops onDraw from drawing.
		scaleFactor = factor;
	}

	/**
	 * Set graph title
	 * @param name Title
	 */
	public void setTitle(String name) { title = name; }
}
