/*
 * Holds one brush: pen type, width, color, alpha, fill and eraser size, each stored as an index
 * into a fixed table and turned into a value by its getter. The constructor fills shared pixel
 * tables from the base tables, so every instance reads the same sizes. Setters ignore out-of-range
 * indices and leave the old value in place.
 */
package com.priralio.rms.sketch;

import com.priralio.rms.core.DisplayUtil;

public final class PenSettings {
	/**
	 * Color table indexed by colorIndex; it has 18 entries, so valid indices are 0 to 17.
	 */
	public static final int[] COLORS = { -196609, -8949, -220624,
			-48586, -3866044, -9099900, -10265913, -14799970,
			-16492611, -16711680, -12504018, -10802122, -6857670,
			-4866559, -7547646, -16732826, -16680758, -13388337 };
	
	private static final int[]	ALPHAS					= {36, 72, 108, 144, 180, 216};
	/**
	 * Pixel widths with one row per pen type and one column per width index; the array is static
	 * and each constructor call overwrites it from basePenSizes.
	 */
	private static 		int[][] penSizes 				= { { 2, 4, 6, 8, 10, 12 }, { 6, 9, 13, 17, 21, 25 }, { 12, 17, 22, 27, 32, 37 }, { 15, 20, 25, 30, 35, 40 } };
	private static final int[][]	basePenSizes			= { { 1, 2, 3,  4,  5,  6 }, { 2, 4,  6,  8, 10, 12 }, { 4,  7, 10, 13, 16, 19 }, {  6, 11, 16, 21, 26, 27 } };
	private static 		int[]	eraserSizes				= { 15, 39, 63, 87, 111, 135 };
	private static final int[]  baseEraserSizes			= { 30, 38, 46, 54, 59,  63  };
	private static final int[] 	orderTable 				= { 0, 4, 8, 17, 6, 15, 5, 14, 2, 13, 12 };
	
	private final int			typeCount 				= 4;
	private final int			sizeCount 				= 6;
	private final int			levelCount 				= 4;
	
	private PenType 			type					= PenType.PEN;
	private int					widthIndex				= 2;
	private int					colorIndex				= 4;
	private int					alphaIndex				= 3;
	private boolean 			filled 					= false;
	private int					eraserIndex				= 3;
	
	public PenSettings() {
		// Every construction recomputes the static tables through DisplayUtil.dpToPxScaled, so the
		// latest result applies to all instances.
		for (int i = 0; i < typeCount; ++i) {
            for (int j = 0; j < sizeCount; ++j) {
            	penSizes[i][j] = DisplayUtil.dpToPxScaled(basePenSizes[i][j]);
            }
        }
        
       	for (int i = 0; i < sizeCount; ++i) {
       		eraserSizes[i] = DisplayUtil.dpToPxScaled(baseEraserSizes[i]);
       	}
	}
	
	/**
	 * Returns orderTable[index], or 0 outside 0 to 10; e.g. 3 gives 17 and 11 gives 0.
	 */
	public static int lookupOrder(final int index) {
		return (index < 0 || orderTable.length <= index) ? 0 : orderTable[index];
	}
	
	public final PenType getType() {
		return this.type;
	}
	
	public final void setType(final int index) {
		// Picks the PenType whose ordinal equals index; an unmatched index leaves the type
		// unchanged.
		for (final PenType pt : PenType.values()) {
			if (index != pt.ordinal()) continue;
			
			this.type = pt;
			break;
		}
	}
	
	public final void setFilled(final boolean filled) {
		this.filled = filled;
	}
	
	/**
	 * Copies all six fields and returns true, or copies nothing and returns false when they
	 * already match, so callers can tell whether anything changed.
	 */
	final boolean copyFrom(final PenSettings settings) {
		boolean ret = true;
		
		if (this.type == settings.type &&
			this.widthIndex == settings.widthIndex &&
			this.colorIndex == settings.colorIndex &&
			this.alphaIndex == settings.alphaIndex &&
			this.filled == settings.filled &&
			this.eraserIndex == settings.eraserIndex) {
			ret = false;
		} else {
			this.type = settings.type;
			this.widthIndex = settings.widthIndex;
			this.colorIndex = settings.colorIndex;
			this.alphaIndex = settings.alphaIndex;
			this.filled = settings.filled;
			this.eraserIndex = settings.eraserIndex;
		}
		
		return ret;
	}
	
	public final void setWidthIndex(final int index) {
		if (index < 0 || index >= penSizes[0].length) return;
		this.widthIndex = index;
	}
	
	public final boolean isFilled() {
        return filled;
    }

    public final int getWidth() {
        // The row is the pen type and the column the width index; e.g. BRUSH with index 2 reads
        // penSizes[1][2], derived from base size 6.
        return penSizes[type.ordinal()][widthIndex];
    }
    
    public final void setColorIndex(final int index) {
		if (index < 0 || index >= COLORS.length) return;
		this.colorIndex = index;
	}
	
	public final int getColor() {
        return COLORS[colorIndex];
    }
	
	public final void setAlphaIndex(final int index) {
		if (index < 0 || index >= ALPHAS.length) return;
		this.alphaIndex = index;
	}
	
	public final int getAlpha() {
		// E.g. the default alphaIndex 3 gives 144.
		return ALPHAS[alphaIndex];
	}
	
	public final void setEraserIndex(final int index) {
		if (index < 0 || index >= eraserSizes.length) return;
		this.eraserIndex = index;
	}
	
	public final int getEraserWidth() {
		return eraserSizes[eraserIndex];
	}
	
	public final int getWidthIndex() {
		return this.widthIndex;
	}
	
	public final int getColorIndex() {
		return this.colorIndex;
	}
	
	public final int getAlphaIndex() {
		return this.alphaIndex;
	}
	
	public final int getEraserIndex() {
		return this.eraserIndex;
	}
}
