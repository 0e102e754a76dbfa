package com.prilavia.build.codegen;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.NullArgumentException;

/**
 * This class provides position information for an item in the Agitar Model
 * 
 *
 */
public final class CgCodeSource implements CgMappable {

	/**
	 * Magic number specific value for information that is not provided
	 */
	public static final int NOT_SET = -1;

	private final URL url;
	private int line = NOT_SET;
	private int columnStart = NOT_SET;
	private int columnEnd = NOT_SET;

	/**
	 * Constructor to create source info that only had column information and not URL/path
	 * @param line line
	 * @param columnStart column
	 */
	public CgCodeSource(int line, int columnStart) {
		// columnEnd is never set by either constructor and always stays NOT_SET.
		this.url = null;
		this.line = line;
		this.columnStart = columnStart;
	}

	public CgCodeSource(URL url, int line, int columnStart) {
		if(url == null) {
			throw new NullArgumentException("'url' is required.");
		}
		this.url = url;
		this.line = line;
		this.columnStart = columnStart;
	}


	/**
	 * @return the url
	 */
	public URL getUrl() {
		return url;
	}

	/**
	 * Obtains file for the URL for this source info
	 * @return file at url
	 * @throws URISyntaxException 
	 * @throws IOException 
	 */
	public final File getFile() throws URISyntaxException, IOException
			 {
		if(url == null) {
			throw new IllegalStateException("Cannot obtain file for src info that wasn't constructed with URL");
		}
		URI uri = this.url.toURI();
		// The File(URI) constructor accepts only absolute, hierarchical file URIs and throws
		// IllegalArgumentException for any other scheme, such as a jar or http URL.
		File retVal = new File(uri);
		if(!retVal.exists()) {
			throw new IOException("File cannot be retrieved by URL " + this.url);
		}
		return retVal;
	}


	/**
	 * @return the line
	 */
	public int getLine() {
		return line;
	}

	/**
	 * @return the columnStart
	 */
	public int getColumnStart() {
		return columnStart;
	}

	/**
	 * @return the columnEnd
	 */
	public int getColumnEnd() {
		return columnEnd;
	}


	@Override
	public String toString() {
		String retVal = "unknown path";
		if(this.url != null) {
			retVal = this.url.toString();
		}
		// Any line of 0 or more adds the position, and the url is formatted even when null, e.g.
		// "null [3:7]" rather than "unknown path".
		if(line > NOT_SET) {
			retVal = String.format("%s [%d:%d]", this.url, line, columnStart);
		}
		return retVal;
	}

	@Override
	public boolean equals(Object obj) {
		boolean retVal = false;
		if(obj != null && obj instanceof CgCodeSource) {
			CgCodeSource other = (CgCodeSource)obj;
			// The url matches when both are null or when they are equal. URL.equals may resolve
			// host names, so this comparison can block.
			retVal = (this.url == other.url ||  (this.url != null && other.url != null && this.url.equals(other.url) )) &&
					this.line == other.line && 
					this.columnStart == other.columnStart && 
					this.columnEnd == other.columnEnd;
		}
		return retVal;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String,Object> retVal = new TreeMap<String, Object>();
		retVal.put("url", this.url);
		retVal.put("line", this.line);
		retVal.put("columnStart", this.columnStart);
		retVal.put("columnEnd", this.columnEnd);
		return retVal;
	}

}
