/*
 * Holds an ordered list of print lines and turns it into an MSC print request. Lines come from
 * addPrintLine or from parsePrintLines, which clears the list first. Construct encodes each line
 * as 'B' or 'N' followed by its text, puts an empty field before them and hands the fields to
 * MSCRequest.Construct. performPostRequestTasks empties the list so the next request starts fresh.
 * Methods return ResponseBase codes: 0 for success, -8 for a caught exception, -16 for nothing to
 * parse, and 1 from Construct when the list is empty.
 */
package com.telvitia.zcpaymentapi.zcpaymentapi_msclib;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;
import com.telvitia.snap.util.logging.ILog;
import com.telvitia.snap.util.logging.LogFactory;
import com.telvitia.zcpaymentapi.ERequestType;
import com.telvitia.zcpaymentapi.IExtensibleEnum;

import java.util.ArrayList;
import java.util.List;

/**************************************
 *  Wire representation of the MSC print request
 **************************************/

public class MSCPrintRequest extends MSCRequest
{
	public enum EPrintLineType
    {
        Unknown,
        Normal,
        Bold,
    }

	/**
	 * A non-static inner class, so each instance belongs to an enclosing MSCPrintRequest.
	 */
	public class PrintLine
	{
		public EPrintLineType printLineType = EPrintLineType.Unknown;
		public String printLine = "";
		
		public PrintLine(EPrintLineType printLineType, String printLine)
		{
			this.printLineType = printLineType;
			this.printLine = printLine;
		}
	}
	
    /**
     * Insertion order is the print order; the list persists across Construct calls until clear,
     * parsePrintLines or performPostRequestTasks empties it.
     */
    private List<PrintLine> printLineList = new ArrayList<PrintLine>();

    // Clears print lines
    public ResponseBase clear()
    {
        ResponseBase rb = new ResponseBase(-1);
        ILog ifLog = LogFactory.Create("ECR", "MSCPrintRequest.java", "clear()");
        
        try
        {
            printLineList.clear();
            rb = new ResponseBase(0);
        }
        catch (Exception e)
        {
            rb = new ResponseBase(-8, e.getMessage());
            LogFactory.safeLogExceptionError(ifLog, e);
        }

        // Exceptions (-8) are already logged in the catch, so only other non-success results are
        // logged here, avoiding a second entry.
        if ((-8 != rb.getResultCode()) && (ResponseBase.EResultType.Success != rb.getResultType()))
        	LogFactory.safeLog(ifLog, "Error clearing log lines", ILog.ELogType.Error, 1, "ResponseBase", rb.getResultMessage());        

        return rb;
    }
        
    // Adds a print line; only the bold flag is used
    public ResponseBase addPrintLine(String textLine, boolean largeText, boolean boldText, boolean italicText, boolean underlineText, boolean barcodeText)
    {
        ResponseBase rb = new ResponseBase(-1);
        EPrintLineType printLineType = !boldText ? EPrintLineType.Normal : EPrintLineType.Bold;
        ILog ifLog = LogFactory.Create("ECR", "MSCPrintRequest.java", "addPrintLine()");

        try
        {
        	// A null textLine is stored as is, and Construct's StringBuilder.append then writes it
        	// as the text 'null'.
        	printLineList.add(new PrintLine(printLineType, textLine));
            rb = new ResponseBase(0);
        }
        catch (Exception e)
        {
        	rb = new ResponseBase(-8, String.format("PrintRequest.AddPrintLine(): %s", e.getMessage()));
        	LogFactory.safeLogExceptionError(ifLog, e);
        }

        if ((-8 != rb.getResultCode()) && (ResponseBase.EResultType.Success != rb.getResultType()))
        	LogFactory.safeLog(ifLog, "Error adding log line", ILog.ELogType.Error, 1, "Log Line", textLine, "ResponseBase", rb.getResultMessage());        

        return rb;
    }
    
