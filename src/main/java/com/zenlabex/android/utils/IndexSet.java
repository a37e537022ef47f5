package com.zenlabex.android.utils;

import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Region.Op;
import android.graphics.RegionIterator;

/**
 * Set of integer indices stored as a one-pixel-high Region, where index i is the rectangle [i,
 * i+1) x [0, 1). Region merges adjacent and overlapping ranges.
 */
public class IndexSet {
	
	//bounds used for the open-ended parts of
	//truncate and shift operations
	public static int MIN_INDEX = -1000000;
	public static int MAX_INDEX = 1000000;

	/**
	 * Both are -1 when the set is empty; use size() to tell that apart from a set whose only index
	 * is -1.
	 */
	private int min = -1;
	private int max = -1;
	/**
	 * -1 marks the count as stale. Every mutation resets it, and size() recomputes it.
	 */
	private int cachedSize = -1;
	
	private final Region region;
	
	public IndexSet() {
		region = new Region();
		updateBounds();
	}

	public IndexSet(int startIndex, int count) {
		this(new IndexRange(startIndex, count));
	}

	public IndexSet(IndexRange range) {
		region = new Region();
		region.op(range.rect, Op.UNION);
		updateBounds();
	}
	
	public IndexSet(IndexSet indexSet) {
		region = new Region(indexSet.region);
		updateBounds();
	}
	
	private void updateBounds() {
		if (region.isEmpty()) {
			min = -1;
			max = -1;
		} else {
			Rect rect = region.getBounds();
			//rect are never empty (0 length) so we can do
			//the following which includes singular indices
			min = rect.left;
			// rect.right is exclusive: for {3,4,5} the bounds are left 3 and right 6, so max is 5.
			max = rect.right - 1;
		}
	}
	
	public void clear() {
		region.setEmpty();
		
		min = -1;
		max = -1;
		cachedSize = -1;
	}

	public void add(int i) {
		addIndexRange(new IndexRange(i, 1));
	}

	public void addRange(int startIndex, int count) {
		addIndexRange(new IndexRange(startIndex, count));
	}

	public void addIndexRange(IndexRange range) {
		region.op(range.rect, Op.UNION);
		cachedSize = -1;
		updateBounds();
	}

	public void intersect(IndexSet indexSet) {
		region.op(indexSet.region, Op.INTERSECT);
		cachedSize = -1;
		updateBounds();
	}

	public int getMin() {
		return min;
	}

	public void addInclusiveRange(int i, int j) {
		addIndexRange(new IndexRange(i, j - i + 1));
	}

	public void subtract(IndexSet indexSet) {
		region.op(indexSet.region, Op.DIFFERENCE);
		cachedSize = -1;
		updateBounds();
	}

	public void removeIndexRange(IndexRange range) {
		region.op(range.rect, Op.DIFFERENCE);
		cachedSize = -1;
		updateBounds();
	}

	public boolean contains(int idx) {
		// Row 0 is the single row every range occupies.
		return region.contains(idx, 0);
	}

	public int getMax() {
		return max;
	}

	public void remove(int i) {
		removeIndexRange(new IndexRange(i, 1));
	}

	public void removeRange(int startIndex, int count) {
		removeIndexRange(new IndexRange(startIndex, count));
	}

	/**
	 * Sums the lengths of the merged ranges; {1-3, 7} gives 4.
	 */
	public int size() {
		
		if (cachedSize < 0) {
			cachedSize = 0;
			
			IndexSetIterator iter = new IndexSetIterator(this);
			IndexRange range;
			
			while ((range = iter.nextRange()) != null) {
				cachedSize += range.length;
			}
		}
		
		return cachedSize;
	}

	public void truncateAbove(int i) {
		//if the max value of this index set is larger
		//than i then we need to trim the index set
		if (getMax() > i) {
			//now remove everything above i
			Region truncateRegion = new Region(i+1, 0, MAX_INDEX, 1);
			region.op(truncateRegion, Op.DIFFERENCE);
			
			cachedSize = -1;
			updateBounds();
		}
	}
	
	/**
	 * Moves every index >= startIndex by delta and leaves lower indices in place. {1,5,6} shifted
	 * from 5 by 2 gives {1,7,8}. A negative delta can overlap the lower part, and the union merges
	 * them.
	 */
	public void shiftFrom(int startIndex, int delta) {
		if (delta == 0) {
			return;
		}
		
		//clip current set to the region before the shift
		Region clipRegion = new Region(MIN_INDEX, 0, startIndex, 1);
		clipRegion.op(region, Op.INTERSECT);
		
		//extract the index sub set starting at startIndex
		Region shiftRegion = new Region(startIndex, 0, MAX_INDEX, 1);
		shiftRegion.op(region, Op.INTERSECT);
		
		//now shift the sub set by delta
		shiftRegion.translate(delta, 0);

		//and re-combine with the unshifted sub set
		shiftRegion.op(clipRegion, Op.UNION);

		//finally set this index set to the results
		region.set(shiftRegion);
		
		cachedSize = -1;
		updateBounds();
	}

	public void truncateBelow(int i) {
		//if the min value of this index set is smaller
		//than i then we need to trim the index set
		if (getMin() < i) {
			//now remove everything below i
			Region truncateRegion = new Region(MIN_INDEX, 0, i, 1);
			region.op(truncateRegion, Op.DIFFERENCE);
			
			cachedSize = -1;
			updateBounds();
		}
	}
	
    @Override
    public String toString() {
    	StringBuffer buffer = new StringBuffer("");
    	
		IndexSetIterator iter = new IndexSetIterator(this);
		IndexRange range;
		
		while ((range = iter.nextRange()) != null) {
			if (buffer.length() > 0) {
				buffer.append(",");
			}
			
			buffer.append(range.toString());
		}
		
		buffer.insert(0, "IndexSet: ");
		
        return buffer.toString();
    }

    public static class IndexSetIterator {
    	
    	private RegionIterator iterator;
    	
    	public IndexSetIterator(IndexSet indexSet) {
    		iterator = new RegionIterator(indexSet.region);
    	}
    	
    	public IndexRange nextRange() {
    		Rect rect = new Rect();
    		
			if (iterator.next(rect)) {
				return new IndexRange(rect);
			}
			
			return null;
    	}
    }

	public static class IndexRange {
		public int start;
		public int length;
		Rect rect;

		public IndexRange(int start, int count) {
			this.start = start;
			// A negative count becomes an empty range, so adding or removing it changes nothing.
			this.length = (count < 0)? 0 : count; 
			this.rect = new Rect(this.start, 0, this.start + this.length, 1);
		}
	
		IndexRange(Rect rect) {
			this.start = rect.left;
			this.length = rect.right - rect.left;
			this.rect = new Rect(rect);		
		}
		
	    @Override
	    public String toString() {
	    	String result = "";
	    	
	    	int length = rect.right - rect.left;
	    	
	    	if (length > 1) {
	    		// Start 4 with length 3 prints "4-6"; an empty range prints "".
	    		result = String.format("%d-%d", rect.left, rect.right - 1);
	    	} else if (length > 0){
	    		result = String.format("%d", rect.left);
	    	}

	    	return result;
	    }
    }
	
}
