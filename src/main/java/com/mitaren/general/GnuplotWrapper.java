package com.mitaren.general;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.UUID;

/**
 * A utility class that generates Gnuplot scripts for heat map data files
 * and runs Gnuplot on them to produce images or animations.
 * 
 * The typical workflow for using this component is the following:
 * - install a Gnuplot application on your system
 * - prepare a set of matrix data files
 * - instantiate this wrapper to generate scripts and invoke the Gnuplot command line for your data files.
 * -- the script files and data files are cleaned up by default at the end of each processing 
 *
 */
public class GnuplotWrapper {
	private String workingDir; //local working folder to output scripts (created if missing)
	private String outputDir; //folder where the generated images are written (created if missing)
	private String gnuplotCommand = "gnuplot"; //The system command to execute Gnuplot
	public static final int PLOT_TYPE_HEATMAP = 1;
	private int plotType = PLOT_TYPE_HEATMAP; //The type of plot to generate
	private String fileNaming = null;
	public boolean cleanUpScripts = true;
	public boolean cleanUpData = true;
	private int animationDelay = 2; //2 seconds per slice
	private double sizeRatio = 0.5;
	private String palette = "rgbformulae 23,13,10"; //color palette used for rendering
	private int width = 400;
	private int height = 400;
	private String scriptFile = null;

	/**
	 * Prepare the wrapper for use.
	 * @param workingDir folder path where the script files and other temporary files can be stored.
	 * @param outputDir The folder to output the generated images. It is created if it does not exist.
	 * @param gnuplotCommand The command to launch Gnuplot form the system
	 */
	public GnuplotWrapper(String workingDir, String outputDir, String gnuplotCommand) {
		this.workingDir = workingDir;
		//Adapt the working dir to the notations accepted by Gnuplot
		if (this.workingDir.contains("\\")) {
			// The regular expression "\\\\" matches one backslash, so C:\a\b becomes C:/a/b.
			this.workingDir = this.workingDir.replaceAll("\\\\", "/");
		}
		this.outputDir = outputDir;
		if (this.outputDir.contains("\\")) {
			this.outputDir = this.outputDir.replaceAll("\\\\", "/");
		}
		//assumes current working dir if blank outputDir value is used
		this.outputDir = new File(this.outputDir).getAbsolutePath();
		// getAbsolutePath can bring backslashes back on Windows, so the conversion is repeated. A
		// blank outputDir resolves to the current working folder.
		if (this.outputDir.contains("\\")) {
			this.outputDir = this.outputDir.replaceAll("\\\\", "/");
		}
		//make folders if not already existing
		Utils.makeOutputFolderStructure(workingDir);
		Utils.makeOutputFolderStructure(outputDir);
		
		this.gnuplotCommand = gnuplotCommand;
		if (this.gnuplotCommand.contains(" ")) {
			// The command is quoted so that a path containing spaces stays a single token on the
			// command line.
			this.gnuplotCommand = "\"" + gnuplotCommand + "\"";
		}
	}

