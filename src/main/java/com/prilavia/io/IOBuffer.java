package com.prilavia.io;

import cern.colt.map.OpenIntIntHashMap;

import com.prilavia.config.Config;
import com.prilavia.memory.MemoryStats;
import com.prilavia.util.UtlBuffer;
import com.prilavia.util.UtlPool;

import java.io.IOException;
import java.io.UTFDataFormatException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import sun.misc.Unsafe;

/**
 * An IOBuffer is a native Java IO Buffer that uses Java's native memory buffer as it's memory storage. Conceptually, an IOBuffer is a byte buffer that is
 * meant for use with accessing/manipulating native IO data using utility methods implemented in this class. Most of the methods in this class are static
 * and expressed in terms of a specified address and offset rather than the layout of the data whose address is specified.
 *
 */
public class IOBuffer implements UtlPool.Item<IOBuffer> {
	// Unsafe bits
	private static final int BYTES_OFFSET;
    private static final int SHORTS_OFFSET;
    private static final int CHARS_OFFSET;
    private static final int INTS_OFFSET;
    private static final int FLOATS_OFFSET;
    private static final int LONGS_OFFSET;
    private static final int DOUBLES_OFFSET;
    private static final Unsafe UNSAFE;
    private static final ByteBuffer WIPE_BUFFER;
    private static final int WIPE_BUFFER_SIZE;
    private static final long WIPE_BUFFER_ADDRESS;   
    static {
    	// Unsafe is obtained by reflection. Any failure is rethrown from the static initialiser,
    	// so the class cannot be loaded without it.
    	Field theUnsafe = null;
        try {
        	theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            UNSAFE = (Unsafe)theUnsafe.get(null);        	
            BYTES_OFFSET =  UNSAFE.arrayBaseOffset(byte[].class);
            SHORTS_OFFSET = UNSAFE.arrayBaseOffset(short[].class);
            CHARS_OFFSET = UNSAFE.arrayBaseOffset(char[].class);
            INTS_OFFSET = UNSAFE.arrayBaseOffset(int[].class);
            FLOATS_OFFSET = UNSAFE.arrayBaseOffset(float[].class);
            LONGS_OFFSET = UNSAFE.arrayBaseOffset(long[].class);
            DOUBLES_OFFSET = UNSAFE.arrayBaseOffset(double[].class);
        } catch(Throwable ex) {
            throw new RuntimeException(ex);
        }        
        // A direct buffer of one page that is never written serves as the source of zero bytes for
        // wipe(); direct buffers are zero-filled on allocation.
        WIPE_BUFFER = ByteBuffer.allocateDirect(UNSAFE.pageSize());
        WIPE_BUFFER_SIZE = WIPE_BUFFER.capacity();
        WIPE_BUFFER_ADDRESS = UtlBuffer.getNativeBufferAddress(WIPE_BUFFER);
    }
	
	/**
	 * Class used to deserialize var int lengths
	 *
	 */
	public static final class VarintDeserializeLength {
		/**
		 * The deserialized length
		 */
		public int value;
	}
	
	/**
	 * Decided once at class load. The IO order is nv.io.byteorder, defaulting to little-endian, or
	 * to big-endian when nv.compat.3x.io is set. Every multi-byte get and put swaps bytes when
	 * this is true, so writer and reader must use the same setting. The comparison is on
	 * ByteOrder's toString, ignoring case.
	 */
	private final static boolean isNativeAndIOByteOrderDifferent = !ByteOrder.nativeOrder().toString().equalsIgnoreCase(
			Config.getValue(
					"nv.io.byteorder",
					Config.getValue("nv.compat.3x.io", false) ? ByteOrder.BIG_ENDIAN.toString() : ByteOrder.LITTLE_ENDIAN.toString()
			)
	);
	
	private static final MemoryStats stats = MemoryStats.getInstance(); 
	private static final PoolEvictedItemReceiver evictedItemReceiver = new PoolEvictedItemReceiver();
	/**
	 * An evicted buffer's capacity is recorded as leaked in the memory stats.
	 */
	private final static class PoolEvictedItemReceiver implements UtlPool.EvictedItemReceiver<IOBuffer> {
		public final void process(IOBuffer evictedItem) {
			IOBuffer.stats.onIOBufferLeaked(evictedItem.getCapacity());			
		}
	}
	
	private final static long gb = 1024L * 1024L * 1024L;
	private final static long mb = 1024L * 1024L;
    private final static long kb = 1024L;    

	// Native size buckets 
	private final static int SMALLEST_SLAB_SIZE = 32;	
	
	private final static class Factory implements UtlPool.Factory<IOBuffer> {
		final int slabSize;
		Factory(int slabSize) {
			this.slabSize = slabSize;
		}
		
		public final IOBuffer createItem(Object context) {
			return new IOBuffer(this.slabSize);
		}

		public final IOBuffer[] createItemArray(int size) {
			return new IOBuffer[size];
		}		
	}
	
	private static final Factory[] poolFactories;
	private static final UtlPool<IOBuffer> pools[];
	private static final OpenIntIntHashMap slabTable;
	
	private static final int pow2(final int exp) {
	    int ret = 1;
        for(int i = 0; i < exp; i++) {
            ret *= 2;
        }
        return ret;
	}
	
	private final static ThreadLocal<StringBuilder> STRING_BUILDER = new ThreadLocal<StringBuilder>();
	/**
	 * Per-thread 20-byte scratch: room for the 19 digits of a long plus a sign, or 19 digits plus
	 * a '.'.
	 */
	private final static ThreadLocal<byte[]> numByteArray = new ThreadLocal<byte[]>() {
		@Override
		protected final byte[] initialValue() {
			return new byte[20];
		}
	};
	
	private final static long[] TENS = new long[19];

	/**
	 * The builder is reused per thread, so the next call on the same thread overwrites it. Callers
	 * must take toString before calling again.
	 */
	private static final StringBuilder getStringBuilder(int length) {
		StringBuilder sb = STRING_BUILDER.get();
		if (sb == null) {
			sb = new StringBuilder(Math.max(32, length));
			STRING_BUILDER.set(sb);
		} else {
			sb.setLength(0);
		}
		return sb;
	}
		
	static {		
		// TENS holds 10^0 through 10^18; 10^19 exceeds Long.MAX_VALUE.
		TENS[0] = 1;
		for (int i = 1; i < TENS.length; i++) {
			TENS[i] = TENS[i - 1] *10;
		}
		
		
		// make the factories and pools
		final ArrayList<Factory> factories = new ArrayList<Factory>();
		// Builds 160 slab sizes: for each power of two 32·2^i with i from 0 to 19, eight sizes
		// spaced by an eighth of it. Examples: i = 0 gives 32, 36, ..., 60 and i = 1 gives 64, 72,
		// ..., 120; the largest size is 30M. The sizes strictly increase, so pool indices follow
		// the order slab() rounds to.
		for (int i = 0; i < 20; i++) {
	        for (int j = 0; j < 8; j++) {
	            factories.add(new Factory((SMALLEST_SLAB_SIZE * pow2(i)) + (SMALLEST_SLAB_SIZE * (pow2(i + 1) - pow2(i)) * j / 8)));
	        }
		}
		poolFactories = factories.toArray(new Factory[factories.size()]);
		pools = UtlPool.createPoolArray(poolFactories.length);
        for (int i = 0; i < poolFactories.length; i++) {
            pools[i] = UtlPool.create(
            		"iobuf",
            		"native-" + memToStr(poolFactories[i].slabSize),
            		poolFactories[i],
            		UtlPool.Params.create()
                    	.setThreaded(true)
                    	.setDetachedWash(true)
                    	.setPreallocate(false)
            ).setEvictedItemReceiver(evictedItemReceiver);            		
        }
		
		// make the slab table
		slabTable = new OpenIntIntHashMap();
		// Every slab size is distinct, so the table maps each size to exactly one pool index.
		for (int i = 0; i < poolFactories.length; i++) {
			slabTable.put(poolFactories[i].slabSize, i);			
		}		
		
		// For debug
		if (Config.getValue("nv.io.configtrace", false)) {
			System.out.println("NATIVE BYTE ORDER IS " + ByteOrder.nativeOrder());
			System.out.println("IO BUFFER BYTE ORDER IS " + getByteOrder());
		}
	}
	

	// Formats a memory size with a G/M/K suffix
	private static final String memToStr(long val) {
		// Examples: 36 gives "36", 1536 gives "1.5K" and 16777216 gives "16M". These strings name
		// the pools, as in "native-36".
		if (val >= gb) {
			if (val % gb == 0) {
				return String.format("%d", (val / gb)) + "G"; 
			} else {
				return String.format("%.1f", (val / (float)gb)) + "G"; 
			}
		} else if (val >= mb) {
			if (val % mb == 0) {
				return String.format("%d", (val / mb)) + "M"; 
			} else {
				return String.format("%.1f", (val / (float)mb)) + "M"; 
			}			
		} else if (val >= kb) {
			if (val % kb == 0) {
				return String.format("%d", (val / kb)) + "K"; 
			} else {
				return String.format("%.1f", (val / (float)kb)) + "K"; 
			}							
		} else {
			return String.format("%d", val); 
		}		
	}

    /**
     * Rounds x up to a power of two by smearing its highest set bit into all lower bits; a power
     * of two is returned unchanged. Example: 100 becomes 127 after the shifts and 128 after the
     * increment. Inputs above 2^30 overflow to Integer.MIN_VALUE.
     */
    private static final int nextHighestPowerOfTwo(int x) {
    	x--;
        x |= x >> 1;
        x |= x >> 2;
        x |= x >> 4;
        x |= x >> 8;
        x |= x >> 16;
        x++;    	
        return x;
    }	
	

	private final static long MAX_VALUE_DIVIDE_5 = Long.MAX_VALUE / 5;
	/**
	 * Formats val as decimal ASCII right-aligned in out and returns the index of its first byte.
	 * With mock set the same index is computed without writing.
	 */
	private static final int toByteArray(final long val, final byte[] out, final boolean mock) {
		boolean negative = val < 0;		
		long val2 = val;
		// Digits go right to left from out[19], one unrolled step per digit. out must be exactly
		// 20 bytes: the indices are fixed, and callers derive the length as out.length minus the
		// returned index. Math.abs of each remainder keeps Long.MIN_VALUE correct without negating
		// the whole value, which would overflow. Example: -42 writes '2' at 19, '4' at 18 and '-'
		// at 17, and returns 17 for 3 bytes.
		if (!mock) out[19] = (byte)(Math.abs(val2 % 10) + '0'); val2/=10; if (Math.abs(val2) == 0) if (negative) { if (!mock) out[18] = '-'; return 18; } else return 19;
		if (!mock) out[18] = (byte)(Math.abs(val2 % 10) + '0'); val2/=10; if (Math.abs(val2) == 0) if (negative) { if (!mock) out[17] = '-'; return 17; } else return 18;
		if (!mock) out[17] = (byte)(Math.abs(val2 % 10) + '0'); val2/=10; if (Math.abs(val2) == 0) if (negative) { if (!mock) out[16] = '-'; return 16; } else return 17;
		if (!mock) out[16] = (byte)(Math.abs(val2 % 10) + '0'); val2/=10; if (Math.abs(val2) == 0) if (negative) { if (!mock) out[15] = '-'; return 15; } else return 16;
		if (!mock) out[15] = (byte)(Math.abs(val2 % 10) + '0'); val2/=10; if (Math.abs(val2) == 0) if (negative) { if (!mock) out[14] = '-'; return 14; } else return 15;
		if (!mock) out[14] = (byte)(Math.abs(val2 % 10) + '0'); val2/=10; if (Math.abs(val2) == 0) if (negative) { if (!mock) out[13] = '-'; return 13; } else return 14;
		if (!mock) out[13] = (byte)(Math.abs(val2 % 10) + '0'); val2/=10; if (Math.abs(val2) == 0) if (negative) { if (!mock) out[12] = '-'; return 12; } else return 13;
		if (!mock) out[12] = (byte)(Math.abs(val2 % 10) + '0'); val2/=10; if (Math.abs(val2) == 0) if (negative) { if (!mock) out[11] = '-'; return 11; } else return 12;
		if (!mock) out[11] = (byte)(Math.abs(val2 % 10) + '0'); val2/=10; if (Math.abs(val2) == 0) if (negative) { if (!mock) out[10] = '-'; return 10; } else return 11;
		if (!mock) out[10] = (byte)(Math.abs(val2 % 10) + '0'); val2/=10; if (Math.abs(val2) == 0) if (negative) { if (!mock) out[9 ] = '-'; return 9; } else return 10;
		if (!mock) out[ 9] = (byte)(Math.abs(val2 % 10) + '0'); val2/=10; if (Math.abs(val2) == 0) if (negative) { if (!mock) out[8 ] = '-'; return 8; } else return 9;
		if (!mock) out[ 8] = (byte)(Math.abs(val2 % 10) + '0'); val2/=10; if (Math.abs(val2) == 0) if (negative) { if (!mock) out[7 ] = '-'; return 7; } else return 8;
		if (!mock) out[ 7] = (byte)(Math.abs(val2 % 10) + '0'); val2/=10; if (Math.abs(val2) == 0) if (negative) { if (!mock) out[6 ] = '-'; return 6; } else return 7;
		if (!mock) out[ 6] = (byte)(Math.abs(val2 % 10) + '0'); val2/=10; if (Math.abs(val2) == 0) if (negative) { if (!mock) out[5 ] = '-'; return 5; } else return 6;
		if (!mock) out[ 5] = (byte)(Math.abs(val2 % 10) + '0'); val2/=10; if (Math.abs(val2) == 0) if (negative) { if (!mock) out[4 ] = '-'; return 4; } else return 5;
		if (!mock) out[ 4] = (byte)(Math.abs(val2 % 10) + '0'); val2/=10; if (Math.abs(val2) == 0) if (negative) { if (!mock) out[3 ] = '-'; return 3; } else return 4;
		if (!mock) out[ 3] = (byte)(Math.abs(val2 % 10) + '0'); val2/=10; if (Math.abs(val2) == 0) if (negative) { if (!mock) out[2 ] = '-'; return 2; } else return 3;
		if (!mock) out[ 2] = (byte)(Math.abs(val2 % 10) + '0'); val2/=10; if (Math.abs(val2) == 0) if (negative) { if (!mock) out[1 ] = '-'; return 1; } else return 2;
		// A long has at most 19 digits, so no quotient check follows the nineteenth. A sign then
		// takes index 0, for 20 bytes in all.
		if (!mock) out[ 1] = (byte)(Math.abs(val2 % 10) + '0'); 
		if (!negative) {
			return 1;
		} else {
			if (!mock) out[0] = '-';
			return 0;
		}
	}
	
