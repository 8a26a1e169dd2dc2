package ncase.util;

import java.awt.Point;
import java.util.Vector;

/**
 * Maximum-intensity projection of an axial volume, built on a background thread as one frame per
 * angle per phase.
 */
public class Mip extends ImageFile implements Runnable
{
	private ImageFile axials;
	private double fromAngle;
	private double angularStep;
	private int angles;
	private Vector listeners = new Vector();
	private int anglesCalculated = 0;
	private Thread frameMaker;
	private volatile boolean aborted;
	private short[] distance;
	private Mip overlayedMip;
	private ImageFile surface;

	public Mip(ImageFile axials, double from, double step, int angles) throws DataFileException
		{ this(axials, from, step, angles, true); }

	/**
	 * Only subtype 5 or 9 is accepted. Frames are square in width: 64×128 axials with 36 angles
	 * and 1 phase give createData(128, stack height, 36).
	 */
	public Mip(ImageFile axials, double from, double step, int angles, boolean calcShortestDist) throws DataFileException
	{
		if ((axials.subtype != 5) &&
			(axials.subtype != 9))
				throw new DataFileException("Mip - Cannot be created from non-axial data");

		copyNonIndexedKeys(axials);
		remove("[0x0028][0x1051]");
		remove("[0x0028][0x1050]");
		remove("[0x0020][0x0020]"); // Patient Orientation
		remove("[0x0020][0x0037]");
		put("label","MIP");
		setImageType(1);
		put("[0x0008][0x0008]","ORIGINAL\\SECONDARY\\DYNAMIC\\MIP");
		this.axials = axials;
		fromAngle = from;
		angularStep = step;
		this.angles = angles;
		int w = axials.dimension[0];
		int h = axials.dimension[1];
		if (w > h) h = w;
		else w = h;
		createData(w, axials.getStackHeight(), angles * axials.getNumPhases() );
		if (calcShortestDist) {
			// One depth index per output pixel, sized after createData has set dimension.
			distance = new short[ dimension[0] * dimension[1] * dimension[2] ];
		}
	}

	/**
	 * Null and duplicate listeners are ignored.
	 */
	public void addMipListener(DataFileListener dfl) {
		if (dfl == null) return;
		if ( ! listeners.contains(dfl) ) listeners.addElement(dfl);
	}

	public void removeMipListener(DataFileListener dfl) {
		if (dfl == null) return;
		if ( listeners.contains(dfl) ) listeners.remove(dfl);
	}

	/**
	 * A failing listener is traced and the rest are still notified. When called from makeFrames
	 * this runs on the worker thread.
	 */
	protected void updateListeners(int percentDone) {
		DataFileEvent dfe = new DataFileEvent(this,null,percentDone,0);
		for (int i=0; i<listeners.size(); i++) {
			DataFileListener dfl = (DataFileListener) listeners.elementAt(i);
			try { dfl.dataUpdate(dfe); }
			catch (Exception e) {
				NCaseUI.trace("Mip","updateListeners crashed "+e,2);
			}
		}
	}

	/**
	 * Returns at once. The worker runs one priority step below the caller, and completion is only
	 * seen through listener progress.
	 */
	public void calculate(DataFileListener optDataFileListener) {
		if (optDataFileListener != null) addMipListener(optDataFileListener);
		frameMaker = new Thread(this,"Mip framemaker");
		frameMaker.setPriority(Thread.currentThread().getPriority() - 1);
		frameMaker.start();
	}

	/**
	 * Failures are only traced, so a failed run shows as progress that never reaches 100.
	 */
	public void run() {
		try {
			makeFrames();
		}
		catch (Exception e) {
			NCaseUI.trace("Mip","run crashed "+e,2);
		}
	}

	public int getMaximum() {
		return axials.getMaximum();
	}

	public int getMinimum() {
		return axials.getMinimum();
	}

