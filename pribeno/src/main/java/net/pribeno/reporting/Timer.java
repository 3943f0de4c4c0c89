/*
 * A wall-clock stopwatch: start() and end() record timestamps, and reportTime formats the
 * difference in seconds after a caller-supplied preamble. Both start() and end() must be called
 * before reportTime, which otherwise throws NullPointerException.
 */
package net.pribeno.reporting;

import java.text.DecimalFormat;
import java.util.Date;

public class Timer {	
    private Date startTime;
    private Date endTime;
    private DecimalFormat df;
    
    public Timer() {
    	// The default pattern "0.0#" shows one or two decimals: 1500 ms gives "1.5" and 1234 ms
    	// gives "1.23".
    	df = new DecimalFormat("0.0#");
    }
    
    public Timer(String format) {
    	df = new DecimalFormat(format);
    }
    
    public void start() {
    	startTime = new Date();    	
    }
    
    public void end() {
    	endTime = new Date();
    }
    
    public void setFormat(String format) {
    	df = new DecimalFormat(format);
    }
   
    public String reportTime(String preamble) {
    	
    	// Millisecond difference divided by 1000.0, for example 2340 ms gives 2.34 and the text
    	// "<preamble> 2.34 seconds.".
    	double timeElapsed = (endTime.getTime() - startTime.getTime()) / 1000.0;    	    	
    	StringBuffer report = new StringBuffer();
    	    	
    	report.append(preamble)    	
    		.append(' ')
    		.append(df.format(timeElapsed))
    		.append(" seconds.");
    	
    	return report.toString();
    }	
}