	private final static long MAX_VALUE_DIVIDE_10 = Long.MAX_VALUE / 10;
	/**
	 * Writes a non-negative fixed-point value right-aligned in out, with a '.' placed so that the
	 * last precision digits form the fraction, and returns the index of the first byte. precision
	 * must be 1 to 18 and val must not be negative, since each digit is computed as '0' + val %
	 * 10.
	 */
	private static final int toByteArray(long val, final int precision, final byte[] out, final boolean mock) {
		int endIndex = out.length;
		// maxEnd forbids an early return until at least one digit sits left of the point, so
		// values below 1 keep a leading zero. Example: val 5 at precision 2 writes '5', '0', '.',
		// '0' and returns 16, giving "0.05". val 12345 at precision 2 gives "123.45".
		final int maxEnd = out.length - precision - 2;
		// digits are written right to left, with the decimal point inserted after 'precision' digits
		endIndex--; if (!mock) out[endIndex] = (byte)('0' + (val % 10)); val /= 10; if (val <= 0 && endIndex <= maxEnd) return endIndex;  
		if (precision == 1) { endIndex--; if (!mock) out[endIndex] = '.'; }
		endIndex--; if (!mock) out[endIndex] = (byte)('0' + (val % 10)); val /= 10; if (val <= 0 && endIndex <= maxEnd) return endIndex;
		if (precision == 2) { endIndex--;  if (!mock) out[endIndex] = '.'; }
		endIndex--; if (!mock) out[endIndex] = (byte)('0' + (val % 10)); val /= 10; if (val <= 0 && endIndex <= maxEnd) return endIndex;
		if (precision == 3) { endIndex--;  if (!mock) out[endIndex] = '.'; }
		endIndex--; if (!mock) out[endIndex] = (byte)('0' + (val % 10)); val /= 10; if (val <= 0 && endIndex <= maxEnd) return endIndex;
		if (precision == 4) { endIndex--;  if (!mock) out[endIndex] = '.'; }
		endIndex--; if (!mock) out[endIndex] = (byte)('0' + (val % 10)); val /= 10; if (val <= 0 && endIndex <= maxEnd) return endIndex;
		if (precision == 5) { endIndex--;  if (!mock) out[endIndex] = '.'; }
		endIndex--; if (!mock) out[endIndex] = (byte)('0' + (val % 10)); val /= 10; if (val <= 0 && endIndex <= maxEnd) return endIndex;
		if (precision == 6) { endIndex--;  if (!mock) out[endIndex] = '.'; }
		endIndex--; if (!mock) out[endIndex] = (byte)('0' + (val % 10)); val /= 10; if (val <= 0 && endIndex <= maxEnd) return endIndex;
		if (precision == 7) { endIndex--;  if (!mock) out[endIndex] = '.'; }
		endIndex--; if (!mock) out[endIndex] = (byte)('0' + (val % 10)); val /= 10; if (val <= 0 && endIndex <= maxEnd) return endIndex;
		if (precision == 8) { endIndex--;  if (!mock) out[endIndex] = '.'; }
		endIndex--; if (!mock) out[endIndex] = (byte)('0' + (val % 10)); val /= 10; if (val <= 0 && endIndex <= maxEnd) return endIndex;
		if (precision == 9) { endIndex--;  if (!mock) out[endIndex] = '.'; }
		endIndex--; if (!mock) out[endIndex] = (byte)('0' + (val % 10)); val /= 10; if (val <= 0 && endIndex <= maxEnd) return endIndex;
		if (precision == 10) { endIndex--; if (!mock) out[endIndex] = '.'; }
		endIndex--; if (!mock) out[endIndex] = (byte)('0' + (val % 10)); val /= 10; if (val <= 0 && endIndex <= maxEnd) return endIndex;
		if (precision == 11) { endIndex--; if (!mock) out[endIndex] = '.'; }
		endIndex--; if (!mock) out[endIndex] = (byte)('0' + (val % 10)); val /= 10; if (val <= 0 && endIndex <= maxEnd) return endIndex;
		if (precision == 12) { endIndex--; if (!mock) out[endIndex] = '.'; }
		endIndex--; if (!mock) out[endIndex] = (byte)('0' + (val % 10)); val /= 10; if (val <= 0 && endIndex <= maxEnd) return endIndex;
		if (precision == 13) { endIndex--; if (!mock) out[endIndex] = '.'; }
		endIndex--; if (!mock) out[endIndex] = (byte)('0' + (val % 10)); val /= 10; if (val <= 0 && endIndex <= maxEnd) return endIndex;
		if (precision == 14) { endIndex--; if (!mock) out[endIndex] = '.'; }
		endIndex--; if (!mock) out[endIndex] = (byte)('0' + (val % 10)); val /= 10; if (val <= 0 && endIndex <= maxEnd) return endIndex;
		if (precision == 15) { endIndex--; if (!mock) out[endIndex] = '.'; }
		endIndex--; if (!mock) out[endIndex] = (byte)('0' + (val % 10)); val /= 10; if (val <= 0 && endIndex <= maxEnd) return endIndex;
		if (precision == 16) { endIndex--; if (!mock) out[endIndex] = '.'; }
		endIndex--; if (!mock) out[endIndex] = (byte)('0' + (val % 10)); val /= 10; if (val <= 0 && endIndex <= maxEnd) return endIndex;
		if (precision == 17) { endIndex--; if (!mock) out[endIndex] = '.'; }
		endIndex--; if (!mock) out[endIndex] = (byte)('0' + (val % 10)); val /= 10; if (val <= 0 && endIndex <= maxEnd) return endIndex;
		if (precision == 18) { endIndex--; if (!mock) out[endIndex] = '.'; }
		// A long has at most 19 digits, so together with the point the last write lands at index 0
		// of a 20-byte array and needs no further check.
		endIndex--; if (!mock) out[endIndex] = (byte)('0' + (val % 10)); 
		return endIndex;
	}

	/**
	 * Returns value * 2^exp / 10^decimalPlaces as a double without a floating-point division.
	 * Example: (15, 0, false, 1) yields 1.5. A decimalPlaces of zero or less skips the division
	 * entirely, which the ASCII parser relies on when no '.' was seen.
	 */
	private final static double toDouble(long value, int exp, boolean negative, int decimalPlaces) {
	    if (decimalPlaces > 0) {
	        // value is shifted left until its top bit sits at bit 62, and exp is lowered to match.
	        // This keeps the most significant bits a long allows through the divisions by 5. The
	        // steps of 32, 16, 8, 4, 2 and 1 find that bit like a binary search.
	        if (value < 0x4000000000000000L) {
	        	if (value < ((1L << 31) - 1L)) {
	        		exp-=32;
	        		value<<=32;
	        	}  
	        	if (value < ((1L << 47) - 1L)) {
	        		exp-=16;
	        		value<<=16;
	        	}
	        	if (value < ((1L << 55) - 1L)) {
	        		exp-=8;
	        		value<<=8;
	        	}
	        	if (value < ((1L << 59) - 1L)) {
	        		exp-=4;
	        		value<<=4;
	        	}
	        	if (value < ((1L << 61) - 1L)) {
	        		exp-=2;
	        		value<<=2;
	        	}
	        	if (value < ((1L << 62) - 1L)) {
	        		exp--;
	        		value<<=1;
	        	}
	        }
	    }
	    // Each decimal place is a division by 10, done as a division by 5 plus exp-- for the
	    // factor 2.
	    while (decimalPlaces > 0) {
	    	exp--;	    	    	
	    	final long mod = value % 5;
	    	value /= 5;
	    	int modDiv = 1;
	        // Dividing by 5 loses a little over two bits, so value is shifted back up by at most 7
	        // bits. modDiv records the same factor.
	        if (value < ((1L << 59) - 1L)) { 
	        	exp-=4;
	        	value<<=4; 
	        	modDiv<<=4;
	        }
	        if (value < ((1L << 61) - 1L)) {
	        	exp-=2;
	        	value<<=2;
	        	modDiv<<=2;
	        }
	        if (value < ((1L << 62) - 1L)) { 
	        	exp--;
	        	value<<=1;
	        	modDiv<<=1;
	        }
	        // The dropped remainder mod/5, scaled by modDiv, is added back. Only the last division
	        // rounds it up with +4, so rounding happens once instead of compounding across places.
	        if (decimalPlaces > 1) {
	        	value+=(modDiv * mod)/5;	        	
	        } else {
	        	value+=(modDiv * mod + 4)/5;
	        }	        
	        decimalPlaces--;
	    }
	    // scalb applies the power of two exactly, so the only rounding in the result comes from
	    // converting the 63-bit value to a double.
	    double d = Math.scalb((double)value, exp);
	    return negative ? -d : d;
	}
	
	private static final int calcLongAsASCIICharSequenceLengthCore(long val) {
		// Long.MIN_VALUE is handled first because Math.abs of it stays negative; its 19 digits
		// plus the sign give 20. For other values, the first division by 10 that leaves 0 fixes
		// the digit count.
		if (val == Long.MIN_VALUE) {
			return 20;
		}
		else {
			final boolean sign = val < 0;  
			long x = Math.abs(val);
			if ((x /= 10) == 0) return 1 + (sign ? 1 : 0);
			if ((x /= 10) == 0) return 2 + (sign ? 1 : 0);
			if ((x /= 10) == 0) return 3 + (sign ? 1 : 0);
			if ((x /= 10) == 0) return 4 + (sign ? 1 : 0);
			if ((x /= 10) == 0) return 5 + (sign ? 1 : 0);
			if ((x /= 10) == 0) return 6 + (sign ? 1 : 0);
			if ((x /= 10) == 0) return 7 + (sign ? 1 : 0);
			if ((x /= 10) == 0) return 8 + (sign ? 1 : 0);
			if ((x /= 10) == 0) return 9 + (sign ? 1 : 0);
			if ((x /= 10) == 0) return 10 + (sign ? 1 : 0);
			if ((x /= 10) == 0) return 11 + (sign ? 1 : 0);
			if ((x /= 10) == 0) return 12 + (sign ? 1 : 0);
			if ((x /= 10) == 0) return 13 + (sign ? 1 : 0);
			if ((x /= 10) == 0) return 14 + (sign ? 1 : 0);
			if ((x /= 10) == 0) return 15 + (sign ? 1 : 0);
			if ((x /= 10) == 0) return 16 + (sign ? 1 : 0);
			if ((x /= 10) == 0) return 17 + (sign ? 1 : 0);
			if ((x /= 10) == 0) return 18 + (sign ? 1 : 0);
			return 19 + (sign ? 1 : 0);
		}
	}
	
	/**
	 * tmp must be the 20-byte scratch array, because the length is computed as tmp.length minus
	 * the start index.
	 */
	private static final int putLongAsASCIICharSequenceCore(long addr, final int offset, long val, byte[] tmp, boolean mock) {
		final int idx = toByteArray(val, tmp, mock);
		final int len = tmp.length - idx;
		if (!mock) putFrom(addr, offset, tmp, idx, len);
		return len;
	}	
	
