/*
 * Describes payment results as a map of string parameters, with request type, results text and
 * results code reached through dedicated accessors.
 */
package com.telvitia.zcpaymentapi;

import java.util.Map;

public interface IPayResultsBase {
 
	public String getRequestType();
	
	public String getResultsText();
	
	public void setResultsText(String resultsText);
	
	public String getResultsCode();

	public void setResultsCode(String resultsCode);

	public String getResultsParam(String fieldName);
	
	public Map<String, String> getResultsParams();
	
	public void addResultsParam(String fieldName, String fieldValue); 

}
