package com.mitaren.general;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * A class for reading and processing separated value files with a configurable
 * number of header lines.
 * 
 * Besides plain separators (comma, tab, pipe), the class supports the special
 * Galaxy config format where every field is placed within quotes.
 * You should expect for example that on a line like:
 * 
 * a_sample,0,0.01
 * 
 * you will have three fields containing respectively
 * [a_sample] [0] [0.01]
 * 
 * and with the separator "\",\"" a line like:
 * 
 * "a_sample","0","0.01"
 * 
 * gives the fields:
 * [a_sample] [0] [0.01]
 * 
 * The reader removes the quotes at the beginning and end of the line and
 * splits on the quote-comma-quote sequences inside the line.
 *
 */
public class CsvReader {
	//The BufferedReader instance to use
	private BufferedReader reader;

	//This class has an internal prefetching mechanism that can be used to read a line in advance
	private String prefetched = null;
	
	//The separator to use when splitting lines (comma, tab or pipe)
	private String separator;

	//The header fields present in the CSV file.
	private String[][] headerFields;
	
	/**
	 * Initializes the instance.
	 * separators: 
	 * "," for commas
	 * "\",\"" for comma in Galaxy config files
	 *  \t for tab or
	 *  \\| for pipe
	 * 
	 * @param csvFileName The file name to process as CSV
	 * @param separator Use either comma (,) or tab (\t) or pipe (\\|)
	 * @param numberOfHeaderLines The number of header lines for the CSV file.
	 * @throws IOException When there is a problem initializing the file stream or reading from it.
	 */
	public CsvReader(String csvFileName, String separator, int numberOfHeaderLines) throws IOException {
		//Read the file
		reader = new BufferedReader(new FileReader(csvFileName));
		// String.split treats the separator as a regular expression, which is why pipe must be
		// passed as "\\|". Galaxy mode is detected by exact string equality with "\",\"".
		this.separator = separator;
		//Prepare for parsing the header lines, closing the file when they are not valid
		try {
			parseHeaders(numberOfHeaderLines);
		} catch (RuntimeException e) {
			reader.close();
			throw e;
		}
	}
	
	public void close() throws IOException {
		reader.close();
	}
	
	/**
	 * The number of header lines.
	 * @return
	 */
	public int getNumberOfHeaderLines() {
		return headerFields.length;
	}
	
	/**
	 * This method is called by the constructor to parse the header lines in the CSV file.
	 * The column names are split using the configured separator.
	 * @param numberOfHeaderLines
	 * @throws IOException
	 */
	private void parseHeaders(int numberOfHeaderLines) throws IOException {
		// The array length becomes getNumberOfHeaderLines(). With zero header lines, every lookup
		// by field name fails, because the name lookups index header line 1 or the last header
		// line.
		headerFields = new String[numberOfHeaderLines][];
		for (int i = 0; i < numberOfHeaderLines; i++) {
			String line = getNextLine();
			if (line == null) {
				throw new RuntimeException("Unnexpected end of file during the parsing of the header lines!");
			} else {
				String[] names = splitOnSeparator(line);
				int nrCols = names.length;
				headerFields[i] = new String[nrCols];
				for (int j = 0; j < nrCols; j++){
					headerFields[i][j] = names[j];
				}
				// Each header line is compared with the one before it, so every header line ends
				// up with the same column count as the first.
				if (i>0) {
					if (headerFields[i].length != headerFields[i-1].length) {
						throw new RuntimeException("All lines in CSV should have same number of colums");
					}
				}
			}
		}
	}
	