	private static final byte[] Infinity = "Infinity".getBytes();
	private static final byte[] NaN = "NaN".getBytes();
	private static final int putDoubleAsASCIICharSequenceCore(long addr, final int offset, double val, byte[] tmp, boolean mock) {
		int len = 0;
		
		// get the various parts
		final long lval = Double.doubleToRawLongBits(val); 
		// Splits the IEEE 754 bits into the sign, the biased 11-bit exponent and the 52-bit
		// fraction.
		final int sign = (int)(lval >>> 63);
		final int exp = (int)((lval >>> 52) & 0x7ffL); 
		long mantissa = (lval & ((1L << 52) - 1)); 

		// negative sign if negative
	    if (sign != 0) {
	    	if (!mock) putASCIIChar(addr, offset + len, '-');
	        len++;
	    }
	    
	    // handle zeros
	    if (exp == 0 && mantissa == 0) {
	    	if (!mock) putASCIIChar(addr, offset + len, '0');
	        len++;
	        return len;
	    } 
	    
	    // Handle Infinity and NaN
	    else if (exp == 2047) {
	    	if (mantissa == 0) {
	    		if (!mock) putFrom(addr, offset + len, Infinity, 0, Infinity.length);
	    		len += Infinity.length;
	    	} else {
	    		if (!mock) putFrom(addr, offset + len, NaN, 0, NaN.length);
	    		len += NaN.length;	    		
	    	}	    	
	    	return len;
	    } 
	    
	    // normalized numbers carry an implicit leading mantissa bit
	    if (exp > 0) {
	    	mantissa += (1L<<52);
	    }
		
	    // Fraction
	    final int shift = 1075 - exp;
	    if (shift > 0) {
	    	if (shift < 53) {
	    		// integer part followed by the fractional digits
	    		final long intValue = mantissa >> shift;
	    		len += putLongAsASCIICharSequenceCore(addr, offset + len, intValue, tmp, mock);
	    		mantissa -= intValue << shift;
	    		if (mantissa > 0) {
	    			if (!mock) putASCIIChar(addr, offset + len, '.');
	    			len++;
	    			// Doubling and adding 1 places the remainder at the centre of its unit
	    			// interval. error starts at one half-unit and is scaled along with mantissa,
	    			// so digit output stops once the remaining mantissa no longer exceeds that
	    			// uncertainty.
	    			mantissa <<= 1;
	    			mantissa += 1;

	    			int precision = shift + 1;
	    			long error = 1;

	    			long value = intValue;
	    			int decimalPlaces = 0;
	    			while (mantissa > error) {
	    				// Multiplying by 5 while the binary point moves one place left is a
	    				// multiplication by 10. The bits above precision are the next decimal
	    				// digit.
	    				mantissa *= 5;
	    				error *= 5;
	    				precision--;
	    				long num = mantissa >> precision;

	    				value = value * 10 + num;
	    				if (!mock) putASCIIChar(addr, offset + len, (char)(num + '0'));
	    				len++;
	    				mantissa -= num << precision;
	    				final double parsedValue = toDouble(value, 0, sign != 0, ++decimalPlaces);
	    				// Output stops as soon as the digits so far convert back to val, which
	    				// keeps it as short as a round trip allows.
	    				if (parsedValue == val) break;
	    			}
	    		}
	    	} else {
	    		// This branch handles values below 1, where shift is 53 or more; that includes
	    		// exponent 0. It prints "0." and keeps 5 extra bits of headroom below the point,
	    		// because the mantissa starts far to the right of it.
	    		if (!mock) putASCIIChar(addr, offset + len, '0');
	    		len++;	    		
	    		if (!mock) putASCIIChar(addr, offset + len, '.');
	    		len++;
	    		mantissa <<= 5 + 1;
	    		mantissa += (1L<<5);

	    		int precision = shift + 5 + 1;
	    		long error = (1L<<5);

	    		long value = 0;
	    		int decimalPlaces = 0;
	    		while (mantissa > error) {
	    			// Overflow protection: halve the mantissa and error before multiplying by 5
	    			while (mantissa > MAX_VALUE_DIVIDE_5) {
	    				mantissa >>>= 1; 
	    				error = (error + 1L) >>> 1;
	    				precision--;        		
	    			}

	    			mantissa *= 5;
	    			error *= 5;
	    			// Java masks long shift counts to 6 bits, so a shift by 64 or more would not
	    			// yield zero. While the point is still that far left the digit is 0 and is
	    			// written directly.
	    			if (--precision >= 64) {
	    				// no significant digit yet, emit a leading zero
	    				decimalPlaces++;
	    				if (!mock) putASCIIChar(addr, offset + len, '0');
	    				len++;
	    				continue;
	    			}
	    			long num = mantissa >>> precision;

	    			value = value * 10 + num;
	    			final char c = (char)(num + '0');
	    			assert c >= '0' && c <= '9';
	    			if (!mock) putASCIIChar(addr, offset + len, c);
	    			len++;
	    			mantissa -= num << precision;	        	
	    			final double parsedValue = toDouble(value, 0, sign != 0, ++decimalPlaces);
	    			if (parsedValue == val) break;
	    		}
	    	}
	    } 
	    
	    // Digits
	    else {
	        // shift <= 0 means val is an integer of at least 2^52, which may not fit in a long.
	        // The mantissa gets 10 spare bits, and precision holds the left shift still owed.
	        mantissa <<= 10;
	        int precision = -10 - shift;
	        int digits = 0;
	        
        	// Drop trailing digits that exceed the available precision.
	        while ((precision > 53 || mantissa > (Long.MAX_VALUE >> precision)) && precision > 0) {
	            digits++;
	            precision--;
	            
	            long mod = mantissa % 5;
	            mantissa /= 5;
	            
	            int modDiv = 1;
	            while (mantissa < MAX_VALUE_DIVIDE_5 && precision > 1) {
	            	precision--;
	            	mantissa<<=1;
	            	modDiv<<=1;
	            }
	            
	            mantissa+=(modDiv * mod)/5;	            
	        }	        
	        
	        // A precision of 0 or below means the normalising shifts overshot, and an unsigned
	        // right shift undoes them.
	        long val2 = precision > 0 ? (mantissa << precision) : (mantissa >>> -precision);
	        len += putLongAsASCIICharSequenceCore(addr, offset + len, val2, tmp, mock);
	        
	        // Pad remaining digits.
			for (int i = 0; i < digits; i++) {
				if (!mock) putASCIIChar(addr, offset + len, '0');
				len++;
			}	        
	    }
	 		
		return len;
	}

	private static final int putDoubleAsASCIICharSequenceCore(long addr, final int offset, long val, int precision, byte[] tmp, boolean mock) {
		final int idx = toByteArray(val, precision, tmp, mock);
		final int len = tmp.length - idx;

		if (!mock) putFrom(addr, offset, tmp, idx, len);
		return len;
	}
	
	/**
	 * Readies this buffer for use with the given length
	 *
	 */
	private final IOBuffer undispose(int length) {
		final ByteBuffer buffer = this.buffer;
		this.length = length;
		this.highwater = length;
		buffer.limit(length);
		
		final int val = ownershipCount.getAndSet(1);
		if (val != 0 && this.pool != null) {
			throw new IllegalStateException("attempt to undispose an IO buffer that's not disposed (val=" + val + ", pool=" + this.pool + ")");
		}
		
		// Only a buffer that came back through dispose has FROMPOOL set, so stats count reuse
		// separately from first allocation.
		if (isFromPool()) {
			IOBuffer.stats.onIOBufferAllocated(true, buffer.capacity());
			setFromPool(false);
		}
		return this;
	}
	
	/**
	 * A length of 0 still yields a 32-byte pooled buffer whose length is 0. The result has one
	 * owner, and each owner must dispose it once.
	 */
	public final static IOBuffer create(int length) {
		if (length < 0) {
			throw new IllegalArgumentException("length must be >= 0");
		}
		
		final int slab = slab(length); 
		IOBuffer buffer;	
		if (slab < 0) {
			buffer = new IOBuffer(length);
		} else {
			buffer = IOBuffer.pools[slab].get(null);
		}
		return buffer.undispose(length);
	}
	
	@Deprecated
	public final static IOBuffer createNative(int length) {
		return create(length);
	}	
	
	/**
	 * Wraps the specified ByteBuffer as an IOBuffer.
	 * 
	 * @param buffer The ByteBuffer to wrap
	 * @return An IOBuffer
	 */
	public final static IOBuffer wrap(final ByteBuffer buffer) {
		// A wrapped buffer has no pool, so its count goes from 0 to 1 without the disposed check.
		return new IOBuffer(buffer).acquire();
	}

