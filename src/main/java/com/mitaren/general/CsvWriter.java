package com.mitaren.general;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * A CSV helper class to write CSV files in a consistent format.
 * This implementation enforces a simple limitation of table with one header line only
 *
 */
public class CsvWriter {
	private FileWriter fileOut;
	private String[] fields;
	private boolean validateEachLine = false;
	
	/**
	 * Initializes the writer for the specified output file, creating the parent folders if needed.
	 * @param outputFileName
	 * @throws IOException
	 */
	public CsvWriter(String outputFileName) throws IOException {
		Utils.makeOutputFolderStructure(new File(outputFileName).getParent());
		this.fileOut = new FileWriter(outputFileName);
	}
	
	/**
	 * Sets the header of the table and prepares for writing the table body.
	 * Header example: sample_name,colum1,... so, separate the column names by comma.
	 * After invoking this method the writer is ready to receive output.
	 * @param fieldNames
	 */
	public void writeHeader(String fieldNames) throws IOException {
		// An empty header splits to a single empty field and passes the check below. Only a header
		// made solely of commas gives zero fields.
		this.fields = fieldNames.split(",");
		//force at least one column
		if (this.fields.length  == 0) {
			throw new IOException("Invalid header format. Expected: field1,fiel2,etc, but found no comma.");
		}
		this.writeln(fieldNames);
	}
	
	/**
	 * Writes a line in the body of the file in a format similar to the header when
	 * provided. It is encouraged to use this format of the recording method is that values
	 * can then be validated for the number of columns. If the number of columns is not 
	 * matching exception is thrown.
	 * You should not place a value that contains comma separator, because the flushing
	 * of data will be ambiguos.
	 * @param values
	 * @throws IOException
	 */
	public void writeLine(String... values) throws IOException {
		// writeHeader must have been called first, since the column count comes from it.
		if (values.length == this.fields.length) {
			String line = "";
			for (int i = 0; i < values.length; i++) {
				if (values[i].contains(",")) {
					throw new IOException("Invalid field value. The comma is not allowed. Error at field: " + this.fields[i]);
				}
			}
			//put all but the last value and the separator
			for (int i = 0; i < values.length -1; i++) {
				// Builds "v0,v1,...," for all values except the last, which is appended below
				// without a trailing comma.
				line += values[i] + ",";
			}
			line += values[values.length-1];
			
			this.writeln(line);
		} else {
			throw new IOException("Invalid line. Expected " + this.fields.length + " values but received " + values.length);
		}
	}
	
	/**
	 * Writes a line in the table. The fields are not validated for count or separator validity.
	 * @param values
	 * @throws IOException
	 */
	public void writeLine(String values) throws IOException {
		// A call with a single String argument resolves to this overload, not to the varargs one.
		// The text is written unchecked unless validateEachLine is set.
		if (this.validateEachLine) {
			writeLine(values.split(","));
		} else {
			this.writeln(values); // flush-down without validation
		}
	}
	
	/**
	 * Returns the number of fields in the CSV file
	 * @return
	 */
	public int getFieldsListLength() {
		return this.fields.length;
	}
	
	private void writeln(String line) throws IOException {
		// Lines always end with "\n", whatever the platform.
		this.fileOut.write(line + "\n");
	}
	
	/**
	 * Closes the output writer. It is mandatory to call this method otherwise some data may not be flushed to the file.
	 * @throws IOException
	 */
	public void close() throws IOException {
		// FileWriter buffers its output, and closing is what flushes the last lines to disk.
		this.fileOut.close();
	}

}
