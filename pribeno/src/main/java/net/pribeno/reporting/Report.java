/*
 * Holds one report's key, title and number, and maps the key to two files in the report folder:
 * <key>.rptdesign for the design and <key>.data for the title and number. Keys that would resolve
 * outside that folder are rejected before any file is touched. Instances come only from get(key);
 * the title and number are set by the caller or loaded from the data file with readData.
 */
package net.pribeno.reporting;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import net.pribeno.reporting.config.BirtServerConfig;

public class Report {
	
	private String reportTitle;
	private String reportNumber;
	private String reportKey;
	
	private Report() { }
	
	public static Report get(String reportKey) {
		Report report = new Report();
		report.setReportKey(reportKey);	
		return report;
	}

	public String getReportTitle() {
		return reportTitle;
	}

	public void setReportTitle(String reportTitle) {
		this.reportTitle = reportTitle;
	}

	public String getReportNumber() {
		return reportNumber;
	}

	public void setReportNumber(String reportNumber) {
		this.reportNumber = reportNumber;
	}

	public String getReportKey() {
		return reportKey;
	}

	public void setReportKey(String reportKey) {
		this.reportKey = reportKey;
	}
	
	public Path getReportFile(BirtServerConfig config) {
	
		// A null key makes the StringBuilder constructor throw NullPointerException.
		String reportFileName = new StringBuilder(reportKey).
				append(".rptdesign").
				toString();
		
		return resolveInFolder(config.getReportFolderPath(), reportFileName);		
	}
	
	/**
	 * Both paths are made absolute and normalized before comparing, so key "../x" in folder
	 * "reports" gives reports/../x.rptdesign, which normalizes outside the folder and is rejected.
	 * Path.startsWith compares whole name elements, so "reports2/x" does not count as inside
	 * "reports".
	 */
	private static Path resolveInFolder(String basePath, String fileName) {
		
		Path base = Paths.get(basePath);
		Path file = base.resolve(fileName);
		Path absoluteBase = base.toAbsolutePath().normalize();
		
		if (!file.toAbsolutePath().normalize().startsWith(absoluteBase)) {
			throw new IllegalArgumentException("Invalid report key: " + fileName);
		}
		
		return file;
	}
	
	private Path getDataFile(String basePath) {
	
		String dataFileName = new StringBuilder(reportKey)
				.append(".data")
				.toString();
		
		return resolveInFolder(basePath, dataFileName);
	}
	
	public void saveData(BirtServerConfig config) throws IOException {
		
		Path dataFile = getDataFile(config.getReportFolderPath());
		
		// The data is stored as one line, title~number, for example "Sales~R12".
		byte[] data = new StringBuffer(reportTitle)
				.append('~')
				.append(reportNumber)
				.toString()
				.getBytes(StandardCharsets.UTF_8);
		
		// CREATE with TRUNCATE_EXISTING replaces earlier contents entirely.
		Files.write(dataFile, data, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
	}
	
	public void readData(BirtServerConfig config) throws IOException {
		
		Path dataFile = getDataFile(config.getReportFolderPath());
		
		if (Files.exists(dataFile)) {
			
			try (BufferedReader reader = Files.newBufferedReader(dataFile)) {
				
				String dataLine = reader.readLine();				
				// The line is split at the first '~', so "Sales~R12" gives "Sales" and "R12". An
				// empty file gives a null line and a NullPointerException, and a line without '~'
				// makes substring throw.
				reportTitle = dataLine.substring(0, dataLine.indexOf('~'));		
				reportNumber = dataLine.substring(dataLine.indexOf('~')+1);			
			}
		}
	}	
}
