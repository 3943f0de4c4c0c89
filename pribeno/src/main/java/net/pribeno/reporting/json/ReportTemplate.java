package net.pribeno.reporting.json;

/**
 * The template service's JSON reply: the report's title and number, and its design as XML.
 */
public class ReportTemplate {

	private String reportTitle;
	private String reportNo;
	private String report;

	public String getReportTitle() {
		return reportTitle;
	}

	public String getReportNo() {
		return reportNo;
	}

	public String getReport() {
		return report;
	}
}