	/**
	 * Convenience method to allocate a ByteBuffer using 
	 * IO API opinionated semantics for ByteOrder
	 * 
	 * @param capacity Number of bytes
	 * @param direct True to create a direct memory ByteBuffer
	 * @return A ByteBuffer per the requirement parameters
	 */
	public final static ByteBuffer allocateByteBuffer(int capacity, boolean direct) {		
		return ((direct) ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity)).order(getByteOrder());
	}
	
	/**
	 * Convenience method to wrap a ByteBuffer using 
	 * IO API opinionated semantics for ByteOrder
	 * 
	 * @param array The byte array to use as a backing byte buffer
	 * @param offset The offset in the array where the ByteBuffer should start
	 * @param length The length of the byte buffer
	 * @return A ByteBuffer per the requirement parameters
	 */
	public final static ByteBuffer wrapByteBuffer(byte[] array, int offset, int length) {		
		return ByteBuffer.wrap(array, offset, length).order(getByteOrder());
	}

	
	/**
	 * Convenience method to wrap a ByteBuffer using 
	 * IO API opinionated semantics for ByteOrder
	 * 
	 * @param array The byte array to use as a backing byte buffer
	 * @return A ByteBuffer per the requirement parameters
	 */
	public final static ByteBuffer wrapByteBuffer(byte[] array) {		
		return wrapByteBuffer(array, 0, array.length);
	}

	/**
	 * Check if the native byte order and the configured IO byte order are 
	 * different, and returns the ByteOrder to use with ByteBuffer.order().
	 * If the native byte order and IO byte order are the same, return
	 * the native byte order. Otherwise, return the opposite of the native
	 * byte order. 
	 * 
	 * @return The byte order that should be used with Java ByteBuffer.order().
	 */
	public final static ByteOrder getByteOrder() {
		final ByteOrder nativeOrder = ByteOrder.nativeOrder();
		if (isNativeAndIOByteOrderDifferent) {
			if (nativeOrder == ByteOrder.LITTLE_ENDIAN) {
				return ByteOrder.BIG_ENDIAN;
			} else if (nativeOrder == ByteOrder.BIG_ENDIAN) {
				return ByteOrder.LITTLE_ENDIAN;
			} else {
				// Only big- and little-endian native orders are handled; any other throws.
				throw new IllegalArgumentException("unknown byte order [" + nativeOrder + "]");
			}
		} else {
			return nativeOrder;
		}
	}
	
	/**
	 * May return a different instance. When capacity is short, a new buffer is created and the old
	 * one disposed once, so callers must use the result and drop their reference to the argument.
	 * Length only grows: with enough capacity it becomes max(length, val). Example: capacity 40,
	 * length 10 and val 36 keep the buffer and set its length to 36.
	 */
	public final static IOBuffer ensureCapacity(final IOBuffer buffer, final int val, final boolean initFromExisting) {
		if (buffer == null) return IOBuffer.create(val);
		else if (buffer.getCapacity() >= val)
		{
			ByteBuffer buffer1 = buffer.buffer;
			int max = Math.max(buffer.length, val);
			buffer.length = max;
			buffer.highwater = max;
			buffer1.limit(max);
			return buffer;
		}
		else
		{
			IOBuffer newBuffer = IOBuffer.create(val);
			// The no-wipe setting carries over to the replacement.
			newBuffer.setNoWipe(buffer.isNoWipe());
			if (initFromExisting) buffer.getTo(0, newBuffer, 0, buffer.length);
			IOBuffer.stats.onIOBufferReallocated(newBuffer.getCapacity() - buffer.getCapacity());
			buffer.dispose();
			return newBuffer;
		}
	}
	
	/**
	 * Maps a requested length to the index of the smallest pooled size that holds it, or -1 when
	 * no pool is that large. Each power-of-two range is split into 8 equal steps, and the length
	 * is rounded up to the next step. Example: 100 rounds up to 128, halves to 64 with a step of
	 * 8, and its remainder of 36 needs 5 steps, giving 104, the pool at index 13.
	 */
	public final static int slab(final int val) {
		// Lengths up to 32, including 0, land in the 32-byte pool. Above 2^30,
		// nextHighestPowerOfTwo overflows to a negative value that is not in the table, so the
		// result is -1.
		int x = nextHighestPowerOfTwo(Math.max(SMALLEST_SLAB_SIZE, val));
		if (x > SMALLEST_SLAB_SIZE) {
			x/=2; 
			// x is at least 64 before halving here, so the step is at least 4 and never zero.
			final int subBucketSize = ((x * 2) - x) / 8;
			final int remainderAfter = val - x;
			final int numWholeSubBuckets = (remainderAfter % subBucketSize == 0) ? remainderAfter / subBucketSize : (remainderAfter / subBucketSize) + 1;
			x += (numWholeSubBuckets * subBucketSize);
		}
		// Sizes past the largest pool (30M) are not in the table and give -1, so create allocates
		// an unpooled buffer of exactly that length.
		return slabTable.containsKey(x) ? slabTable.get(x) : -1;
	}
	
	public final static int slabSize(final int val) {
		final int slab = slab(val);
		return (slab >= 0) ? poolFactories[slab].slabSize : val;
	}
	
	public final static int smallestSlabSize() {
		return SMALLEST_SLAB_SIZE;
	}	
	
	public final static int numSlabs() {
		return slabTable.size();
	}
	
	public final static long allocateMemoryBlock(final long length, final boolean zeroout) {
		final long addr = UNSAFE.allocateMemory(length);
		if (zeroout) UNSAFE.setMemory(addr, length, (byte)0x0);
		IOBuffer.stats.onNativeMemoryAllocated(length);
		return addr;
	}

	public final static long allocateMemoryBlock(final long length) {
		return allocateMemoryBlock(length, true);
	}

	/**
	 * Grows a native block to newlength and never shrinks it; an addr of 0 allocates a fresh
	 * block. After reallocation the old address must not be used. Only the bytes past the old
	 * length are zeroed.
	 */
	public final static long ensureMemoryBlockCapacity(final long addr, final long length, final int newlength, final boolean zeroout) {
		if (addr == 0) {
			return allocateMemoryBlock(newlength, zeroout);
		} else if (length < newlength) {
			final long newaddr = UNSAFE.reallocateMemory(addr, newlength);
			if (zeroout) UNSAFE.setMemory(newaddr + length, newlength - length, (byte)0x0);
			IOBuffer.stats.onNativeMemoryReallocated(newlength - length);
			return newaddr;
		} else {
			return addr;
		}
	}
	public final static long ensureMemoryBlockCapacity(final long addr, final long length, final int newlength) {
		return ensureMemoryBlockCapacity(addr, length, newlength, true);
	}
	
	/**
	 * length is used only for statistics; the block is freed whatever its value.
	 */
	public final static void freeMemoryBlock(final long addr, final int length) {
		UNSAFE.freeMemory(addr);
		IOBuffer.stats.onNativeMemoryFreed(length);
	}

	/**
	 * Calculates the number of bytes required to encode this character as UTF8
	 * 
	 * @param c The character to encode as UTF
	 * @return Number of bytes required to encode the character in UTF8
	 */
	public final static int calculateUTF8Length(final char c)
    {
        int c_len = 0;

        if ((c >= 0x0001) && (c <= 0x007F)) {
            c_len = 1;
        } else if (c <= 0x07FF) {
            c_len = 2;
        } else if (!Character.isSurrogate(c)) {
            c_len = 3;
        }
        return c_len;
    }

	/**
	 * Calculates the number of bytes required to encode a character sequence as UTF8; surrogate character pairs are encoded as 4 bytes
	 * 
	 * @param str The CharSequence to encode as UTF
	 * 
	 * @return Number of bytes required to encode the string in UTF8
	 * @exception IllegalArgumentException If the input CharSequence contains an incomplete surrogate character  
	 */
	public final static int calculateUTF8Length(final CharSequence str) { 
        if (str == null) {
            return 0;
        }
        final int strlen = str.length();
        int utflen = 0;
        
        for (int i = 0; i < strlen; i++) {
            final int cutflen = calculateUTF8Length(str.charAt(i));
            // A surrogate adds 4 bytes and skips the next char, which is taken as its partner
            // without checking. A surrogate as the last char throws.
            if (cutflen == 0) {
                if (i == strlen - 1) {
                    throw new IllegalArgumentException("supplied char sequence has an incomplete surrogate character pair");
                }
                // surrogate pairs are encoded as 4 bytes
                utflen+=4;
                i++;
            } else {
                utflen+=cutflen;
            }
        }
        return utflen;
    }	
	
	public final static void putByte(final long addr, final int offset, final byte val) {
		UNSAFE.putByte(null, addr + offset, val);
	}
	
	public final static byte getByte(final long addr, final int offset) {
		return UNSAFE.getByte(null, addr + offset);
	}
	
    public final static int getUnsignedByte(long addr, final int offset) {
    	return getByte(addr, offset) & 0xFF;
    }
    
	public final static void putShort(final long addr, final int offset, final short val) {
		final short v = isNativeAndIOByteOrderDifferent ? Short.reverseBytes(val) : val; 
        UNSAFE.putShort(null, addr + offset, v);
	}
	
	public final static short getShort(final long addr, final int offset) {
		final short val = UNSAFE.getShort(null, addr + offset);
        return isNativeAndIOByteOrderDifferent ? Short.reverseBytes(val) : val;
	}

    public final static int getUnsignedShort(final long addr, final int offset) {
        return getShort(addr, offset) & 0xFFFF;
    }

    
	public final static void putChar(final long addr, final int offset, final char val) {
		final char v = isNativeAndIOByteOrderDifferent ? Character.reverseBytes(val) : val; 
        UNSAFE.putChar(null, addr + offset, v);
	}
 
    public final static int putASCIIChar(final long addr, final int offset, final char val) {
        if (val < 1 || val > 127) throw new IllegalArgumentException("character (" + val + ") a non-ASCII character");
        putByte(addr, offset, (byte)val);
        return 1;
    }
    
    public final static int putUTF8Char(final long addr, final int offset, final char val) {
    	final int utflen = calculateUTF8Length(val);
        if (utflen == 0) throw new IllegalArgumentException(val + " is a surrogate character");
        if (val >= 1 && val <= 127) {
        	putByte(addr, offset, (byte)val);
        	return 1;
        } else if (val <= 0x07FF) {
        	putByte(addr, offset, (byte)(0xC0 | ((val >> 6) & 0x1F)));
        	putByte(addr, offset + 1, (byte)(0x80 | ((val >> 0) & 0x3F)));
            return 2;
        } else {
        	putByte(addr, offset, (byte)(0xE0 | ((val >> 12) & 0x0F)));
        	putByte(addr, offset + 1, (byte)(0x80 | ((val >>  6) & 0x3F)));
        	putByte(addr, offset + 2, (byte)(0x80 | ((val >>  0) & 0x3F)));
        	return 3;
        }
    }	
	
	public final static char getChar(final long addr, final int offset) {
		char val = UNSAFE.getChar(null, addr + offset);
        return isNativeAndIOByteOrderDifferent ? Character.reverseBytes(val) : val;
	}	
	
	/**
	 * The byte is sign-extended, so a byte of 0x80 or more yields a char of 0xFF80 or higher.
	 */
	public final static char getASCIIChar(final long addr, final int offset) {
		return (char)UNSAFE.getByte(null, addr + offset);
	}	
	
	public final static void putInt(final long addr, final int offset, final int val) {
		final int v = isNativeAndIOByteOrderDifferent ? Integer.reverseBytes(val) : val; 
        UNSAFE.putInt(null, addr + offset, v);
	}
	
	public final static int getInt(final long addr, final int offset) {
		final int val = UNSAFE.getInt(null, addr + offset);
        return isNativeAndIOByteOrderDifferent ? Integer.reverseBytes(val) : val;
	}
	
    public final static long getUnsignedInt(long addr, final int offset) {
        return getInt(addr, offset) & 0xFFFFFFFFL;
    }
	
	public final static void putFloat(final long addr, final int offset, final float val) {
        if (isNativeAndIOByteOrderDifferent)
            UNSAFE.putInt(null, addr + offset, Integer.reverseBytes(Float.floatToRawIntBits(val)));
        else UNSAFE.putFloat(null, addr + offset, val);
	}
	
	public final static float getFloat(final long addr, final int offset) {
        if (isNativeAndIOByteOrderDifferent)
            return Float.intBitsToFloat(Integer.reverseBytes(UNSAFE.getInt(null, addr + offset)));
        return UNSAFE.getFloat(null, addr + offset);
	}	
	
	public final static void putLong(final long addr, final int offset, final long val) {
        final long v = isNativeAndIOByteOrderDifferent ? Long.reverseBytes(val) : val; 
        UNSAFE.putLong(null, addr + offset, v);
	}
	
	public final static int calcLongAsASCIICharSequenceLength(final long val) {
		return calcLongAsASCIICharSequenceLengthCore(val);
	}

	public final static int putLongAsASCIICharSequence(final long addr, final int offset, final long val, final boolean mock) {
		return putLongAsASCIICharSequenceCore(addr, offset, val, numByteArray.get(), mock);
	}
	
	public final static int putLongAsASCIICharSequence(final long addr, final int offset, final long val) {
		return putLongAsASCIICharSequence(addr, offset, val, false);
	}	
	
	public final static long getLong(final long addr, final int offset) {
		final long val = UNSAFE.getLong(null, addr + offset);
        return isNativeAndIOByteOrderDifferent ? Long.reverseBytes(val) : val;
	}	
	
	/**
	 * Parses digits up to terminationMarker and throws if the absolute offset limit is reached
	 * first; limit is an end offset, not a count. parsedCount.value includes the marker. A '-'
	 * anywhere sets the sign, and the accumulation has no overflow check. Example: "-42|" with '|'
	 * gives -42 and a count of 4.
	 */
	public final static long getLongFromASCIICharSequence(long addr, int offset, char terminationMarker, int limit, ParsedCount parsedCount) {
		long num = 0L;
		boolean negative = false;
		boolean successfulParse = false;
		parsedCount.value = 0;
		while ((offset + parsedCount.value) < limit) {
			int b = getUnsignedByte(addr, offset + (parsedCount.value++));
			if (b >= '0' && b <= '9') {
				num = num * 10 + b - '0';	
			} else if (b == '-') {
				negative = true;
			} else if (b == terminationMarker) {
				successfulParse = true;
				break;
			} else {
				throw new RuntimeException("encountered illegal character '"+ (char)b + "'");
			}
		}
		
		if (successfulParse) {
			return negative ? -num : num;
		} else {
			throw new RuntimeException("missing termination character '"+ terminationMarker + "'");
		}	
	}
	
	public final static void putDouble(final long addr, final int offset, final double val) {
		if (isNativeAndIOByteOrderDifferent)
            UNSAFE.putLong(null, addr + offset, Long.reverseBytes(Double.doubleToRawLongBits(val)));
		else UNSAFE.putDouble(null, addr + offset, val);
	}
	
	public final static double getDouble(final long addr, final int offset) {
        if (isNativeAndIOByteOrderDifferent)
            return Double.longBitsToDouble(Long.reverseBytes(UNSAFE.getLong(null, addr + offset)));
        return UNSAFE.getDouble(null, addr + offset);
	}

	/**
	 * Writes val rounded half-up to at most precision fraction digits, drops trailing zeros, and
	 * returns the byte count. A negative precision is treated as 0, and one above 18 throws
	 * because 10^19 does not fit in a long. Examples: 3.14159 at precision 2 gives "3.14", 1.5 at
	 * precision 3 gives "1.5", and 2.0 at precision 1 gives "2".
	 */
	public final static int putDoubleAsASCIICharSequence(final long addr, final int offset, double val, int precision, final boolean mock) {
		final byte[] tmp = numByteArray.get();
		int len = 0;

		if (precision < 0) {
			precision = 0;
		}
		
		final long power10 = power10(precision);
		if (power10 < 0) {
			throw new RuntimeException("unsupported precision '" + precision + "'");
		}
		
		// The sign is written here and the value made positive, because the fixed-point formatter
		// only handles non-negative values. -0.0 is not below 0.0 and prints without a sign.
		if (val < 0.0) {
			val = -val;
			if (!mock) putASCIIChar(addr, offset + len, '-');
			len++;
		}

		final double valf = (val * power10);
		// When the scaled value does not fit in a long, the shortest-round-trip formatter is used
		// and precision is ignored. Infinities take this path.
		if (valf > Long.MAX_VALUE || valf < -Long.MAX_VALUE) {
			len += putDoubleAsASCIICharSequenceCore(addr, offset + len, val, tmp, mock);
		} else {
			// Adding 0.5 before truncation rounds half-up, since the value is already
			// non-negative.
			long l = (long) (valf + 0.5);
			// Trailing zeros are stripped while more than one fraction digit remains. Example:
			// 1500 at precision 3 becomes 15 at precision 1.
			while (precision > 1 && (l % 10) == 0) {
				l /= 10;
				precision--;
			}
			// Here precision is at most 1 and the last digit is zero, so dividing by 10 drops a
			// lone ".0". The +5 cannot change the quotient of a multiple of 10.
			if (precision > 0 && (l % 10) == 0) {
				l = (l + 5) / 10;
				precision--;
			}
			if (precision > 0) {
				len += putDoubleAsASCIICharSequenceCore(addr, offset + len, l, precision, tmp, mock);			
			} else {
				len += putLongAsASCIICharSequenceCore(addr, offset + len, l, tmp, mock);			
			}
		}
		return len;
	}
	
	public final static int putDoubleAsASCIICharSequence(final long addr, final int offset, double val, int precision) {
		return putDoubleAsASCIICharSequence(addr, offset, val, precision, false);
	}

	public final static double getDoubleFromASCIICharSequence(final long addr, final int offset, final char terminationMarker, final int limit, final ParsedCount parsedCount) {
		long value = 0;
		int exp = 0;

		boolean negative = false;
		// Starting at Integer.MIN_VALUE keeps decimalPlaces non-positive for digits before a '.'.
		// A value with no '.' is therefore never divided by a power of ten.
		int decimalPlaces = Integer.MIN_VALUE;
		boolean successfulParse = false;
		parsedCount.value = 0;		
		
		// '-' is recognised only as the very first byte.
		if (getUnsignedByte(addr, offset) == '-') {
			negative = true;
			parsedCount.value++;
		}
		
		while ((offset + parsedCount.value) < limit) {
			int ch = getUnsignedByte(addr, offset + (parsedCount.value++));
			if (ch >= '0' && ch <= '9') {
				// Before a *10 that could overflow, value is halved and exp raised, so low-order
				// bits are dropped instead of the value wrapping.
				while (value >= MAX_VALUE_DIVIDE_10) {
					value >>>= 1;
					exp++;
				}
				value = value * 10 + ch - '0';
				decimalPlaces++;
			} else if (ch == '.') {
				decimalPlaces = 0;
			} else if (ch == terminationMarker) {
				successfulParse = true;
				break;
			} else {
				throw new RuntimeException("encountered illegal character '"+ (char)ch + "'");
			}				
		}
		
		if (successfulParse) {
			return toDouble(value, exp, negative, decimalPlaces);
		} else {
			throw new RuntimeException("missing termination character '"+ terminationMarker + "'");
		}			
	}		
	
	private static final long power10(int i) {
		if (i < 0 || i >= TENS.length) return -1;
		else return TENS[i];
	}
	
	public final static int putASCIICharSequence(final long addr, final int offset, final CharSequence val, final int start, final int end) {
		if (end - start == 0) {
			return 0;
		} else {
			int pos = offset;
			int i = start;
		    for (;i < end; i++) {
				final int c = val.charAt(i);
				// A non-ASCII char throws after the chars before it have already been written.
				if (c < 1 || c > 127) {
					throw new IllegalArgumentException("character sequence contains a non-ASCII character (idx=" + i + ", val=" + c + ")");
				}
				IOBuffer.putByte(addr, pos++, (byte)c);
		    }
			return (end - start);
		}
	}

	public final static int putASCIICharSequence(final long addr, final int offset, final CharSequence val) {
		if (val == null) return 0;
		else return putASCIICharSequence(addr, offset, val, 0, val.length());
	}
	
	public final static String getASCIICharSequence(final long addr, final int offset, final int len) {
		StringBuilder sb = getStringBuilder(len);
		for (int i = 0; i < len; i++) {
			// As in getASCIIChar, bytes of 0x80 or more become chars of 0xFF80 or higher.
			sb.append((char)getByte(addr, offset + i));
		}		
		return sb.toString();
	}
	
	/**
	 * Returns utflen as given, not a count of bytes written, so utflen must equal the encoded
	 * length of what is written; a utflen of 0 writes nothing. The first loop copies plain ASCII
	 * bytes until the first other char.
	 */
	final static int putUTF8CharSequence(long addr, int offset, CharSequence val, final int utflen, final int start, final int end) {
        if (utflen != 0) {
    		int pos = offset;
            int i = 0;
            for (i = start; i < end; i++) {
                final char c = val.charAt(i);
                if (!((c >= 0x0001) && (c <= 0x007F))) {
                    break;
                }
                IOBuffer.putByte(addr, pos++, (byte) c);
            }

            for (; i < end; i++) {
                final char c = val.charAt(i);

                if ((c >= 0x0001) && (c <= 0x007F)) {
                	IOBuffer.putByte(addr, pos++, (byte) c);
                } else if (c <= 0x07FF) {
                	IOBuffer.putByte(addr, pos++, (byte) (0xC0 | ((c >> 6) & 0x1F)));
                	IOBuffer.putByte(addr, pos++, (byte) (0x80 | ((c >> 0) & 0x3F)));
                } else if (Character.isSurrogate(c)) { 
                	// surrogate pairs are encoded as a single 4 byte code point
                	if (i == end - 1) {
                		throw new IllegalArgumentException("supplied char sequence has an incomplete surrogate character pair");
                	}
                	i++;
                    final int uc = Character.toCodePoint (c, val.charAt (i));
                    IOBuffer.putByte(addr, pos++, (byte) (0xF0 | ((uc >> 18) & 0x07)));
                    IOBuffer.putByte(addr, pos++, (byte) (0x80 | ((uc >> 12) & 0x3F)));
                    IOBuffer.putByte(addr, pos++, (byte) (0x80 | ((uc >> 6) & 0x3F)));
                    IOBuffer.putByte(addr, pos++, (byte) (0x80 | ((uc >> 0) & 0x3F)));
                } else {
                	IOBuffer.putByte(addr, pos++, (byte) (0xE0 | ((c >> 12) & 0x0F)));
                	IOBuffer.putByte(addr, pos++, (byte) (0x80 | ((c >> 6) & 0x3F)));
                	IOBuffer.putByte(addr, pos++, (byte) (0x80 | ((c >> 0) & 0x3F)));
                }
            }     
        }
        return utflen;
	}	
	
	public final static int putUTF8CharSequence(final long addr, final int offset, final CharSequence val, final int start, final int end) {
		return putUTF8CharSequence(addr, offset, val, calculateUTF8Length(val.subSequence(start, end)), start, end);
	}
	
	
	public final static int putUTF8CharSequence(final long addr, final int offset, final CharSequence val) {
		return putUTF8CharSequence(addr, offset, val, calculateUTF8Length(val), 0, val.length());
	}
	
	/**
	 * Decodes len bytes: sequences of 1 to 3 bytes give one char, and 4-byte sequences give a
	 * surrogate pair. Malformed input throws a RuntimeException wrapping a UTFDataFormatException.
	 * The text lives in a per-thread builder and is copied out by toString.
	 */
	public final static String getUTF8CharSequence(final long addr, final int offset, final int len) {
		try {
			int c;
			int pos = 0;
			final StringBuilder sb = getStringBuilder(len);

			while (pos < len) {
				c = getByte(addr, offset + pos);
				// The fast loop appends bytes below 0x80 directly and hands off at the first byte
				// with its top bit set.
				if (c < 0) {
					break;
				}
				pos++;
				sb.append((char) c);
			}

			while (pos < len) {
				c = getUnsignedByte(addr, offset + pos);
				pos++;
				// c >> 4 is the top nibble. 0 to 7 start one-byte, 12 and 13 two-byte, 14
				// three-byte and 15 four-byte sequences; 8 to 11 are continuation bytes and cannot
				// start a character.
				switch (c >> 4) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					/* 0xxxxxxx */
					sb.append((char) c);
					break;
				case 12:
				case 13: {
					/* 110x xxxx 10xx xxxx */
					if (pos == len) {
						throw new UTFDataFormatException("malformed input: partial character at end");
					}
					int c2 = getUnsignedByte(addr, offset + pos);
					pos++;
					if ((c2 & 0xC0) != 0x80) {
						throw new UTFDataFormatException("malformed input around byte " + pos);
					}
					sb.append((char) (((c & 0x1F) << 6) | (c2 & 0x3F)));
					break;
				}
				case 14: {
					/* 1110 xxxx 10xx xxxx 10xx xxx */
					if (pos == len) {
						throw new UTFDataFormatException("malformed input: partial character at end");
					}
					int c2 = getUnsignedByte(addr, offset + pos);
					pos++;
					if (pos == len) {
						throw new UTFDataFormatException("malformed input: partial character at end");
					}
					int c3 = getByte(addr, offset + pos);
					pos++;
					if (((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80)) {
						throw new UTFDataFormatException("malformed input around byte " + (pos - 1));
					}
					sb.append((char) (((c & 0x0F) << 12) | ((c2 & 0x3F) << 6) | ((c3 & 0x3F) << 0)));
					break;
				}
                case 15: {
                      if (pos == len) {
                          throw new UTFDataFormatException("malformed input: partial character at end");
                       }
                       int c2 = getUnsignedByte(addr, offset + pos);
                       pos++;
                       if (pos == len) {
                          throw new UTFDataFormatException("malformed input: partial character at end");
                       }
                       int c3 = getUnsignedByte(addr, offset + pos);
                       pos++;
                       if (pos == len) {
                          throw new UTFDataFormatException("malformed input: partial character at end");
                       }
                       int c4 = getByte(addr, offset + pos);
                       pos++;
                       if ((c2 & 0xC0) != 0x80 || (c3 & 0xC0) != 0x80 || (c4 & 0xC0) != 0x80) {
                          throw new UTFDataFormatException("malformed input around byte " + (pos - 1));
                       }
                       int uc = (((c & 0x07) << 18) |
                                 ((c2 & 0x3F) << 12) |
                                 ((c3 & 0x3F) << 6) |
                                 (c4 & 0x3F));
                       sb.append(Character.highSurrogate(uc));
                          sb.append(Character.lowSurrogate(uc));
                          break;
                }
				default:
					/* 10xx xxxx */
					throw new UTFDataFormatException("malformed input around byte " + --pos);
				}
			}
			return sb.toString();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
    /**
     * A negative value takes 5 bytes because all 32 bits are encoded unsigned.
     */
    public final static int varint32SerializedLength(final int val) {
        if ((val & (0xffffffff <<  7)) == 0) return 1;
        if ((val & (0xffffffff << 14)) == 0) return 2;
        if ((val & (0xffffffff << 21)) == 0) return 3;
        if ((val & (0xffffffff << 28)) == 0) return 4;
        return 5;
    }
	
	/**
	 * Emits 7 bits per byte, low group first, with the top bit set on every byte but the last. The
	 * unsigned shift makes negative values end after 5 bytes. Example: 300 is written as 0xAC 0x02
	 * and 2 is returned.
	 */
	public final static int putVarint32(final long addr, final int offset, int val) {
		int len = 0;
		while(true) {
			if ((val & ~0x7F) == 0) {
				putByte(addr, offset + len, (byte) val);
				len++;
				return len;
			} else {
				putByte(addr, offset + len, (byte) ((val & 0x7F) | 0x80));
				val >>>= 7;
				len++;
			}
		}
	}
	
	/**
	 * Reads up to 5 bytes. If the fifth still has its top bit set, up to 5 more bytes are skipped,
	 * so 10-byte encodings of sign-extended values are accepted and truncated to 32 bits.
	 * deserializeLength.value ends as the number of bytes consumed.
	 */
	public final static int getVarint32(final long addr, final int offset, final VarintDeserializeLength deserializeLength) {
        deserializeLength.value = 0;
        byte tmp = getByte(addr, offset + deserializeLength.value++);
        if (tmp >= 0) {
            return tmp;
        }
        int result = tmp & 0x7f;
        if ((tmp = getByte(addr, offset + deserializeLength.value++)) >= 0) {
            result |= tmp << 7;
        } else {
            result |= (tmp & 0x7f) << 7;
            if ((tmp = getByte(addr, offset + deserializeLength.value++)) >= 0) {
                result |= tmp << 14;
            } else {
                result |= (tmp & 0x7f) << 14;
                if ((tmp = getByte(addr, offset + deserializeLength.value++)) >= 0) {
                    result |= tmp << 21;
                } else {
                    result |= (tmp & 0x7f) << 21;
                    // Only the low 4 bits of the fifth byte fit above bit 28; the rest shift out
                    // of the int.
                    result |= (tmp = getByte(addr, offset + deserializeLength.value++)) << 28;
                    if (tmp < 0) {
                        // Discard upper 32 bits.
                        for (int i = 0; i < 5; i++) {
                            if (getByte(addr, offset + deserializeLength.value++) >= 0) {
                            	return result;
                            }
                        }
                        throw new IllegalArgumentException("address does not contain a serialized varint");
                    }
                }
            }
        }
        return result;
	}

    /**
     * Returns the byte count putVarint64 would write: 10 for any negative value, otherwise a
     * binary search on the highest set bit. Examples: 300 gives 2 and 2^35 gives 6.
     */
    public final static int varint64SerializedLength(long val) {
        if ((val & (0xffffffffffffffffL <<  7L)) == 0) return 1;
        if (val < 0L) return 10;
        int n = 2;
        if ((val & (0xffffffffffffffffL << 35L)) != 0L) { n += 4; val >>>= 28; }
        if ((val & (0xffffffffffffffffL << 21L)) != 0L) { n += 2; val >>>= 14; }
        if ((val & (0xffffffffffffffffL << 14L)) != 0L) { n++; }
        return n;
    }

	public final static int putVarint64(final long addr, final int offset, long val) {
		int len = 0;
		while(true) {
			if ((val & ~0x7F) == 0) {
				putByte(addr, offset + len, (byte) val);
				len++;
				return len;
			} else {
				putByte(addr, offset + len, (byte) ((val & 0x7F) | 0x80));
				val >>>= 7;
				len++;
			}
		}
	}
	
	/**
	 * Reads up to 10 bytes, at shifts 0 through 63 in steps of 7, and throws if none of them ends
	 * the value.
	 */
	public final static long getVarint64(final long addr, final int offset, final VarintDeserializeLength deserializeLength) {
        deserializeLength.value = 0;
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            final byte b = getByte(addr, offset + deserializeLength.value++);
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new IllegalArgumentException("address does not contain a serialized varint");
	}
	
    public final static void putFrom(final long addr, final int offset, final byte[] array, final int arrayoffset, final int numelem) {
    	if (numelem == 0) {
    		return;
    	}
    	UNSAFE.copyMemory(array, BYTES_OFFSET + arrayoffset, null, addr + offset, (numelem) * 1);
    }
    
    public final static void getTo(final long addr, final int offset, final byte[] array, final int arrayoffset, final int numelem) {
    	if (numelem == 0) {
    		return;
    	}
    	UNSAFE.copyMemory(null, addr + offset, array, BYTES_OFFSET + arrayoffset, (numelem) * 1);
    }
    
    public final static void putFrom(final long addr, final int offset, final short[] array, final int arrayoffset, final int numelem) {
    	if (numelem == 0) {
    		return;
    	}
        // When IO and native orders differ, each element is swapped on its own; otherwise the
        // bytes are copied in bulk. Both paths must give the same layout in memory.
        if (isNativeAndIOByteOrderDifferent) {
        	for (int i = 0; i < numelem; i++) {
        		putShort(addr, offset + (i*2), array[arrayoffset + i]);
        	}
        } else {
        	UNSAFE.copyMemory(array, SHORTS_OFFSET + arrayoffset * 2L, null, addr + offset, (numelem) * 2);
        }
    }
    
    public final static void getTo(final long addr, final int offset, final short[] array, final int arrayoffset, final int numelem) {
    	if (numelem == 0) {
    		return;
    	}
        if (isNativeAndIOByteOrderDifferent) {
        	for (int i = 0; i < numelem; i++) {
        		array[arrayoffset + i] = getShort(addr, offset + (i*2));
        	}
        } else {
        	UNSAFE.copyMemory(null, addr + offset, array, SHORTS_OFFSET + arrayoffset * 2L, (numelem) * 2);
        }
    }
    
    public final static void putFrom(final long addr, final int offset, final char[] array, final int arrayoffset, final int numelem) {
    	if (numelem == 0) {
    		return;
    	}
        if (isNativeAndIOByteOrderDifferent) {
        	for (int i = 0; i < numelem; i++) {
        		putChar(addr, offset + (i*2), array[arrayoffset + i]);
        	}
        } else {
        	UNSAFE.copyMemory(array, CHARS_OFFSET + arrayoffset * 2L, null, addr + offset, (numelem) * 2);
        }
    }
    
    public final static void getTo(final long addr, final int offset, final char[] array, final int arrayoffset, final int numelem) {
    	if (numelem == 0) {
    		return;
    	}
        if (isNativeAndIOByteOrderDifferent) {
        	for (int i = 0; i < numelem; i++) {
        		array[arrayoffset + i] = getChar(addr, offset + (i*2));
        	}
        } else {
        	UNSAFE.copyMemory(null, addr + offset, array, CHARS_OFFSET + arrayoffset * 2L, (numelem) * 2);
        }
    }
    
    public final static void putFrom(final long addr, final int offset, final int[] array, final int arrayoffset, final int numelem) {
    	if (numelem == 0) {
    		return;
    	}
        if (isNativeAndIOByteOrderDifferent) {
        	for (int i = 0; i < numelem; i++) {
        		putInt(addr, offset + (i*4), array[arrayoffset + i]);
        	}
        } else {
        	UNSAFE.copyMemory(array, INTS_OFFSET + arrayoffset * 4L, null, addr + offset, (numelem) * 4);
        }
    }
    
    public final static void getTo(final long addr, final int offset, final int[] array, final int arrayoffset, final int numelem) {
    	if (numelem == 0) {
    		return;
    	}
        if (isNativeAndIOByteOrderDifferent) {
        	for (int i = 0; i < numelem; i++) {
        		array[arrayoffset + i] = getInt(addr, offset + (i*4));
        	}
        } else {
        	UNSAFE.copyMemory(null, addr + offset, array, INTS_OFFSET + arrayoffset * 4L, (numelem) * 4);
        }
    }
    
    public final static void putFrom(final long addr, final int offset, final float[] array, final int arrayoffset, final int numelem) {
    	if (numelem == 0) {
    		return;
    	}    	
        if (isNativeAndIOByteOrderDifferent) {
        	for (int i = 0; i < numelem; i++) {
        		putFloat(addr, offset + (i*4), array[arrayoffset + i]);
        	}
        } else {
        	UNSAFE.copyMemory(array, FLOATS_OFFSET + arrayoffset * 4L, null, addr + offset, (numelem) * 4);
        }
    }
    
    public final static void getTo(final long addr, final int offset, final float[] array, final int arrayoffset, final int numelem) {
    	if (numelem == 0) {
    		return;
    	}    	
        if (isNativeAndIOByteOrderDifferent) {
        	for (int i = 0; i < numelem; i++) {
        		array[arrayoffset + i] = getFloat(addr, offset + (i*4));
        	}
        } else {
        	UNSAFE.copyMemory(null, addr + offset, array, FLOATS_OFFSET + arrayoffset * 4L, (numelem) * 4);
        }
    }
        
    public final static void putFrom(final long addr, final int offset, final long[] array, final int arrayoffset, final int numelem) {
    	if (numelem == 0) {
    		return;
    	}    	
        if (isNativeAndIOByteOrderDifferent) {
        	for (int i = 0; i < numelem; i++) {
        		putLong(addr, offset + (i*8), array[arrayoffset + i]);
        	}
        } else {
        	UNSAFE.copyMemory(array, LONGS_OFFSET + arrayoffset * 8L, null, addr + offset, (numelem) * 8);
        }
    }
    
    public final static void getTo(final long addr, final int offset, final long[] array, final int arrayoffset, final int numelem) {
    	if (numelem == 0) {
    		return;
    	}    	
        if (isNativeAndIOByteOrderDifferent) {
        	for (int i = 0; i < numelem; i++) {
        		array[arrayoffset + i] = getLong(addr, offset + (i*8));
        	}
        } else {
        	UNSAFE.copyMemory(null, addr + offset, array, LONGS_OFFSET + arrayoffset * 8L, (numelem) * 8);
        }
    }
    
    public final static void putFrom(final long addr, final int offset, final double[] array, final int arrayoffset, final int numelem) {
    	if (numelem == 0) {
    		return;
    	}    	
        if (isNativeAndIOByteOrderDifferent) {
        	for (int i = 0; i < numelem; i++) {
        		putDouble(addr, offset + (i*8), array[arrayoffset + i]);
        	}
        } else {
        	UNSAFE.copyMemory(array, DOUBLES_OFFSET + arrayoffset * 8L, null, addr + offset, (numelem) * 8);
        }
    }
    
    public final static void getTo(final long addr, final int offset, final double[] array, final int arrayoffset, final int numelem) {
    	if (numelem == 0) {
    		return;
    	} else if (isNativeAndIOByteOrderDifferent) {
        	for (int i = 0; i < numelem; i++) {
        		array[arrayoffset + i] = getDouble(addr, offset + (i*8));
        	}
        } else {
        	UNSAFE.copyMemory(null, addr + offset, array, DOUBLES_OFFSET + arrayoffset * 8L, (numelem) * 8);
        }
    }

    public final static void putFrom(final long addr, final int offset, final ByteBuffer buffer, final int bufferOffset, final int len) {
    	if (len == 0) {
    		return;
    	}    	
    	// A heap buffer is addressed as its backing array plus the array base offset and its
    	// arrayOffset, a direct one by its native address. The buffer's position is not changed.
    	final long bufaddr = buffer.isDirect() ? UtlBuffer.getNativeBufferAddress(buffer) : BYTES_OFFSET + buffer.arrayOffset();
    	final Object bufobj = buffer.isDirect() ? null : buffer.array();
        UNSAFE.copyMemory(bufobj, bufaddr + bufferOffset, null, addr + offset, len);
    }

    public final static void putFrom(final long addr, final int offset, final ByteBuffer buffer) {
    	putFrom(addr, offset, buffer, buffer.position(), buffer.remaining());
    }
       
    public final static void getTo(final long addr, final int offset, final ByteBuffer buffer, final int bufferOffset, final int len) {
    	if (len == 0) {
    		return;
    	}    	
    	final long bufaddr = buffer.isDirect() ? UtlBuffer.getNativeBufferAddress(buffer) : BYTES_OFFSET + buffer.arrayOffset();
    	final Object bufobj = buffer.isDirect() ? null : buffer.array();
        UNSAFE.copyMemory(null, addr + offset, bufobj, bufaddr + bufferOffset, len);
    }
    
    public final static void getTo(final long addr, final int offset, final ByteBuffer buffer, final int len) {
    	getTo(addr, offset, buffer, buffer.position(), len);
    }
    
    public final static void copy(final long src, final int srcoff, final long dest, final int destoff, final int len) {
    	if (len == 0) {
    		return;
    	}    	
    	UNSAFE.copyMemory(null, src + srcoff, null, dest + destoff, len);
    }
    
    /**
     * Zeroes len bytes by copying from the zero page, in page-sized chunks when len is a page or
     * more. The last chunk is trimmed with min.
     */
    public final static void wipe(final long addr, final int addroff, final int len) {
        if (len < WIPE_BUFFER_SIZE) {
            UNSAFE.copyMemory(WIPE_BUFFER_ADDRESS, addr + addroff, len);
        } else {
            for (int wiped = 0; wiped < len; wiped += WIPE_BUFFER_SIZE) {
                UNSAFE.copyMemory(WIPE_BUFFER_ADDRESS, addr + addroff + wiped, Math.min(WIPE_BUFFER_SIZE, len - wiped));
            }                    
        }
    }
    
    /**
     * Output is "[addr]<hex>" with a space after every 4 bytes. A zero address prints no bytes.
     */
    public final static String dump(final long addr, final int offset, final int len) {
		final StringBuilder str = new StringBuilder();
		str.append("[");
		str.append(addr);
		str.append("]");
		str.append("<");
		if (addr != 0) {
			for (int i = offset; i < (offset + len); i++) {
				String hexStr = Integer.toHexString(0xFF & getByte(addr, i));
				str.append(hexStr.length() == 1 ? "0" + hexStr : hexStr);
				if ((i - offset + 1) % 4 == 0 && i < (offset + len - 1)) {
					str.append(" ");
				}
			}
		}		
		str.append(">");
		return str.toString();
    }	
    
    /**
     * Returns a copy of this IO buffer
     * 
     * @return An IOBuffer that is a copy of this one
     */
    public final IOBuffer copy() {
    	// Only length bytes are copied, and the copy has its own single owner.
    	IOBuffer copy = create(this.length);
    	copy(getNativeAddress(), 0, copy.getNativeAddress(), 0, this.length);
    	return copy;
    }
    
	final private ByteBuffer buffer;
	final private AtomicInteger ownershipCount;
	
	private int length;
	private int highwater;
	private UtlPool<IOBuffer> pool;	
	
	private byte flags;
	private static final byte FLG_NOWIPE = 0x00000001;
	private static final byte FLG_TAKEN = 0x00000002;
	private static final byte FLG_FROMPOOL = 0x00000004;
	private static final byte FLG_WRAPPED = 0x00000008;
	
	private final void setNoWipe(boolean val) {
		if (val) flags |= FLG_NOWIPE;
		else flags &= ~FLG_NOWIPE;
	}
	
	private final boolean isNoWipe() {
		return (flags & FLG_NOWIPE) != 0;
	}

	private final void setTaken(boolean val) {
		if (val) flags |= FLG_TAKEN;
		else flags &= ~FLG_TAKEN;
	}
	
	private final boolean isTaken() {
		return (flags & FLG_TAKEN) != 0;
	}

	private final void setFromPool(boolean val) {
		if (val) flags |= FLG_FROMPOOL;
		else flags &= ~FLG_FROMPOOL;
	}
	
	private final boolean isFromPool() {
		return (flags & FLG_FROMPOOL) != 0;
	}

    private final void setWrapped(final boolean val) {
        if (val) flags |= FLG_WRAPPED;
        else flags &= ~FLG_WRAPPED;
    }
    
    private final boolean isWrapped() {
        return (flags & FLG_WRAPPED) != 0;
    }
	
	/**
	 * Sets the IO byte order on the caller's ByteBuffer itself. Length and highwater start at its
	 * capacity, and the buffer has no pool.
	 */
	private IOBuffer(final ByteBuffer buffer) {
		this.buffer = buffer;
		this.buffer.order(getByteOrder());
		this.ownershipCount = new AtomicInteger(0);
		this.highwater = this.length = buffer.capacity();
        setWrapped(true);
	}
		
	/**
	 * Length and highwater stay 0 until undispose sets them.
	 */
	private IOBuffer(int capacity) {
		this.buffer = allocateByteBuffer(capacity, true);
		this.ownershipCount = new AtomicInteger(0);
		stats.onIOBufferAllocated(false, capacity);
	}
	
	/**
	 * Returns the number of bytes the buffer is configured for 
	 * 
	 * @return The number of bytes the buffer is configured for 
	 */
	public final int getLength() {
		return this.length;
	}

	/**
	 * Returns the capacity of the buffer 
	 * 
	 * @return The number of bytes the buffer contains
	 */
	public final int getCapacity() {
		return this.buffer.capacity();
	}

	/**
	 * Take the underlying buffer to perform operations on it. getBufferUnsafe() and dispose()
	 * will throw IllegalStateExceptions for the duration of the take. 
	 * 
	 * @return The underlying ByteBuffer
	 * 
	 * @exception IllegalStateException If the buffer is already taken
	 */
	public final ByteBuffer takeBuffer() {
		if (isTaken()) throw new IllegalStateException("buffer already taken");
		setTaken(true);
		return buffer;
	}

	/**
	 * Releases the buffer acquired by takeBuffer(), enabling operations that
	 * interact with the underlying ByteBuffer
	 * 
	 * @return This IOBuffer
	 * 
	 * @exception IllegalStateException If the buffer is not taken
	 */
	public final IOBuffer releaseBuffer() {
		if (!isTaken()) throw new IllegalStateException("buffer not taken");
		setTaken(false);
		// Position and limit are reset because the holder may have moved them while the buffer was
		// taken.
		buffer.position(0).limit(length);		
		return this;
	}

	/**
	 * Returns the underlying ByteBuffer without taking it ... this is potentially
	 * unsafe, but remains for compatibility purposes
	 * 
	 * @return The underlying ByteBuffer
	 * 
	 * @exception IllegalStateException If the buffer is already taken
	 */
	public final ByteBuffer getBufferUnsafe() {
		if (isTaken()) throw new IllegalStateException("operation not permitted while buffer is taken");
		return buffer;
	}
	
	/**
	 * Returns the underlying ByteBuffer. Note that code that uses this 
	 * buffer outside of the IO API may not adhere to buffer
	 * taking semantics
	 * 
	 * @return The underlying ByteBuffer
	 * 
	 * @deprecated Use getBufferUnsafe() or takeBuffer() instead
	 */
	@Deprecated
	public final ByteBuffer getBuffer() {
		return buffer;
	}
	
	/**
	 * Returns this instance so that it can be passed in to methods that take the iobuffer
	 * 
	 * @deprecated there's now a get/putFrom/ToIOBuffer equivalent that works
	 * 
	 * @return This IOBuffer
	 */
	@Deprecated
	public final IOBuffer getIOBuffer() {
		return this;
	}

    /**
     * Returns the address of the buffer's contents in native memory
     * 
     * @return the address of the buffer's contents in native memory
     */
    public final long getNativeAddress() {
    	return UtlBuffer.getNativeBufferAddress(buffer);    	
    }
	
    /**
     * Tells the buffer not to perform a cleansing wipe on the buffer when it is reinitialized. Use this
     * method with extreme care. The wipe ensures that memory allocated for this(these) buffer(s)
     * is/are cleansed of data after use, avoiding cross-talk.
     * 
     * @return This IOBuffer
     */
    public final IOBuffer setNoWipe() {
    	setNoWipe(true);
    	return this;
    }

    /**
     * Writes a byte to the specified offset in native memory. No bounds
     * checking is performed
     * 
     * @param offset The offset of the byte
     * @param val The value to write
     */
	public final void putByte(final int offset, final byte val) {
		putByte(getNativeAddress(), offset, val);
	}
	
    /**
     * Returns a byte at the specified offset from native memory
     * 
     * No bounds checking is performed
     * @param offset The byte offset to read the value from
     * @return The byte at the specified offset
     */
	public final byte getByte(final int offset) {
		return getByte(getNativeAddress(), offset);
	}

    /**
     * Returns an unsigned byte at the specified offset from native memory as an integer. No
     * bounds checking is performed
     * 
     * @param offset The byte offset to read from
     * @return An unsigned byte
     */
	public final int getUnsignedByte(final int offset) {
		return getUnsignedByte(getNativeAddress(), offset);
	}
	
	/**
	 * Writes a short to the specified offset in native memory. No bounds
	 * checking is performed
	 * 
	 * @param offset The short offset
	 * @param val The value to write
	 */
	public final void putShort(final int offset, final short val) {
		putShort(getNativeAddress(), offset, val);
	}

    /**
     * Returns a short at the specified offset from native memory
     * 
     * No bounds checking is performed
     * @param offset The short offset
     * @return The short at the specified offset
     */
	public final short getShort(final int offset) {
		return getShort(getNativeAddress(), offset);
	}	

	/**
	 * Returns an unsigned short at the specified offset from native memory as an integer. No
	 * bounds checking is performed
	 * 
	 * @param offset The short offset to read the value from
	 * @return The unsigned short value at the specified offset in the buffer
	 */
	public final int getUnsignedShort(final int offset) {
		return getUnsignedShort(getNativeAddress(), offset);
	}	
	
	/**
	 * Writes a char to the specified offset in native memory. No bounds
	 * checking is performed
	 * 
	 * @param offset The offset of the char
	 * @param val The value to write
	 */
	public final void putChar(final int offset, final char val) {
		putChar(getNativeAddress(), offset, val);
	}
 
	/**
	 * Writes an ASCII encoded char into the specified native memory buffer. No bounds
	 * checking is performed
	 * 
	 * @param offset The byte offset to write to
	 * @param val The value to write
     * 
     * @return The number of bytes written
	 */
    public final int putASCIIChar(final int offset, final char val) {
    	return putASCIIChar(getNativeAddress(), offset, val);
    }
    
    /**
     * Writes a UTF8 encoded char into the specified native memory buffer. No bounds
     * checking is performed
     * 
     * @param offset The byte offset to write to
     * @param val The value to write
     * 
     * @return The number of bytes written
     */    
    public final int putUTF8Char(final int offset, final char val) {
    	return putUTF8Char(getNativeAddress(), offset, val);
    }	
	
    /**
     * Returns a char at the specified offset from native memory.  No bounds
     * checking is performed

     * @param offset The offset to read the char from
     * @return The char at the specified offset
     */
	public final char getChar(final int offset) {
		return getChar(getNativeAddress(), offset);
	}

    /**
     * Returns an ASCII encoded char from the specified offset from native memory buffer. No bounds
     * checking is performed
     * 
     * @param offset The offset to read the char from
     * @return The char at the specified offset
     */    
	public final char getASCIIChar(final int offset) {
		return getASCIIChar(getNativeAddress(), offset);
	}	
	
    /**
     * Writes an int at the specified offset in native memory. No bounds
     * checking is performed

     * @param offset The offset to write to
     * @param val The value to write.
     */
	public final void putInt(final int offset, final int val) {
		putInt(getNativeAddress(), offset, val);
	}
	
    /**
     * Returns an int at the specified offset from native memory.  No bounds
     * checking is performed
     * @param offset The offset to read the int from
     * @return An int
     */
	public final int getInt(final int offset) {
		return getInt(getNativeAddress(), offset);
	}
	
	/**
	 * Returns an unsigned int at the specified offset from native memory as an long. No
	 * bounds checking is performed
	 * 
	 * @param offset The integer offset to read the value from
	 * @return An unsigned integer
	 */
	public final long getUnsignedInt(final int offset) {
        return getUnsignedInt(getNativeAddress(), offset);
    }	
	
    /**
     * Writes a float at the specified offset in native memory. No bounds
     * checking is performed
     * 
     * @param offset The byte offset to write to
     * @param val The float value to write
     */
	public final void putFloat(final int offset, final float val) {
		putFloat(getNativeAddress(), offset, val);
	}

    /**
     * Returns a float at the specified offset from native memory. No bounds
     * checking is performed
     * 
     * @param offset The byte offset to read the float from.
     * @return A float
     */
	public final float getFloat(final int offset) {
		return getFloat(getNativeAddress(), offset);
	}	
	
	/**
	 * Writes a long at the specified offset in native memory. No bounds
	 * checking is performed
	 * 
	 * @param offset The offset to write to
	 * @param val The value to write
	 */
	public final void putLong(final int offset, final long val) {
		putLong(getNativeAddress(), offset, val);
	}
	
	/**
	 * Write the the specified long value as an ASCII encoded char sequence. Note
	 * that this method can have side effects if the buffer has not been cleared.
	 * Zero padded integer encodings are not supported. No bounds checking is
	 * performed
	 * 
	 * @param val The value to write
	 * @param offset The offset
	 * @return The number of bytes written to the buffer
	 */
	public final int putLongAsASCIICharSequence(final int offset, final long val) {
		return putLongAsASCIICharSequence(getNativeAddress(), offset, val);
	}

	/**
	 * Returns a long at the specified offset from native memory.  No bounds
	 * checking is performed
	 * 
	 * @param offset Offset to read the long from
	 * @return A long value
	 */
	public final long getLong(final int offset) {
		return getLong(getNativeAddress(), offset);
	}	
	
	/**
	 * Reads and returns a long from the specified buffer, where the value in the
	 * buffer is in ASCII char encoded form. No bounds checking is performed
	 * 
	 * @param offset The byte offset to read from
	 * @param terminationMarker An ASCII char that marks the end of the ASCII char encoded long value
	 * @param limit The offset at which reading stops
	 * @param parsedCount A count of the number of bytes parsed
	 * @return A long
	 */
	public final long getLongFromASCIICharSequence(final int offset, final char terminationMarker, final int limit, final ParsedCount parsedCount) {
		return getLongFromASCIICharSequence(getNativeAddress(), offset, terminationMarker, limit, parsedCount);
	}

	/**
	 * Writes a double at the specified offset in native memory. No bounds
	 * checking is performed
	 *  
	 * @param offset The byte offset to write to
	 * @param val The double value to write 
	 */
	public final void putDouble(final int offset, final double val) {
		putDouble(getNativeAddress(), offset, val);
	}
	
	/**
	 * Write the the specified double value as an ASCII encoded char sequence. Note
	 * that this method can have side effects if the buffer has not been cleared.
	 * Zero padded integer encodings are not supported. No bounds checking is
	 * performed
	 * 
	 * @param offset The offset
	 * @param val The value to write
	 * @param precision The precision to use
	 * @return The number of bytes written to the buffer
	 */
	public final int putDoubleAsASCIICharSequence(final int offset, final double val, final int precision) {
		return putDoubleAsASCIICharSequence(getNativeAddress(), offset, val, precision);
	}

	/**
	 * Returns a double at the specified offset from native memory.  No bounds
	 * checking is performed
	 * 
	 * @param offset The offset to read the double from
	 * @return A double value
	 */
	public final double getDouble(final int offset) {
		return getDouble(getNativeAddress(), offset);
	}	
	
	/**
	 * Reads and returns a double from the specified buffer, where the value in the
	 * buffer is in ASCII char encoded form. No bounds checking is performed 
	 * @param offset The byte offset to read from
	 * @param terminationMarker An ASCII char that marks the end of the ASCII char encoded double value
	 * @param limit The offset at which reading stops
	 * @param parsedCount A count of the number of bytes parsed
	 * @return A double value
	 */
	public final double getDoubleFromASCIICharSequence(final int offset, final char terminationMarker, final int limit, final ParsedCount parsedCount) {
		return getDoubleFromASCIICharSequence(getNativeAddress(), offset, terminationMarker, limit, parsedCount);
	}	
	
	
	/**
	 * Writes the specified ASCII char sequence at the specified offset. If any of the bytes are non-ASCII
	 * an IllegalArgumentException will be thrown. If nul characters are embedded in the char sequence, 
	 * an IllegalArgumentException will be thrown as well. No out of bounds checking is performed.
	 * 
	 * @param offset The byte offset to write the char sequence to
	 * @param val a CharSequence to write
	 * @param start The start idx in the sequence to write from
	 * @param end The end idx in the sequence to write to
	 * @return The number of bytes written to the buffer
	 * 
	 * @exception IllegalArgumentException If any of the characters are not ASCII characters
	 */
	public final int putASCIICharSequence(final int offset, final CharSequence val, final int start, final int end) {
		return putASCIICharSequence(getNativeAddress(), offset, val, start, end);
	}

	/**
	 * Writes the specified ASCII char sequence at the specified offset. No out of bounds checking is performed.
	 * 
	 * @param offset The byte offset to write the char sequence to
	 * @param val a CharSequence to write, or null to write nothing
	 * @return The number of bytes written to the buffer
	 * 
	 * @exception IllegalArgumentException If any of the characters are not ASCII characters
	 */
	public final int putASCIICharSequence(final int offset, final CharSequence val) {
		return putASCIICharSequence(getNativeAddress(), offset, val);
	}

	/**
	 * Returns a string from the buffer represented as an ASCII encoded char sequence.
	 * No bounds checking is performed.
	 * 
	 * @param offset The byte offset to read the value from
	 * @param len The number of bytes to read
	 * @return The string
	 */
	public final String getASCIICharSequence(final int offset, final int len) {
		return getASCIICharSequence(getNativeAddress(), offset, len);
	}

	/**
	 * Writes the specified UTF8 encoded char sequence as an embedded field into the buffer. This should be used with an encoding
	 * method for embedded UTF8 fields that doesn't query the length, such as when the field is a vardata and the length is 
	 * encoded, and instead the <i>utflen</i> parameter should be set to the sum of the output of calling 
	 * calculateUTF8Length(char) in a for loop over the length of the char sequence... or <i>calculateUTF8Length(CharSequence)</i>, 
	 * which effectively does the same.
	 * 
	 * This method throws an IllegalArgumentException if the char sequence ends with an incomplete surrogate pair.
	 * No bounds checking is performed
	 * 
	 * @param offset the offset to write the char sequence to
	 * @param val a UTF8 encoded CharSequence to write
	 * @param utflen The return value from calling calculateUTF8Length(String) on the CharSequence
	 * @param start The start idx in the sequence to write from
	 * @param end The end idx in the sequence to write to
	 * @return The number of bytes written to the buffer
	 * 
	 * @see #calculateUTF8Length(CharSequence)
	 * @see #calculateUTF8Length(char)
	 */
	public final int putUTF8CharSequence(final int offset, final CharSequence val, final int utflen, final int start, final int end) {
		return putUTF8CharSequence(getNativeAddress(), offset, val, utflen, start, end);
	}

	/**
	 * Writes the specified char sequence as an embedded UTF8 encoded field into the buffer, calculating the 
	 * length required using <code>calculateUTF8Length(CharSequence)</code>. No bounds checking is performed. 
	 * 
	 * @param offset The offset to write the char sequence to
	 * @param val A UTF8 encoded CharSequence to write
	 * @param start The start idx in the CharSequence to write from
	 * @param end The end idx in the CharSequence to write to
	 * @return The number of bytes written to the buffer
	 */
	public final int putUTF8CharSequence(final int offset, final CharSequence val, final int start, final int end) {
		return putUTF8CharSequence(getNativeAddress(), offset, val, start, end);
	}
	
	/**
	 * Writes the specified char sequence as an embedded UTF8 encoded field into the buffer, 
	 * calculating the length required using <code>calculateUTF8Length(CharSequence)</code>. No bounds checking
	 * is performed. 
	 * 
	 * @param offset The offset to write the char sequence to 
	 * @param val A UTF8 encoded CharSequence to write
	 * @return The number of bytes written the buffer
	 */
	public final int putUTF8CharSequence(final int offset, final CharSequence val) {
		return putUTF8CharSequence(getNativeAddress(), offset, val);
	}	
	
    /**
     * Returns a string from the buffer represented as a utf8 encoded char sequence.
     * No bounds checking is performed. 
     * 
     * @param offset The byte offset to read the value from
     * @param len The number of bytes to read
     * @return The string
     */
    public final String getUTF8CharSequence(final int offset, final int len) {
    	return getUTF8CharSequence(getNativeAddress(), offset, len);
    }
    
    /**
     * Writes a variable-length positive integer in a standard ("protobuf") format. No bounds checking is
     * performed. 
     * 
     * @param offset the offset to store the integer at
     * @param val the value to write
     */
    public final void putVarint32(final int offset, final int val) {
    	putVarint32(getNativeAddress(), offset, val);
    }    
    
    /**
     * Returns a variable length positive integer in a standard ("protobuf")
     * encoding from the specified offset of the underlying buffer. No bounds 
     * checking is performed.
     * 
     * @param offset The position to read the integer from
     * @param deserializeLength The length deserialized 
     * @return An integer
     * @exception <code>IllegalArgumentException</code> If the address does not contain a serialized varint
     */
    public final int getVarint32(final int offset, final VarintDeserializeLength deserializeLength) {
    	return getVarint32(getNativeAddress(), offset, deserializeLength);
    }    
    
    /**
     * Writes a variable-length positive long integer in a standard ("protobuf") format. No bounds checking is
     * performed. 
     * 
     * @param offset the offset to store the integer at
     * @param val the value to write
     */
    public final void putVarint64(final int offset, final long val) {
    	putVarint64(getNativeAddress(), offset, val);
    }    
    
    /**
     * Returns a variable length positive long in a standard ("protobuf")
     * encoding from the specified offset of the underlying buffer. No bounds 
     * checking is performed.
     * 
     * @param offset The position to read the integer from
     * @param deserializeLength The deserialized length
     * @return The deserialized value
     * @exception <code>IllegalArgumentException</code> If the address does not contain a serialized varint
     */
    public final long getVarint64(final int offset, final VarintDeserializeLength deserializeLength) {
    	return getVarint64(getNativeAddress(), offset, deserializeLength);
    }   
    
    /**
     * Copies the specified bytes from the supplied array into the underlying
     * ByteBuffer, at the specified <i>offset</i> position. No bounds checking is
     * performed.
     * 
     * @param offset Offset in the underlying buffer to write to
     * @param array The array to copy data from
     * @param arrayoffset The offset in the array to read from
     * @param numelem The number of elements to read/write
     */
	public final void putFrom(final int offset, final byte[] array, final int arrayoffset, final int numelem) {
		putFrom(getNativeAddress(), offset, array, arrayoffset, numelem);
	}    
    
    /**
     * Copies the specified bytes from the underlying
     * ByteBuffer to the supplied array, at the specified position. No bounds checking is performed
     * 
     * 
     * @param offset offset into the buffer to read from
     * @param array The array to copy data to
     * @param arrayoffset The offset in the array to write to 
     * @param numelem The number of elements to write/read
     */
	public final void getTo(final int offset, final byte[] array, final int arrayoffset, final int numelem) {
		getTo(getNativeAddress(), offset, array, arrayoffset, numelem);
	}
	
    /**
     * Copies the specified 16 bit values to the underlying buffer at the
     * specified position, using the IO byte order. No
     * bounds checking is performed. 
     * 
     * @param offset offset into the receiving buffer
     * @param array The array to copy data from
     * @param arrayoffset The offset in the array to read from
     * @param numelem The number of elements to read/write
     */
	public final void putFrom(final int offset, final short[] array, final int arrayoffset, final int numelem) {
		putFrom(getNativeAddress(), offset, array, arrayoffset, numelem);
	}

    /**
     * Copies the specified 16 bit values from the underlying buffer, at the
     * specified position, using the IO byte order. No bounds checking is
     * performed. 
     * 
     * @param offset Offset to read from
     * @param array The array to copy data to
     * @param arrayoffset The offset in the array to write to 
     * @param numelem The number of elements to write/read
     */
	public final void getTo(final int offset, final short[] array, final int arrayoffset, final int numelem) {
		getTo(getNativeAddress(), offset, array, arrayoffset, numelem);
	}

    /**
     * Copies the specified 16 bit values in to the underlying buffer, at the
     * specified position, using the IO byte order. No bounds checking is performed.  
     * 
     * @param offset The offset to write to
     * @param array Source array
     * @param arrayoffset The offset in the array to read from
     * @param numelem The number of elements to read/write
     */
	public final void putFrom(final int offset, final char[] array, final int arrayoffset, final int numelem) {
		putFrom(getNativeAddress(), offset, array, arrayoffset, numelem);
	}

    /**
     * Copies the specified 16 bit char values from the underlying buffer, at the
     * specified position, using the IO byte order. No bounds checking is performed.  
     * 
     * @param offset Offset to read from
     * @param array The array to copy data to
     * @param arrayoffset The offset in the array to write to 
     * @param numelem The number of elements to write/read
     */
	public final void getTo(final int offset, final char[] array, final int arrayoffset, final int numelem) {
		getTo(getNativeAddress(), offset, array, arrayoffset, numelem);
	}

	/**
	 * Copies the specified 32 bit values to the underlying buffer, at the
	 * specified position, using the IO byte order. No 
	 * bounds checking is performed. 
	 * 
     * @param offset offset into the receiving buffer
     * @param array The array to copy data from
     * @param arrayoffset The offset in the array to read from
     * @param numelem The number of elements to read/write
	 */
	public final void putFrom(final int offset, final int[] array, final int arrayoffset, final int numelem) {
		putFrom(getNativeAddress(), offset, array, arrayoffset, numelem);
	}

    /**
     * Copies the specified 32 bit values from the underlying buffer, at the
     * specified position, using the IO byte order. No 
     * bounds checking is performed. 
     * 
     * @param offset offset to read from
     * @param array The array to copy data to
     * @param arrayoffset The offset in the array to write to 
     * @param numelem The number of elements to write/read
     */
	public final void getTo(final int offset, final int[] array, final int arrayoffset, final int numelem) {
		getTo(getNativeAddress(), offset, array, arrayoffset, numelem);
	}

    /**
     * Copies the specified 32 bit float values to the underlying buffer, at the
     * specified position, using the IO byte order. No 
     * bounds checking is performed. 
     * 
     * @param offset offset into the receiving buffer
     * @param array The array to copy data from
     * @param arrayoffset The offset in the array to read from 
     * @param numelem The number of elements to read/write
     */
	public final void putFrom(final int offset, final float[] array, final int arrayoffset, final int numelem) {
		putFrom(getNativeAddress(), offset, array, arrayoffset, numelem);
	}

    /**
     * Copies the specified 32 bit float values from the underlying buffer, at the
     * specified position, using the IO byte order. No 
     * bounds checking is performed. 
     * 
     * @param offset offset to read from
     * @param array The array to copy data to
	 * @param arrayoffset The offset in the array to write to 
     * @param numelem The number of elements to write/read
     */
	public final void getTo(final int offset, final float[] array, final int arrayoffset, final int numelem) {
		getTo(getNativeAddress(), offset, array, arrayoffset, numelem);
	}
	
    /**
     * Copies the specified 64 bit values to the underlying buffer, at the
     * specified position, using the IO byte order. No 
     * bounds checking is performed. 
     * 
     * @param offset offset into the receiving buffer
     * @param array The array to copy data from
     * @param arrayoffset The offset in the array to read from  
     * @param numelem The number of elements to read/write
     */
	public final void putFrom(final int offset, final long[] array, final int arrayoffset, final int numelem) {
		putFrom(getNativeAddress(), offset, array, arrayoffset, numelem);
	}
	
    /**
     * Copies the specified 64 bit values from the underlying buffer, at the
     * specified position, using the IO byte order. No 
     * bounds checking is performed. 
     * 
     * @param offset offset to read from
     * @param array The array to copy data to
     * @param arrayoffset The offset in the array to write to  
     * @param numelem The number of elements to write/read 
     */
	public final void getTo(final int offset, final long[] array, final int arrayoffset, final int numelem) {
		getTo(getNativeAddress(), offset, array, arrayoffset, numelem);
	}
	
    /**
     * Copies the specified 64 bit double values to the underlying buffer, at the
     * specified position, using the IO byte order. No 
     * bounds checking is performed. 
     * 
     * @param offset offset into the receiving buffer
     * @param array The array to copy data from
     * @param arrayoffset The offset in the array to read from
     * @param numelem The number of elements to read/write
     */
	public final void putFrom(final int offset, final double[] array, final int arrayoffset, final int numelem) {
		putFrom(getNativeAddress(), offset, array, arrayoffset, numelem);
	}
	
    /**
     * Copies the specified 64 bit double values from the underlying buffer, at the
     * specified position, using the IO byte order. No 
     * bounds checking is performed. 
     * 
     * @param offset offset to read from
     * @param array The array to copy data to
     * @param arrayoffset The offset in the array to write to
     * @param numelem The number of elements to write/read 
     */
	public final void getTo(final int offset, final double[] array, final int arrayoffset, final int numelem) {
		getTo(getNativeAddress(), offset, array, arrayoffset, numelem);
	}

	/**
	 * Copies bytes from the specified native memory address into the underlying buffer.
	 * No bounds checking is performed.
	 * 
	 * @param offset offset into the underlying buffer to write to
	 * @param addr The source native memory address
	 * @param addroffset The offset from the source address
	 * @param len Number of bytes to copy
	 */
	public final void putFrom(final int offset, final long addr, final int addroffset, final int len) {
		copy(addr, addroffset, getNativeAddress(), offset, len);
	}

	/**
	 * Copies bytes from the underlying buffer to the specified native memory address.
	 * No bounds checking is performed.
	 * 
	 * @param offset offset into the underlying buffer to read from
	 * @param addr The destination native memory address
	 * @param addroffset The offset from the destination address
	 * @param len Number of bytes to copy
	 */
	public final void getTo(final int offset, final long addr, final int addroffset, final int len) {
		copy(getNativeAddress(), offset, addr, addroffset, len);
	}
	
	/**
	 * Copies <i>len</i> bytes from the supplied ByteBuffer, starting at the supplied
	 * <i>bufferOffset</i>, into the underlying buffer. No bounds checking is performed.
	 * The supplied ByteBuffer will not have its position altered
	 * 
	 * @param offset offset into the receiving buffer
	 * @param src The source ByteBuffer
	 * @param bufferOffset The buffer offset to copy the bytes from
	 * @param len The number of bytes to copy
	 */
	public final void putFrom(final int offset, final ByteBuffer src, final int bufferOffset, final int len) {
		putFrom(getNativeAddress(), offset, src, bufferOffset, len);
	}
	
	/**
	 * Copies the remaining bytes of the supplied ByteBuffer, starting at its <i>position()</i>,
	 * into the underlying buffer. No bounds checking is performed. The supplied ByteBuffer
	 * will not have it's position altered
	 * 
	 * @param offset offset into the receiving buffer
	 * @param src The src ByteBuffer to copy bytes from
	 */
	public final void putFrom(final int offset, final ByteBuffer src) {
		putFrom(getNativeAddress(), offset, src);
	}

	/**
	 * Copies <i>len</i> bytes from the underlying buffer into the supplied ByteBuffer. Bytes 
	 * are copied into the ByteBuffer starting at the supplied <i>bufferOffset</i>.
	 * 
	 * @param offset offset to read from
	 * @param dest The ByteBuffer to copy bytes to
	 * @param bufferOffset The buffer offset to write the bytes to
	 * @param len The number of bytes to copy
	 */
	public final void getTo(final int offset, final ByteBuffer dest, final int bufferOffset, final int len) {
		getTo(getNativeAddress(), offset, dest, bufferOffset, len);
	}

	/**
	 * Copies <i>len</i> bytes from the underlying buffer into the supplied ByteBuffer. Bytes 
	 * are copied into the ByteBuffer starting at its <i>position()</i>. The supplied
	 * ByteBuffer will not have its position altered
	 * 
	 * @param offset offset to read from
	 * @param dest The ByteBuffer to copy bytes to
	 * @param len The number of bytes to copy
	 */
	public final void getTo(final int offset, final ByteBuffer dest, final int len) {
		getTo(getNativeAddress(), offset, dest, len);
	}	

    /**
     * Copies bytes from an IOBuffer into the underlying byte buffer. The
     * underlying position in is buffer is remains unchanged. No bounds
     * checking is performed.
     *
     * @param offset Offset in the underlying buffer to write to
     * @param src The src IOBuffer to read from
     * @param srcoff Offset into the src
     * @param len Number of bytes to copy
     */
	public final void putFrom(int offset, IOBuffer src, int srcoff, final int len) {
		copy(src.getNativeAddress(), srcoff, getNativeAddress(), offset, len);
	}

    /**
     * Copies bytes from the underlying byte buffer into the supplied IOBuffer. The
     * underlying position in is buffer is remains unchanged. No bounds
     * checking is performed, and this method does not wipe 
     * the destination IO buffer.
     * 
     * @param offset offset into this Buffer to read from the value from
     * @param dest The IOBuffer to copy bytes to
     * @param destoff Offset into the target IOBuffer
     * @param len Number of bytes to copy
     */
	public final void getTo(int offset, IOBuffer dest, int destoff, int len) {
		copy(getNativeAddress(), offset, dest.getNativeAddress(), destoff, len);
	}	
	
	/**
	 * Acquires a shared resource. The resource needs to be released by disposing of
	 * it's buffer when all consumers have finished with it
	 * 
	 * @return this IOBuffer
	 */
	public final IOBuffer acquire() {
		// For a pooled buffer, an increment that lands on 1 or less means the count had already
		// reached 0 and the buffer may be back in its pool, so this throws. Unpooled buffers are
		// not checked.
		int val = ownershipCount.incrementAndGet();
		if (val <= 1 && this.pool != null) {
			throw new IllegalStateException("attempt to acquire an already disposed IO buffer");
		}
		return this;
	}
	
	/**
	 * Returns the number of owners this buffer has 
	 * 
	 * @return number of owners of this buffer
	 */
	public final int getOwnerCount() {
		return ownershipCount.get();
	}	
	
	/**
	 * Dispose of the buffer. When all owners have disposed of the buffer, it is returned to its pool
	 * with the supplied highwater (used to cleanse the buffer)
	 * 
	 * @param highwater The highwater to cleanse the buffer upto
	 * @exception IllegalStateException If the buffer is currently taken
	 */
	public final void dispose(int highwater) {
		// The buffer goes back to its pool only when the last owner disposes. init() wipes only up
		// to the highwater passed here, so bytes written beyond it are not zeroed. Unpooled
		// buffers are not checked for a second dispose.
		if (isTaken()) throw new IllegalStateException("operation not permitted while buffer is taken");
		int val = ownershipCount.decrementAndGet();
		if (val < 0 && pool != null) {
			throw new IllegalStateException("attempt to dispose an already disposed IO buffer");
		}
		if (val == 0) {
			if (pool != null) {
				stats.onIOBufferDisposed(true, buffer.capacity());
				setFromPool(true);
				this.highwater = highwater;
				pool.put(this);
			} else {
			    // Wrapped memory-mapped buffers are released here. Other wrapped buffers get no
			    // action and are not counted in stats.
			    if (isWrapped()) {
			        // release wrapped memory mapped buffers
			        if (buffer instanceof MappedByteBuffer) {
			            UtlBuffer.releaseBuffer(buffer);
			        }
			    } else {
			        stats.onIOBufferDisposed(false, this.buffer.capacity());			        
			    }
			}
		}
	}

	/**
	 * Dispose of the buffer using the current highwater (used to cleanse the buffer)
	 * 
	 * @exception IllegalStateException If the buffer is currently taken
	 */
	public final void dispose() {
		dispose(highwater);
	}
	
	public final IOBuffer init() {
    	// Resets position and limit, then zeroes bytes up to highwater unless no-wipe was
    	// requested; the request holds for this init only.
    	buffer.clear();
		// Wipe the buffer
		if (!isNoWipe()) {
			wipe(getNativeAddress(), 0, highwater);
		}
		setNoWipe(false);
		return this;
	}
	
	// Pool management
	public final IOBuffer setPool(final UtlPool<IOBuffer> pool) {
		this.pool = pool;
		return this;
	}
	
	public final UtlPool<IOBuffer> getPool() {
		return this.pool;
	}	
	
	// Debug
	public final String toString() {
		return "[ownerCount=" + ownershipCount.get() + ", buf=" + UtlBuffer.toString(buffer) + ", highwater=" + highwater + "]";
	}
	
	/**
	 * Class used to return parsed count attributes
	 *
	 */
	public final static class ParsedCount {
		/**
		 * The number of bytes parsed
		 */
		public int value;
	}
}