	/**
	 * Returns true if and only if there are more lines to be read from the file, otherwise false.
	 * @return
	 * @throws IOException
	 */
	 public boolean hasMoreLines() throws IOException {
		// A line read here is kept in prefetched, so the next getNextLine() returns it instead of
		// skipping it. Repeated calls read at most one line ahead.
		if (this.prefetched == null) {
			this.prefetched = this.reader.readLine();
		}
		if (this.prefetched != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the next line in the file, or null at the end of the file
	 * @return
	 * @throws IOException
	 */
	public String getNextLine() throws IOException {
		String result;
		if (prefetched != null) {
			result = prefetched;
		} else {
			result = reader.readLine();
		}
		// Cleared so a prefetched line is handed out only once.
		prefetched = null;
		//Check for the case that we are using the special Galaxy format for CSV lines within quotes
		//and the fact that we have been using already a readLine() method, a multi-line string may
		//have been broken into more then one string. If so, try to stitch again the fields together
		if (result != null && separator.equals("\",\"")) {
			// In Galaxy mode, a line that does not end with a quote is joined to the next line
			// with a space. The recursion repeats this until a piece ends with a quote or the file ends.
			if (!(result.endsWith("\",") || result.endsWith("\""))) {
				//the line should be either ended with "," or if it is the last column it should end in singble "
				String next = getNextLine();
				if (next != null) {
					result = result + " " + next;
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Returns the value contained for a given column in the CSV file. The method parses the 
	 * header lines searching for a match on the field name to determine the position of the 
	 * field on the specified line
	 * @param currentLine the line that must be processed
	 * @param fieldName the field name to look for on the specified line
	 * @return the value found
	 */
	public String getFieldValue(String currentLine, String fieldName) {
		//Lookup the field position
		int fieldPosition = getFieldPosition(fieldName, this.headerFields.length);
		// Fields are looked up by name in the last header line. getArrayOfValues and
		// getArrayOfSubHeaderNames use the first header line instead.
		return getFieldValue(currentLine, fieldPosition);
	}
	
	/**
	 * Returns the value contained for a given column in the CSV file.
	 * @param currentLine
	 * @param fieldPosition
	 * @return
	 */
	public String getFieldValue(String currentLine, int fieldPosition) {
		// The whole line is split again on every call. A position past the number of split values
		// throws ArrayIndexOutOfBoundsException.
		String[] values = splitOnSeparator(currentLine);
		return values[fieldPosition];
	}
	
	private String[] splitOnSeparator(String line) {
		// String.split drops trailing empty fields, so a row can come back shorter than the
		// header. A line made only of separators gives an empty array, and the next line then
		// throws. Example in Galaxy mode: "a","0","0.01" splits into ["a | 0 | 0.01"], where the
		// first piece still carries its opening quote and the last its closing quote.
		String[] values = line.split(separator);
		//replace the first and last columns if we are parsing a Galaxy config file
		values[0] = fixOnFirstValueColumn(values[0]);
		// When there is a single field, both fixes apply to the same element. For example, "a"
		// becomes a" and then a.
		values[values.length-1] = fixOnLastValueColumn(values[values.length-1]);
		return values;
	}
	
	/**
	 * In case of parsing special Galaxy separator format, need to cleanup the last column
	 * @param value
	 * @return
	 */
	private String fixOnLastValueColumn(String value) {
		if (separator.equals("\",\"")) {
			if (value.endsWith("\",")) {
				// Strips a trailing quote-comma pair, which is left when the line ends with a
				// separator. For example, 0.01", becomes 0.01.
				value = value.substring(0, value.length()-2);
			} else if (value.endsWith("\"")) {
				value = value.substring(0, value.length()-1);
			}
		}
		return value;
	}
	
	/**
	 * In case of parsing special Galaxy separator format, need to cleanup the first column
	 * @param value
	 * @return
	 */
	private String fixOnFirstValueColumn(String value) {
		if (separator.equals("\",\"")) {
			// Drops the first character unconditionally, since it is taken to be the opening
			// quote. An empty first value throws StringIndexOutOfBoundsException.
			value = value.substring(1, value.length());
		}
		return value;
	}
	
	/**
	 * Extracts an array of values from the line
	 * @param currentLine a line from where the array of values is to be extracted
	 * @param arrayName the first column of the array
	 * @param arraySize the size of the array
	 * @return An array with the values found on the specified line, from the specified 
	 * starting column and with the specified number of columns
	 */
	public String[] getArrayOfValues(String currentLine, String arrayName, int arraySize) {
		//Lookup array starting position
		int arrayStartPosition = getFieldPosition(arrayName, 1);
		String[] result = new String[arraySize];
		String[] values = splitOnSeparator(currentLine);
		int r = 0;
		// Copies arraySize consecutive columns starting at the named column. For example, a start
		// of 3 with size 4 takes columns 3 to 6.
		for (int i = arrayStartPosition; i < arrayStartPosition + arraySize; i++) {
			result[r] = values[i];
			r++;
		}
		return result;
	}
	
	/**
	 * Extract an array of strings that represent the subheader of an array
	 * @param arrayName
	 * @param arraySize
	 * @param headerLineForSubNames 1-based header line holding the sub names
	 * @return
	 */
	public String[] getArrayOfSubHeaderNames(String arrayName, int arraySize, int headerLineForSubNames) {
		//Lookup array starting position
		int arrayStartPosition = getFieldPosition(arrayName, 1);
		String[] result = new String[arraySize];
		// headerLineForSubNames is 1-based, so 2 selects headerFields[1].
		String[] values = this.headerFields[headerLineForSubNames-1];
		int r = 0;
		for (int i = arrayStartPosition; i < arrayStartPosition + arraySize; i++) {
			result[r] = values[i];
			r++;
		}
		return result;
	}
	
	
	/**
	 * Helper function to get the 0-based column number corresponding to a the named field in a given header line.
	 * Throws runtime exception if a field is not found.
	 * @param fieldName
	 * @param headerLineNr
	 * @return
	 */
	public int getFieldPosition(String fieldName, int headerLineNr) {
		return getFieldPosition(fieldName, headerLineNr, false);
	}
	
	public int getFieldPosition(String fieldName, int headerLineNr, boolean optional) {
		String[] fieldNames = this.headerFields[headerLineNr-1];
		for (int i = 0; i < fieldNames.length; i++) {
			// The first match wins, so a duplicated name always resolves to its leftmost column.
			if (fieldNames[i].equals(fieldName)) {
				return i;
			}
		}
		if (!optional) {
			throw new RuntimeException("Field with name " + fieldName + " not found in header line " + headerLineNr);
		} else {
			// -1 is returned only for optional lookups. Callers must check for it before using the
			// value as an index.
			return -1;
		}
	}
}