    // Parses newline-separated lines; a leading 'B' marks a bold line, any other first char a normal one
    public ResponseBase parsePrintLines(String printLines) 
    {
        ResponseBase rb = new ResponseBase(-1);
        ILog ifLog = LogFactory.Create("ECR", "MSCPrintRequest.java", "parsePrintLines()");

        try
        {
            if ((null == printLines) || (true == printLines.isEmpty()))
            	rb = new ResponseBase(-16, "No print lines to parse");
            else
            {
                // Clearing first makes parsing replace any lines already added rather than append
                // to them; a failed clear skips parsing and returns its result.
                rb = clear();
                if (ResponseBase.EResultType.Success == rb.getResultType())
                {
                    // split drops trailing empty strings, so 'BTotal\nNThanks\n' gives two lines:
                    // Bold 'Total' and Normal 'Thanks'.
                    String[] printLineArray = printLines.split("\\n");
                    EPrintLineType plt;
                    String text;

                    for(String s : printLineArray)
                    {
                    	// An empty interior line becomes 'N ', which yields a Normal line with
                    	// text ' '.
                    	if ((null == s) || (0 == s.length()))
                    		s = "N ";
                    	
                    	plt = EPrintLineType.Normal;
                    	
                    	if ('B' == s.charAt(0))
                    		plt = EPrintLineType.Bold;
                    	
                    	// The first character is always dropped as the type marker, so 'Hello'
                    	// prints as Normal 'ello', and a lone 'B' becomes Bold ' '.
                    	if (2 > s.length())
                    		text = " ";
                    	else
                    		text = s.substring(1);
                    	
                    	printLineList.add(new PrintLine(plt, text));
                    }
        
                    rb = new ResponseBase(0);
                }
            }
        }
        catch(Exception e)
        {
            rb = new ResponseBase(-8, e.getMessage());
            LogFactory.safeLogExceptionError(ifLog, e);
        }

        if ((-8 != rb.getResultCode()) && (ResponseBase.EResultType.Success != rb.getResultType()))
        	LogFactory.safeLog(ifLog, "Error adding log line", ILog.ELogType.Error, 1, "ResponseBase", rb.getResultMessage());        

        return rb;
    }


    // Clears the print lines after the request
    @Override
    public ResponseBase performPostRequestTasks()
    {
    	// Unlike clear, this does not log failures; it only reports them through the -8 result.
    	ResponseBase rb = new ResponseBase(-1);
    	
    	try
    	{
            printLineList.clear();
        	rb = new ResponseBase(0);
    	}
    	catch (Exception e)
    	{
    		rb = new ResponseBase(-8, e.getMessage());
    	}
    	
    	return rb;
    }

	@Override
	public String getCommandCode()
	{
		return "400";
	}

	@Override
	public String getResponseCode()
	{
		return "000";
	}

	@Override
	public IExtensibleEnum getRequestType()
	{
		return ERequestType.Print;
	}

	@Override
	public DataResponseBase<byte[]> Construct()
	{
        ResponseBase rb = new ResponseBase(-1);
        ILog ifLog = LogFactory.Create("ECR", "MSCPrintRequest.java", "Construct()");
		
        DataResponseBase<byte[]> drb = new DataResponseBase<byte[]>(rb);
        
        try
        {
            // An empty list returns code 1 without building a request.
            if(printLineList.size() == 0)
            	drb = new DataResponseBase<byte[]>(1, "No lines to print");
            else
            {
    	        List<String> fields = new ArrayList<String>();
    	        
    	        fields.add("");
    	        
    	        StringBuilder sb;
    	        
    	        for (PrintLine pl : printLineList)
    	        {
    	        	sb = new StringBuilder();    	        	
    	        	
    	        	// Any type other than Bold, including Unknown, is written as 'N'. This matches
    	        	// the marker parsePrintLines reads, so 'BTotal' parsed and then constructed
    	        	// yields the field 'BTotal' again.
    	        	sb.append(EPrintLineType.Bold == pl.printLineType ? "B" : "N");
    	        	sb.append(pl.printLine);    	        	
    	        	fields.add(sb.toString());
    	        }
    	        
    	        String[] fieldsArray = new String[fields.size()];
    	        
    	        for (int i = 0; i < fields.size(); i++)
    	        {
    	        	fieldsArray[i] = fields.get(i);    	        	
    	        }
    	     
    	        // Example: lines Bold 'Total' and Normal 'Thanks' give fields {'', 'BTotal',
    	        // 'NThanks'}.
    	        drb = MSCRequest.Construct(this, fieldsArray);            	
            }
        }
        catch (Exception e)
        {
            drb = new DataResponseBase<byte[]>(-8, e.getMessage());
            LogFactory.safeLogExceptionError(ifLog, e);
        }

        // Same rule as in clear: only failures that are not exceptions are logged here.
        if ((-8 != drb.getResultCode()) && (ResponseBase.EResultType.Success != drb.getResultType()))
        	LogFactory.safeLog(ifLog, "Error constructing print request", ILog.ELogType.Error, 1, "ResponseBase", drb.getResultMessage());        

        return drb;
	}
}
