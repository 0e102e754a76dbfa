import com.prilavia.cli.CliParser;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.lang.XIntLinkedList;
import com.prilavia.stats.IStats;
import com.prilavia.stats.StatsFactory;

/**
 * A short example of the library. From a build (mvn -B package -DskipTests):
 * java --add-exports java.base/sun.nio.ch=ALL-UNNAMED -cp "target/classes:target/lib/*" examples/LibraryExample.java
 */
public class LibraryExample {
	/**
	 * Each step prints its result, so the output shows what each part of the library did.
	 */
	public static void main(String[] args) throws Exception {
		// a linked list of ints, no boxing
		XIntLinkedList squares = XIntLinkedList.newInstance();
		for (int i = 1; i <= 5; i++) {
			squares.add(i * i);
		}
		System.out.println("list " + squares + ", index of 16: " + squares.indexOf(16));

		// a buffer that grows as it is written
		IOElasticBuffer buffer = IOElasticBuffer.create(8);
		// The returned length is both the offset of the long and the length read back by
		// getString, so the two values sit end to end.
		int length = buffer.putString(0, "written past the first 8 bytes");
		buffer.putLong(length, 42L);
		System.out.println("buffer \"" + buffer.getString(0, length) + "\" then " + buffer.getLong(length)
				+ ", length " + buffer.getLength());

		// latency statistics over a ring of samples
		IStats.Latencies latencies = StatsFactory.createLatencyStat("example");
		for (int i = 1; i <= 1000; i++) {
			latencies.add(i);
		}
		// compute() runs before min, median, pct99 and max are read.
		latencies.compute();
		System.out.println("latencies min " + latencies.min() + ", median " + latencies.median() + ", 99% "
				+ latencies.pct99() + ", max " + latencies.max());

		// a command line
		CliParser parser = new CliParser();
		CliParser.BooleanOption verbose = parser.addBooleanOption('v', "verbose");
		CliParser.IntegerOption count = parser.addIntegerOption('n', "count");
		// "-v" and "--count=3" are options; "in.txt" and "out.txt" are left as remaining args.
		parser.parse(new String[] { "-v", "--count=3", "in.txt", "out.txt" });
		System.out.println("cli verbose=" + parser.getOptionValue(verbose) + " count=" + parser.getOptionValue(count)
				+ " files=" + String.join(",", parser.getRemainingArgs()));
	}
}
