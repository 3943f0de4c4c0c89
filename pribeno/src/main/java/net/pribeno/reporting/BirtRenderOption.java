package net.pribeno.reporting;

/**
 * Map report output to a BIRT Content type and a file extension.
 */
public enum BirtRenderOption {
	/**
	 * html and html_embedded share the ".html" extension and the same content type.
	 */
	pdf(".pdf"), html(".html"), html_embedded(".html"), excel(".xlsx"), doc(".docx");

	private String fileExt;

	private BirtRenderOption(String fileExt) {
		this.fileExt = fileExt;
	}

	public String getFileExt() {
		return fileExt;
	}

	/**
	 * Provide mapping from BIRT formats to MIME types
	 * 
	 * @return HTTP Content-type text
	 */
	public String getContentType() {
		String contentType;

		switch (this) {
		case pdf:
			contentType = "application/pdf";
			break;
		case html:
		case html_embedded:
			contentType = "text/html; charset=UTF-8";
			break;
		case excel:
			contentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
			break;
		case doc:
			contentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
			break;
		// Unreachable while every constant has a case. It only applies if a constant is added
		// without one.
		default:
			contentType = "text/plain";
		}
		return contentType;
	}

	/**
	 * Match user parameters with BIRT Render Option
	 * 
	 * @param text
	 *            from request
	 * @return BirtRenderOption corresponding to text
	 */
	public static BirtRenderOption get(String text) {
		BirtRenderOption option;
		// Null or empty input defaults to pdf. Matching ignores case. Unrecognised text returns
		// null, so callers must handle null.
		if (text == null || "".equals(text) || "pdf".equalsIgnoreCase(text)) {
			option = BirtRenderOption.pdf;
		} else if ("html".equalsIgnoreCase(text)) {
			option = BirtRenderOption.html;
		} else if ("html_embedded".equalsIgnoreCase(text)) {
			option = BirtRenderOption.html_embedded;
		} else if ("doc".equalsIgnoreCase(text)) {
			option = BirtRenderOption.doc;
		} else if ("excel".equalsIgnoreCase(text)) {
			option = BirtRenderOption.excel;
		} else
			option = null;
		return option;
	}
}