	/**
	 * Fills data angle by angle, then phase by phase, then row by row, w pixels per row. Each
	 * column is written right to left, so output column 0 is ray k=w-1.
	 */
	private void makeFrames() throws DataFileException
	{
		int tw = axials.dimension[0]; // texture width pixels
		int th = axials.dimension[1]; // texture height pixels
		int w  = axials.dimension[0]; // image width pixels
		int h  = axials.getStackHeight(); // image height = number of axial slices
		int d  = axials.dimension[1]; // image depth  pixels
		int np = 1; // number of gated phases
		int gso = 1; 
		// gso 0 means phases are interleaved per slice, so slice 3 of phase 2 with np 8 starts at
		// (3*8+2) stacks. Otherwise phases are blocks of fpf slices, giving (3+2*fpf) stacks.
		if (axials.subtype == 9) {
			np = axials.getNumPhases();
			gso = axials.getGatedSliceOrder();
		}
		int fpf = axials.dimension[2] / np; // frames per phase

		if (w > d) d = w;
		else       w = d;

		int imageStackSize = axials.dimension[0] * axials.dimension[1];
		short[] pixels = (short[]) data; // mip data
		short[] axialsPixels = (short[]) axials.getData(); // isocount data
		short[] surfPixels = axialsPixels; // surface texture data
		if (surface != null) {
			surfPixels = (short[]) surface.getData();
		}
		double r = tw / 2.;
		double c = th / 2.;
		int ia=0, iz=0, k=0, j=0, i=0; // kept here so an index-out-of-range can be reported

		int previousZ = -1;

		try
		{
			int dist, iaxials;
			int off = 0;
			// Maps an output row to a source slice. For example, 120 frames over 15 rows × 8
			// phases gives 1.0.
			double sliceArrayUsageConverter = axials.dimension[2] / (double) (h * axials.getNumPhases() );
  			for (ia=0; ia<angles; ia++)
			{
				for (iz=0; iz<np; iz++)
				{
					double a = Math.PI * (fromAngle + (ia * angularStep)) / 180.;
					double cosa = Math.cos(a);
					double sina = Math.sin(a);

					// For each codominant slice j:
					previousZ = -1;
					int previousSlice = -1;
					for (j=0; j<h; j++) // for each row of slices
					{
						if (aborted) return;

						if (gso == 0) iaxials = (((int) (((double) j) * sliceArrayUsageConverter) * np) + iz)  * imageStackSize;
						else iaxials = ((int) (((double) j) * sliceArrayUsageConverter)) * imageStackSize + (iz * imageStackSize * fpf);

						// A row mapping to the same source slice as the one before is skipped. It
						// is filled by interpolation once the next distinct slice is computed.
						if (iaxials == previousZ)
						{
							off += w;
						}
						else
						{
							previousZ = iaxials;
							for (k=w-1; k>=0; k--) // sample from right to left SPECTs order projections from 0-360 right->left
							{
								double tk = k-r+0.5; // midpoint of the kth column
								double r3dx = tk*cosa+r;
								double r3dz = tk*sina-c;
								short val = 0;
								short max = 0;
								int maxdist=d;
								// Depth 0 is never sampled. With the strict '>' a tie keeps the
								// deeper i, and maxdist stays d when no count is positive.
								for (i=d-1; i>0; i--) // for each possible pixel in the column
								{
									double ti = i-c+0.5; // midpoint of the ith column

									int x = (int) (r3dx+ti*sina);
									if ((x<0)||(x>=tw)) continue; // not within the volume

									int y = ((d-1) - (int) (ti*cosa-r3dz));
									if ((y<0)||(y>=th)) continue; // not within the volume

									dist = iaxials+(y*tw)+x;
									if (axialsPixels[dist] > max) // there's more specific activity closer to the viewer
									{
										max = axialsPixels[dist];
										val = surfPixels[dist]; // get the higer resolution surface texture of this pix (works best for broad-surfaced semi-uniform colours)
										maxdist = i;
									}
								}
								if (distance != null) distance[off] = (short) maxdist;
								pixels[off++] = val;
							}
							// tmpOff is the start of the last computed row and lastOff the current
							// one. With 2 skipped rows, delta is 1/3 and the rows get 2/3 and then
							// 1/3 of the earlier row. Each side uses a 1-2-1 horizontal smoothing
							// over 4, and the first and last columns are left as they are.
							if (j > previousSlice + 1)
							{
								// interprolate missing slices linearly.
								int tmpOff = off - ((2 + j-(previousSlice+1)) * w);
								int lastOff = off - w;

								double delta = 1.0 / (j-previousSlice); // = 1 / (1+numslicestoadd)
								for (i=0; i<(j-(previousSlice+1)); i++) {
									int idx = tmpOff + (i+1) * w + 1;
									double f1 = (j-(previousSlice+1)-i) * delta; // fraction (f1..f2) of nearest surface
									double f2 = 1 - f1; // fraction of other surface
									int top = tmpOff + 1;
									int bot = lastOff + 1;
									if (distance != null) {
										for (k=2; k<w; k++) {
											distance[idx] = (short) ((
												f1 * (distance[top-1] + (2 * distance[top]) + distance[top+1]) +
												f2 * (distance[bot-1] + (2 * distance[bot]) + distance[bot+1])
												) / 4);
											pixels[idx++] = (short) ((
												f1 * (pixels[top-1] + (2 * pixels[top]) + pixels[top+1]) +
												f2 * (pixels[bot-1] + (2 * pixels[bot]) + pixels[bot+1])
												) / 4);
											top++;
											bot++;
										}
									}
									else {
										for (k=2; k<w; k++) {
											pixels[idx++] = (short) ((
												f1 * (pixels[top-1] + (2 * pixels[top]) + pixels[top+1]) +
												f2 * (pixels[bot-1] + (2 * pixels[bot]) + pixels[bot+1])
												) / 4);
											top++;
											bot++;
										}
									}
								}
							}
							previousSlice = j;
							// When throttled, waits one second after each computed row.
							if (NCaseUI.isThrottled()) {
								try { Thread.sleep(1000); } catch (Exception cex) {}
							}
						}
					}
				}
				anglesCalculated++;
				// Integer percent, so 9 of 36 angles reports 25.
				updateListeners((anglesCalculated * 100)/angles);
			}
		}
		catch (Exception e) {
			throw new DataFileException("Mip: IndexOutOfRange["+ia+","+iz+","+j+","+k+","+i+"]");
		}
	}

