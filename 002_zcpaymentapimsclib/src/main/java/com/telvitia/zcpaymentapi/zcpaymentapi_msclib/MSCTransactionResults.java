/*
 * Parses the fields of a transaction response into named result parameters. setFields drops a
 * blank first entry, cuts a two-character prefix from the first field and keeps the rest as the
 * raw response status. A "Z." prefix sends the fields to SetTransactionFields, which reads each
 * field by its first character into "zc_" parameters. It then adds the status, an approved flag
 * and formatted date-times. An "E." prefix sends them to SetErrorFields, which sets a results code
 * from one character. The three raw strings persist between calls, and their getters return
 * Unknown or "" until a response has filled them.
 */
package com.telvitia.zcpaymentapi.zcpaymentapi_msclib;

import com.telvitia.snap.responsebase.ResponseBase;
import com.telvitia.snap.util.logging.ILog;
import com.telvitia.snap.util.logging.LogFactory;
import com.telvitia.zcpaymentapi.IExtensibleEnum;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class MSCTransactionResults extends MSCResults {

	public enum ECardEntryMethod{
		Unknown,
		ManualKeyed, // 01
		MagStripe,	//	 02
		Chip,	// 	05
		Proximity;	// 91
	}
	
	public enum ETransactionType{
		Unknown,
		Credit,
		Debit;
	}
	
	public enum EResponseStatus{
		Unknown,
		Approved,	//	A
		Declined,	//	D
		NotCompleted,	// 	N
		InBalance,	//	B
		OutOfBalance,   //	O
		SAFReject,      //	S
		DatabaseFull,   // 	F
		CloseRequired;  //	C
	}
	
    /**
     * These hold raw text from the last parsed response; getResponseStatus, getCardEntryMethod,
     * getTransactionType and getCardType decode them on each call.
     */
    private String responseStatusString = "";
    private String cardEntryMethodString = "";
    private String transactionAndCardType = "";
   
    public MSCTransactionResults(IExtensibleEnum requestType)
    {
        super(requestType);
    }

    
    /**
     * These getters read back parameters that only SetTransactionFields stores, so they hold
     * nothing after an error response.
     */
    public String getResponseMessage() { return getResultsParam("zc_responseMessage"); }
    public String getAmount() {return getResultsParam("zc_amount");}
    public String getInvoiceNumber() {return getResultsParam("zc_invoiceNumber");}    
    public String getApprovalCode() {return getResultsParam("zc_authcode");}
    public String getTipAmount() { return getResultsParam("zc_tipAmount"); }
    public String getMerchantID() {return getResultsParam("zc_merchantId"); }    
    public String getBatchNumber() {return getResultsParam("zc_batchNumber"); }    
    public String getTransactionDateTime() { return getResultsParam("zc_dateTime"); }
    public String getTransactionDateTimeUTC() { return getResultsParam("zc_dateTimeUTC"); }    
    public String getPan() { return getResultsParam("zc_maskedPan"); }
    public String getHostReferenceNumber() { return getResultsParam("zc_reference"); }
    public String getHostResponseCode() { return getResultsParam("zc_hostResponseCode"); }
    
    
    
    /**
     * Only the first character counts, so "A" and "Axyz" both give Approved, and an unlisted
     * letter gives Unknown. An empty string makes charAt throw, which the catch also turns into
     * Unknown.
     */
    public EResponseStatus getResponseStatus()
    {
    	EResponseStatus retVal = EResponseStatus.Unknown;
    	try
    	{
			if ('A' == responseStatusString.charAt(0))
			{
				retVal = EResponseStatus.Approved;
			}
			else if ('D' == responseStatusString.charAt(0))
			{
				retVal = EResponseStatus.Declined;
			}
			else if ('N' == responseStatusString.charAt(0))
			{
				retVal = EResponseStatus.NotCompleted;
			}
			else if ('B' == responseStatusString.charAt(0))
			{
				retVal = EResponseStatus.InBalance;
			}
			else if ('O' == responseStatusString.charAt(0))
			{
				retVal = EResponseStatus.OutOfBalance;
			}
			else if ('S' == responseStatusString.charAt(0))
			{
				retVal = EResponseStatus.SAFReject;
			}
			else if ('F' == responseStatusString.charAt(0))
			{
				retVal = EResponseStatus.DatabaseFull;
			}
			else if ('C' == responseStatusString.charAt(0))
			{
				retVal = EResponseStatus.CloseRequired;
			}
    	}
    	catch(Exception ex)
    	{
    		retVal = EResponseStatus.Unknown;
    	}
		return retVal;    	
    }
    
    /**
     * The whole string must match exactly, so "1" or "01 " gives Unknown.
     */
    public ECardEntryMethod getCardEntryMethod()
    {
    	ECardEntryMethod retVal = ECardEntryMethod.Unknown;
    	
    	try
    	{
	    	if (0 == (cardEntryMethodString.compareTo("01")))
			{
	        	retVal = ECardEntryMethod.ManualKeyed;
			}
	        else if (0 == (cardEntryMethodString.compareTo("02")))
			{
	        	retVal = ECardEntryMethod.MagStripe;
			}
			else if (0 == (cardEntryMethodString.compareTo("05")))
			{
				retVal = ECardEntryMethod.Chip;
			}
	        else if (0 == (cardEntryMethodString.compareTo("91")))
			{
	        	retVal = ECardEntryMethod.Proximity;
			}
	     }
	     catch(Exception ex)
	     {
	     	retVal = ECardEntryMethod.Unknown;
	     }       
    	
    	return retVal;
    }
    
    /**
     * The first character gives the type and the rest is the card type: "DXY" gives Debit, with
     * card type "XY".
     */
    public ETransactionType getTransactionType()
    {
    	ETransactionType retVal = ETransactionType.Unknown;
    	try
    	{
	    	if ('C' == transactionAndCardType.charAt(0))
			{
	    		retVal = ETransactionType.Credit;
			}
	        else if ('D' == transactionAndCardType.charAt(0))
			{
	        	retVal = ETransactionType.Debit;
			}
    	}
    	catch (Exception ex)    	
    	{
    		retVal = ETransactionType.Unknown;
    	}
    	
    	return retVal;
    }
    
    public String getCardType()
    {
    	String retVal = "";
    	
    	try
    	{
    		// On an empty string substring(1) throws, and the catch returns "".
    		retVal = transactionAndCardType.substring(1);
    	}
    	catch(Exception ex)
    	{
    		retVal = "";
    	}
    		
    	return retVal;
    }
    
    // -- Interface Implementations --------------------------------------------


    @Override
    public ResponseBase setFields(String[] fields)
    {
        ResponseBase rb = new ResponseBase(-1);
        
        
        ILog ifLog = LogFactory.Create("ECR", "MSCTransactionResults.java", "setFields()");
        
        try
        {
        	// Null gives -15 and fewer than two entries gives -16. The count is checked before a
        	// blank first entry is removed, so a two-entry array with a blank first entry reaches
        	// SetTransactionFields with one entry. Reading fields[1] there then throws and gives
        	// -8.
        	if (null == fields)
        	{
        		rb = new ResponseBase(-15, "Fields are null");
        	}
        	else if (2 > fields.length)
        	{
        		rb = new ResponseBase(-16, "Invalid number of fields");
        	}
        	else
        	{
        		// remove a blank first entry
	        	if(null == fields[0] ||  0 == fields[0].length())
				{
					// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList
					// before an element is removed.
					ArrayList<String>newFieldList = new ArrayList<>(Arrays.asList(fields));
					newFieldList.remove(0);
					fields = newFieldList.toArray(new String[0]);
				}
	        	
	        	// "Z.A" gives the parse type "Z." and leaves "A" as the status. A first field
	        	// shorter than two characters throws here and gives -8. When no blank entry was
	        	// removed, the caller's array is changed in place.
	        	String parseType = fields[0].substring(0, 2);
	        	fields[0] = fields[0].substring(2);
	        	// The status is saved before the branch, so it is set for transaction, error and
	        	// unrecognised responses alike.
	        	responseStatusString = fields[0]; // Save off response status
	        	
	        	if (0 == parseType.compareTo("Z."))
	        	{
	        		rb = SetTransactionFields(fields);
	        	}
	        	else if (0 == parseType.compareTo("E."))
	        	{
	        		rb = SetErrorFields(fields);
	        	}
	        	else
	        	{
	        		rb = new ResponseBase(1, "Invalid transaction response");
	        	}
        	}
        }
        catch(Exception e)
        {
        	// Exceptions are logged here, so the general error log below skips -8 results to avoid
        	// logging them twice.
        	rb = new ResponseBase(-8, e.getMessage() );
        	LogFactory.safeLogExceptionError(ifLog, e);
        	e.printStackTrace();
        }
        // Log errors. Success and -8 results are not logged.
        if(-8 != rb.getResultCode() && ResponseBase.EResultType.Success != rb.getResultType() )
		{
			LogFactory.safeLog(ifLog, "Error", ILog.ELogType.Error, 2, new Object[]{"ResponseBase", rb.getResultMessage()});
		} 
        return rb;
    }
    
    private ResponseBase SetTransactionFields(String[] fields)
    {
        ResponseBase retVal = new ResponseBase(-1);
        
        String transactionDate = "";
        String transactionTime = "";
        
        ILog ifLog = LogFactory.Create("ECR", "MSCTransactionResults.java", "SetTransactionFields()");
        
        try
        {
	        // The second field must start with "*D". Removing that prefix in place lets the loop
	        // parse what follows like any other field, so "*DB1250" stores "1250" as zc_amount.
	        if (!fields[1].startsWith("*D"))
	        {
	        	retVal = new ResponseBase(1, "Invalid transaction response");
	        }
	        else
	        {
	        	// Remove the "*D" prefix
	        	fields[1] = fields[1].substring(2);
	        	
	        	// The loop also visits fields[0], which still holds the status text, so its first
	        	// letter is matched against the tags like any other field.
	        	for(String s : fields)
	        	{
	        		if((null == s) || (s.isEmpty()))
					{
						continue;
					}
					else
					{
						// Each field has its own try, so a field that fails only logs a warning
						// and the rest are still parsed.
						try
						{
							if ('S' == s.charAt(0))
							{
								addResultsParam("zc_invoiceNumber", s.substring(1));
							}
							else if ('B' == s.charAt(0))
							{
								addResultsParam("zc_amount", s.substring(1));
								
							}
							else if ('C' == s.charAt(0))
							{
								addResultsParam("zc_tipAmount", s.substring(1));
							}
							else if('M' == s.charAt(0))
							{
						    	addResultsParam("zc_merchantId", s.substring(1));  // merchantId
							}
							else if ('b' == s.charAt(0))
							{
								addResultsParam("zc_batchNumber", s.substring(1));
							}
							else if ('d' == s.charAt(0))
							{
								// Date and time are held until the loop ends, because they are
								// combined only when both are present.
								transactionDate = s.substring(1);
							}
							else if ('q' == s.charAt(0))
							{
								addResultsParam("zc_maskedPan", s.substring(1));
							}
							else if ('t' == s.charAt(0))
							{
								transactionTime = s.substring(1);
							}
							else if ('6' == s.charAt(0))
							{
								// "602" stores "02", which getCardEntryMethod decodes to
								// MagStripe, and the parameter gets that enum name.
								cardEntryMethodString = s.substring(1);
								addResultsParam("zc_cardEntryMethod", getCardEntryMethod().toString());
							}
							else if ('R' == s.charAt(0))
							{
								// "RC12" gives zc_transactionType Credit and zc_cardType "12".
								transactionAndCardType = s.substring(1);
								addResultsParam("zc_transactionType", getTransactionType().toString());
								addResultsParam("zc_cardType", getCardType());
							}
							else if ('F' == s.charAt(0))
							{
								addResultsParam("zc_authcode", s.substring(1));
							}
							else if ('h' == s.charAt(0))
							{
								addResultsParam("zc_reference", s.substring(1));
							}
							else if('I' == s.charAt(0))
							{
								addResultsParam("zc_hostResponseCode", s.substring(1));
							}
							else if ('T' == s.charAt(0))
							{
								setResultsText(s.substring(1));
							}
							else
							{
							   // Bad field
								LogFactory.safeLog(ifLog, "Invalid field found.", ILog.ELogType.Warning, 3, new Object[]{"Field", String.valueOf(s.charAt(0))});
							}
						}
						catch(Exception ex)
						{
							LogFactory.safeLogExceptionWarning(ifLog, ex);
						}
					}
				}
	            	
	        	
	        	// The status is decoded only after the loop, from the text setFields saved,
	        	// whatever order the fields came in.
	        	EResponseStatus status = getResponseStatus();
	        	boolean isApproved = (EResponseStatus.Approved == status);
	        	addResultsParam("zc_status", status.toString());
	        	addResultsParam("zc_approved", String.valueOf(isApproved));
	        	
	        	// If either part is missing, neither date-time parameter is added.
	        	if(!transactionDate.isEmpty() && !transactionTime.isEmpty())
	        	{
		            DateFormat sdfIn = new SimpleDateFormat("yyMMdd HHmmss");
		            DateFormat sdfOut = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		        	
		            String rawDateTime = String.format("%s %s", transactionDate, transactionTime);
		            
		            String dateTimeString = "";
		            String dateTimeGmtString = "";
		            
		            try
		            {
		            	// The input is read as six-digit year-month-day and hour-minute-second in
		            	// the default time zone. It is written as month/day/four-digit year with
		            	// time, in that zone and in UTC. If parsing fails, both parameters are
		            	// still added, but as empty strings.
		            	sdfIn.setTimeZone(TimeZone.getDefault());
			            Date dateTime = sdfIn.parse(rawDateTime);
			            
			            sdfOut.setTimeZone(TimeZone.getDefault());
			            dateTimeString = sdfOut.format(dateTime);
			            
			            sdfOut.setTimeZone(TimeZone.getTimeZone("UTC"));
			            dateTimeGmtString = sdfOut.format(dateTime);
		            }
		            catch(Exception ex)
		            {
		            	dateTimeString = "";
		            	dateTimeGmtString = "";
		            }		            
		            
		        	addResultsParam("zc_dateTime", dateTimeString);
		        	addResultsParam("zc_dateTimeUTC", dateTimeGmtString);
	        	}
	        	
	        	// Success is returned even if no field was recognised.
	        	retVal = new ResponseBase(0);            
	        }
        }
        catch(Exception e)
        {
        	retVal = new ResponseBase(-8, e.getMessage() );
        	LogFactory.safeLogExceptionError(ifLog, e);
        	e.printStackTrace();
        }
        // Log errors. Success and -8 results are not logged.
        if(-8 != retVal.getResultCode() && ResponseBase.EResultType.Success != retVal.getResultType() )
		{
			LogFactory.safeLog(ifLog, "Error", ILog.ELogType.Error, 2, new Object[]{"ResponseBase", retVal.getResultMessage()});
		} 

        return retVal;
    }
    
    /**
     * Only the first character of fields[0] is checked, with the "E." prefix already removed by
     * setFields: "E.B" gives BadRequestTransactionAmount and "E. " gives BadRequestHeader. An
     * unlisted character only logs a warning, and the result is still 0. An empty first field
     * makes charAt throw, which gives -8.
     */
    private ResponseBase SetErrorFields(String[] fields)
    {
        ResponseBase retVal = new ResponseBase(-1);
        
        ILog ifLog = LogFactory.Create("ECR", "MSCTransactionResults.java", "SetErrorFields()");        
        
        try
        {
            if ('B' == fields[0].charAt(0))
            {
            	setResultsCode(EResponseCode.BadRequestTransactionAmount);
            }
            else if ('F' == fields[0].charAt(0))
            {
            	setResultsCode(EResponseCode.BadRequestApprovalCode);
            }
            else if ('S' == fields[0].charAt(0))
            {
            	setResultsCode(EResponseCode.BadRequestInvoiceNumber);
            }
            else if (' ' == fields[0].charAt(0))
            {
            	setResultsCode(EResponseCode.BadRequestHeader);
            }
            else
            {
           	   // Bad field
               LogFactory.safeLog(ifLog, "Invalid field found.", ILog.ELogType.Warning, 3, new Object[]{"Field", String.valueOf(fields[0].charAt(0))});
            }
            	
            retVal = new ResponseBase(0);
        }
        catch(Exception e)
        {
        	retVal = new ResponseBase(-8, e.getMessage() );
        	LogFactory.safeLogExceptionError(ifLog, e);
        	e.printStackTrace();
        }
        // Log errors. Success and -8 results are not logged.
        if(-8 != retVal.getResultCode() && ResponseBase.EResultType.Success != retVal.getResultType() )
		{
			LogFactory.safeLog(ifLog, "Error", ILog.ELogType.Error, 2, new Object[]{"ResponseBase", retVal.getResultMessage()});
		} 
   	
        return retVal;
    }    
}