	public String plotHeatMap(List<GnuplotSeries> seriesList, String title, String xLabel, String yLabel, int heatMin, int heatMax, int xMin, int xMax, int yMin, int yMax) throws Exception {
		//generates a single image: an animated gif for more than one series, otherwise a png
		this.scriptFile = null;
		try {
			String fileNamePart = UUID.randomUUID().toString();
			if (this.fileNaming != null) {
				// A fixed name makes every call reuse the same script and image file names,
				// overwriting the previous output. Without one, a random UUID keeps the files
				// apart.
				fileNamePart = this.fileNaming;
				//remove any spaces from the file name (in case such)
				fileNamePart = fileNamePart.replaceAll("\\s", "");
			}
			this.scriptFile = this.workingDir + "/" + fileNamePart + ".gnuplot";
			String pictureFile = this.outputDir + "/" + fileNamePart;
			// More than one series produces an animated gif. One series, or an empty list,
			// produces a png.
			if (seriesList.size() > 1) {
				pictureFile += ".gif";
			} else {
				pictureFile += ".png";
			}
			FileWriter writer = new FileWriter(scriptFile);
			try {
				
				//generate header
				if (seriesList.size() > 1) {
					//if more than one series specified an animation
					//based on the count of the series generate a gif
					writer.write("set terminal gif  animate optimize delay " + (this.animationDelay*100) + "\n");  
				} else {
					//generate only one image from the data
					writer.write("set terminal png size " + this.width + "," + this.height + "\n");
				}
				writer.write("set output \"" + pictureFile + "\"\n"); 
				writer.write("set size ratio " + this.sizeRatio + " \n");
				
				//write other info
				writer.write("set xlabel \"" + xLabel + "\"\n");
				writer.write("set ylabel \"" + yLabel + "\"\n");
				writer.write("set tic scale 0 \n");
				writer.write("set palette " + this.palette + "\n");
				writer.write("set palette positive \n");
				writer.write("set cbrange [" + heatMin + ":" + heatMax + "] \n"); 
				writer.write("set xrange [" + xMin + ":" + xMax + "]\n");
				writer.write("set yrange [" + yMin + ":" + yMax + "]\n");
				String dataFileName = "";
				writer.write("set view map \n");
				//write data series
				for (int i = 0; i < seriesList.size(); i++) {
					GnuplotSeries series = seriesList.get(i);
					dataFileName = series.dataFile;
					if (series.dataFile.contains("\\")) {
						//gnuplot uses slashes when specifying file paths even under Windows
						dataFileName = dataFileName.replaceAll("\\\\", "/");
					}
					writer.write("set title '" + series.legendLabel + "'\n");
					// Each series adds its own splot command, which becomes one frame of the
					// animation.
					writer.write("splot '" + dataFileName + "' matrix with image title ''" + "\n"); 
				}
				
				
			} finally {
				// The script is closed before execution, so Gnuplot reads the complete file.
				writer.close();
			}
			
			//now exec commands to produce the image(s)
			execCommands(scriptFile);
			
			return pictureFile;
		
		} finally {
			//data files need to be cleared
			if (cleanUpData) {
				for (GnuplotSeries series : seriesList) {
					if (series.dataFile != null) {
						new File(series.dataFile).delete();
					}
				}
			}
			if (cleanUpScripts) {
				if (scriptFile != null) {
					new File(scriptFile).delete();
				}
			}
		}
	}
	
	public void execCommands(String scriptFile) throws Exception {
		// The script path is quoted for the same reason as the command: to keep a path with spaces
		// as one token.
		if (scriptFile.contains(" ")) {
			scriptFile = "\"" + scriptFile + "\"";
		}
		String command = this.gnuplotCommand + " " + scriptFile;
		Utils.execCommand(command, "End of animation sequence", true, 60*1000);
	}
	
	public static class GnuplotSeries {
		public static final int TYPE_HEAT_MATRIX = 1; //the data file holds a matrix of values
		public String dataFile;
		public int type = TYPE_HEAT_MATRIX;
		public String legendLabel = ""; //Defaults to empty string
	}

	/**
	 * The type of plot to generate
	 * @return
	 */
	public int getPlotType() {
		return plotType;
	}

	public void setPlotType(int plotType) {
		this.plotType = plotType;
	}

	public void setPlotFileNaming(String fileNaming) {
		this.fileNaming = fileNaming;
	}

	public void setCleanUpScripts(boolean cleanUpScripts) {
		this.cleanUpScripts = cleanUpScripts;
	}

	public void setCleanUpData(boolean cleanUpData) {
		this.cleanUpData = cleanUpData;
	}

	public int getAnimationDelay() {
		return animationDelay;
	}

	public void setAnimationDelay(int animationDelay) {
		this.animationDelay = animationDelay;
	}

	public double getSizeRatio() {
		return sizeRatio;
	}

	public void setSizeRatio(double sizeRatio) {
		this.sizeRatio = sizeRatio;
	}
	
	public void setPalette(String customPalette) {
		this.palette = customPalette;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Returns the script file generated the last time by the wrapper.
	 * This is reset to null each time a new plot is started, so if you call getScriptFile before plotting 
	 * an image then the result will be always null.
	 * @return
	 */
	public String getScriptFile() {
		return this.scriptFile;
	}
}