	public short[] getDistances()
	{
		return distance;
	}

	public int getAnglesCalculated() {
		return anglesCalculated;
	}

	public ImageFile getAxials() {
		return axials;
	}

	public Object getAxialData() {
		return axials.getData();
	}

	/**
	 * Maps a fractional position on an angle's frame back to the axial x,y of the strongest voxel
	 * on that ray. X is mirrored to match the right-to-left output. Both fractions are clamped.
	 * Returns (k, imageZ) when no count is positive.
	 */
	public Point getReferencedPoint(int angleNum, double fractionX, double fractionZ)
	{
		int tw = axials.dimension[0]; // texture width pixels
		int th = axials.dimension[1]; // texture height pixels
		int w  = axials.dimension[0]; // image width pixels
		int h  = axials.getStackHeight(); // image height = number of axial slices
		int d  = axials.dimension[1]; // image depth  pixels
		if (w > d) d = w;
		else       w = d;

		int imageStackSize = axials.dimension[0] * axials.dimension[1];
		short[] axialsPixels = (short[]) axials.getData(); // isocount data
		double r = tw / 2.;
		double c = th / 2.;
		double sliceArrayUsageConverter = axials.dimension[2] / (double) (h * axials.getNumPhases() );
		double a = Math.PI * (fromAngle + (angleNum * angularStep)) / 180.;
		double cosa = Math.cos(a);
		double sina = Math.sin(a);

		int imageZ = (int) (fractionZ * h);
		if (imageZ < 0) imageZ = 0;
		else if (imageZ >= h) imageZ = h - 1;

		int dist, slic = (int) ( ((double) imageZ) * sliceArrayUsageConverter);
		if ((axials.subtype == 9) && (axials.getGatedSliceOrder() == 0)) slic *= axials.getNumPhases();
		int iaxials = slic * imageStackSize;

		int k = (int) ((1 - fractionX) * w);
		if (k < 0) k = 0;
		else if (k >= w) k = w - 1;

		double tk = k-r+0.5; // midpoint of the kth column
		double r3dx = tk*cosa+r;
		double r3dz = tk*sina-c;
		short max = 0;
		Point returnp = new Point(k,imageZ);

		for (int i=d-1; i>0; i--) // for each possible pixel in the column
		{
			double ti = i-c+0.5; // midpoint of the ith column

				int x = (int) (r3dx+ti*sina);
				if ((x<0)||(x>=tw)) continue; // not within the volume

			int y = ((d-1) - (int) (ti*cosa-r3dz));
				if ((y<0)||(y>=th)) continue; // not within the volume

	    	dist = iaxials+(y*tw)+x;
	    	if (axialsPixels[dist] > max) // there's more specific activity closer to the viewer
	    	{
	    		max = axialsPixels[dist];
				returnp.x = x;
				returnp.y = y;
	        }
	    }
	    return returnp;
	}

