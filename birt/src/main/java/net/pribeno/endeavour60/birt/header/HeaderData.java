package net.pribeno.endeavour60.birt.header;

/**
 * One reply of the /reporting/header service, read by report designs as a row.
 */
public class HeaderData {

    private String projectNo;
    private String projectName;
    private String companyName;

    public String getProjectNo() {
        return projectNo;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getCompanyName() {
        return companyName;
    }
}
