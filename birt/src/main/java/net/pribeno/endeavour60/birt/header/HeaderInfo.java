/*
 * Row source for a report header. open reads projectNo from the parameter map and queries the
 * header service with it as the only parameter. The parsed HeaderData is kept as a one-item
 * iterator, so next returns it once and then null; open must run before next.
 */
package net.pribeno.endeavour60.birt.header;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.pribeno.endeavour60.birt.utilities.ConnectUtilities;

public class HeaderInfo {

    private String projectNo;
    private Iterator<HeaderData> iterator;

    public HeaderInfo() {

    }

    public String getParameterName() {
        return "projectNo";
    }

    public String getService() {
        return "/reporting/header";
    }

    public void open(Object obj, Map<String, Object> map) {
        System.out.println("starting open");
        String paramName = getParameterName();
        if (paramName != null) {
            projectNo = (String) map.get(paramName);
            System.out.println("ProjectNo is " + projectNo);
        }
        ConnectUtilities connectUtil = new ConnectUtilities();
        // The service replies with one object, which getData wraps in a one-element list.
        List<HeaderData> data = connectUtil.getData(getService(), paramName, projectNo, HeaderData.class);
        this.iterator = data.iterator();
    }
    
    public Object next() {
        return iterator.hasNext() ? iterator.next() : null;
    }
    
    public void close() {
    }

}