	/**
	 * Byte per pixel over the shorter stack height: 1 where the other volume's maximum has a
	 * smaller depth index than this one's. Stored distances are used when both MIPs have them,
	 * otherwise rays are cast again.
	 */
	public byte[] getFrontMask(Mip otherMip, int imgNum)
	{
		int tw = axials.dimension[0]; // texture width pixels
		int th = axials.dimension[1]; // texture height pixels
		int w  = axials.dimension[0]; // image width pixels
		int h1 = axials.getStackHeight(); // image height = number of axial slices
		int h2 = otherMip.getAxials().getStackHeight(); // image height = number of axial slices
		int h  = h1;
		if (h2 < h) h = h2;
		int d  = axials.dimension[1]; // image depth  pixels

		if (distance != null && otherMip.getDistances() != null) 
			return getFrontMask(distance, otherMip.getDistances(), dimension[0], h1, h2, imgNum);
		
		if (w > d) d = w;
		else       w = d;

		// Sized with the squared frame width.
		byte[] mask = new byte[w * h];

		int imageStackSize = axials.dimension[0] * axials.dimension[1];
		short[] axials1Pixels = (short[]) axials.getData(); // isocount data
		short[] axials2Pixels = (short[]) otherMip.getAxialData(); // isocount data
		double r = tw / 2.;
		double c = th / 2.;

		int slic, is1Axials, is2Axials, x, y;
		int k, j, i, ia1, ia2, maskArrayIndx=0;
		double a, cosa, sina, tk, r3dx, r3dz, ti;

		double sliceArrayUsageConverter1 = axials.dimension[2] / (double) (h);
		double sliceArrayUsageConverter2 = otherMip.getAxials().dimension[2] / (double) (h);
  		for (j=0; j<h; j++) // for each row of slices
		{
			slic = (int) (((double) j) * sliceArrayUsageConverter1);
			is1Axials = slic * imageStackSize;

			slic = (int) (((double) j) * sliceArrayUsageConverter2);
			is2Axials = slic * imageStackSize;

			for (k=w-1; k>=0; k--) // sample from right to left SPECTs order projections from 0-360 right->left
			{
				a = Math.PI * (fromAngle + (imgNum * angularStep)) / 180.;
				cosa = Math.cos(a);
				sina = Math.sin(a);
				tk = k-r+0.5; // midpoint of the kth column
				r3dx = tk*cosa+r;
				r3dz = tk*sina-c;

				short max1 = 0;
				int maxdist1=0;
				for (i=d-1; i>0; i--) // for each possible pixel in the column
				{
					ti = i-c+0.5; // midpoint of the ith column

						x = (int) (r3dx+ti*sina);
						if ((x<0)||(x>=tw)) continue; // not within the volume

					y = ((d-1) - (int) (ti*cosa-r3dz));
						if ((y<0)||(y>=th)) continue; // not within the volume

	    			ia1 = is1Axials + (y*tw) + x;
	    			if (axials1Pixels[ia1] > max1)
	    			{
	    				max1 = axials1Pixels[ia1];
	    				maxdist1 = i;
	    			}
				}

				short max2 = 0;
				int maxdist2=0;
				for (i=d-1; i>0; i--) // for each possible pixel in the column
				{
					ti = i-c+0.5; // midpoint of the ith column

						x = (int) (r3dx+ti*sina);
						if ((x<0)||(x>=tw)) continue; // not within the volume

					y = ((d-1) - (int) (ti*cosa-r3dz));
						if ((y<0)||(y>=th)) continue; // not within the volume

	    			ia2 = is2Axials + (y*tw) + x;
	    			if (axials2Pixels[ia2] > max2)
	    			{
	    				max2 = axials2Pixels[ia2];
	    				maxdist2 = i;
	    			}
				}

				mask[maskArrayIndx] = (maxdist2<maxdist1?(byte)1:(byte)0);
				maskArrayIndx++;
			} 
		}
		return mask;
	
	}

	/**
	 * Frame imgNum starts at w*h for each array, so w 128, h1 30 and imgNum 2 gives 7680. Only
	 * w*min(h1,h2) values are compared.
	 */
	public byte[] getFrontMask(short[] dist1, short[] dist2, int w, int h1, int h2, int imgNum)
	{
		int h = h1;
		if (h2 < h) h = h2;

		int hw1 = (w*h1);
		int hw2 = (w*h2);
		int maskArraySize = w * h;
		byte[] mask = new byte[maskArraySize];
		int indx = 0;

		int ia1 = hw1 * imgNum;
		int ia2 = hw2 * imgNum;
	
		for (int i=0; i<maskArraySize; i++)
		{
			mask[indx] = (dist2[ia2]<dist1[ia1]?(byte)1:(byte)0);
			indx++;
			ia1++;
			ia2++;
		}

		return mask;

	}

	public void setOverlayedMip(Mip secondaryMip) {
		this.overlayedMip = secondaryMip;
	}

	public Mip getOverlayedMip() {
		return overlayedMip;
	}

	public void setSurfaceColour(ImageFile if2) {
		surface = if2;
	}

	/**
	 * Listeners are cleared and aborted is set first, so the worker stops at its next row without
	 * notifying anyone. The join waits at most one second. If calculate was never run, the null
	 * thread's exception is swallowed.
	 */
	public void dispose() {
		listeners.clear();
		aborted = true;
		try { frameMaker.join(1000); }
		catch (Exception cex) {}
		frameMaker = null;
		axials = null;
		if (overlayedMip != null) {
			DataFile df = overlayedMip; // so we don't cause (gc) trouble.
			overlayedMip = null;
			try { df.dispose(); } catch (Exception e) {}
		}
		super.dispose();
	}
}
