package com.telvitia.zcpaymentapi.zcpaymentapi_msclib;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;
import com.telvitia.snap.util.logging.ILog;
import com.telvitia.snap.util.logging.LogFactory;
import com.telvitia.zcpaymentapi.ERequestType;
import com.telvitia.zcpaymentapi.IExtensibleEnum;
import com.telvitia.zcpaymentapi.PayResultsBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic class for implementation of all MSC results
 * 
 * This class centralizes all results-specific information and parsing
 *   
 */
public abstract class MSCResults extends PayResultsBase
{
	/**
	 * Every value except Unknown maps to a three-digit code in both convert methods. A new value
	 * needs a case in each, and in getResultsMessage. Otherwise it converts to "" and is read back
	 * as Unknown.
	 */
	public enum EResponseCode 
	{
		Success,
		CustomerTimeOut,
		MSRRetryExhausted,
		CommandNotAccepted,
		BadCommand,
		PrinterOutOfPaper,
		PrinterError,
		CancelledByCustomer,
		Cancelled,
		BadRequestTransactionAmount,
		BadRequestApprovalCode,
		BadRequestInvoiceNumber,
		BadRequestHeader,
		Unknown
	};

	
	
	
	/**
	 * These default to empty strings, so the getters return non-null values until a setter or
	 * ParseFields assigns them.
	 */
	private String sequenceNumber = "";
	private String commandCode = "";
	private String responseText = "";
	private String responseCodeString = "";
	
	
	public String getSequenceNumber() { return sequenceNumber; }
	public String getCommandCode() { return commandCode; }
	public String getResultsText() { return responseText; }
	public void setResultsText(String responseText) { this.responseText = responseText; }
	public String getResultsCode() { return responseCodeString; }
	/**
	 * Unknown, or any value without a case in convert, stores an empty code string.
	 */
	public void setResultsCode(EResponseCode responseCode) { responseCodeString = MSCResults.convert(responseCode); }
	public void setResultsCode(String resultsCode) { this.responseCodeString = resultsCode; }
	
	
	
	/**
	 * Constructor
	 * @param requestType - Type of the request these results belong to
	 */
	public MSCResults(IExtensibleEnum requestType)
	{
		super(requestType);
	}
	
	
	
	/**
	 * Static method to parse out all relevant data fields into the provided MSCRequest extending class
	 * 
	 * This method is used by all MSCRequest classes to parse out the information specific to that class
	 *  or call into the methods for parsing by the extending classes
	 *  
	 * @param inBytes - Array of bytes to be parsed into data fields
	 * @param request - Instance of a MSCRequest including information on the request type
	 * @return - A DataResponseBase<PayResultsBase> instance reporting the pass/fail of the method and, if successful, a PayResultsBase reference to the results
	 */
	@SuppressWarnings("unused")
	public static DataResponseBase<PayResultsBase> ParseFields(byte[] inBytes, MSCRequest request)
	{
		DataResponseBase<PayResultsBase> retVal = new DataResponseBase<PayResultsBase>(-1);
		MSCResults requestResults = null;
		ILog ifLog = LogFactory.Create("ECR", "MSCResults.java", "ParseFields()");
		
		try
		{
			//A buffer to parse should be specified
			if (null == inBytes || 0 == inBytes.length)
				retVal = new DataResponseBase<PayResultsBase>(-16, "Buffer to parse is NULL or empty");
			
			//A request object should be specified
			else if (null == request)
				retVal = new DataResponseBase<PayResultsBase>(-16, "Request is NULL");
			
			else
			{
				//Create a list that we can use to do subsets
				List<Byte> byteList = new ArrayList<Byte>();
				// The bytes are boxed into a list so that indexOf and subList can locate STX and
				// ETX.
				for (int i = 0; i < inBytes.length; i++)
						byteList.add(inBytes[i]);

				//Find the STX
				int startIndex = byteList.indexOf(MSCHelper.STX);
				if (-1 == startIndex)
					retVal = new DataResponseBase<PayResultsBase>(-16, "Invalid field list (no <STX> found)");
				
				else
				{
					//This clears out the STX
					List<Byte> byteSubList = byteList.subList(startIndex + 1, inBytes.length - 1);
					
					//Find the ETX
					int endIndexSubList = byteSubList.indexOf(MSCHelper.ETX);
					if (-1 == endIndexSubList)
						retVal = new DataResponseBase<PayResultsBase>(-16, "Invalid field list (no <ETX> found)");
					
					else
					{
						//Index of the ETX within the full list
						int endIndex = endIndexSubList + startIndex + 1;
						
						//Now walk through all the fields and grab them into our new array.
						List<Byte> fieldBytes = byteList.subList(startIndex + 1, endIndex);
						// endIndex maps the ETX position back to the full list. For STX at 0 and a
						// sublist index of 3, ETX is at 3 + 0 + 1 = 4. fieldBytes then covers
						// indices 1 to 3, everything between STX and ETX. An ETX directly after STX
						// gives no fields, and that fails the header check below.
						byte[] fieldBytesPrimitive = new byte[fieldBytes.size()];
						for (int i = 0; i < fieldBytes.size(); i++)
							fieldBytesPrimitive[i] = fieldBytes.get(i);
						
						
						//Now that we have identified all the field, let's parse the field bytes
						String fieldString = new String(fieldBytesPrimitive);
						String fsString = new String(new byte[] { MSCHelper.FS });
						// split drops trailing empty strings, so trailing separators add no
						// fields. An empty field area still yields one empty element, and that
						// element fails the header check below.
						String[] fields = fieldString.split(fsString);
						
						
						//Verify the header information
						if (null == fields)
							retVal = new DataResponseBase<PayResultsBase>(-16, "No fields detected");
						else if (null == fields[0] || fields[0].isEmpty())
							retVal = new DataResponseBase<PayResultsBase>(-16, "No header information found in results");
						
						else
						{
							if (null == request.getRequestType())
								throw new UnsupportedOperationException("No request type");
							
							IExtensibleEnum requestType = request.getRequestType();
							if (requestType.equals("Status"))
								throw new UnsupportedOperationException("Status not implemented");
							
							
							
							//Create the appropriate type of results class based on the request type
							if (requestType == ERequestType.Transaction)
								requestResults = new MSCTransactionResults(request.getRequestType());
							else if (requestType == ERequestType.Print)
								requestResults = new MSCPrintResults(request.getRequestType());
							else if (requestType == MSCRequest.EMSCRequestType.ReceiptConfiguration)
								throw new UnsupportedOperationException("Receipt configuration not implemented");
							else
								throw new UnsupportedOperationException("Unknown request type");
								
							
							
							//Now that we have the results class, let's parse the header information to populate the appropriate elements
							requestResults.sequenceNumber = fields[0].substring(3, 5);
							// Together with the line above, this reads the header from fixed
							// positions in fields[0]. Characters 3-4 hold the sequence, 5-7 the
							// command code and 8-10 the response code. For example,
							// "aaa01bbb000ccc" gives "01", "bbb" and "000", leaving "ccc" as field
							// data. A first field shorter than 11 characters throws and returns
							// -8.
							requestResults.commandCode = fields[0].substring(5, 8);
							requestResults.responseCodeString = fields[0].substring(8, 11);

							//Strip the header so only the request-specific data remains in the first field
							fields[0] = fields[0].substring(11);
							
							
							
							//Use the fields to set the data
							retVal = new DataResponseBase<PayResultsBase>(requestResults.setFields(fields));
							
							
							// setFields' result is copied into retVal, and the results object is
							// attached only on success. A failed setFields therefore returns no
							// PayResultsBase.
							if (ResponseBase.EResultType.Success == retVal.getResultType())
							{
								//If the parse succeeded we'll create the client-facing parameters.
								
								//If no results text was set, use the message from the parse result
								if (requestResults.getResultsText().length() == 0)
									requestResults.setResultsText(retVal.getResultMessage());
								
								//Convert numeric code to enum value
								EResponseCode responseCode = MSCResults.convert(requestResults.getResultsCode());
								
								//Set the code and message based on the response code
								requestResults.addResultsParam("zc_resultsMessage", MSCResults.getResultsMessage(responseCode));
								// A code with no match is still reported as its raw string here,
								// while the message reads "Unknown Response Code".
								requestResults.addResultsParam("zc_results_code", requestResults.getResultsCode());
								requestResults.addResultsParam("zc_results_text", requestResults.getResultsText());
								
								retVal.setData(requestResults);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			retVal = new DataResponseBase<PayResultsBase>(-8, e.getMessage());
			LogFactory.safeLogExceptionError(ifLog, e);
			e.printStackTrace();
		}

		
		//Log any failure here, unless it was an exception that has already been logged.
		if (-8 != retVal.getResultCode() && ResponseBase.EResultType.Success != retVal.getResultType())
			LogFactory.safeLog(ifLog, "Error", ILog.ELogType.Error, 2, 
					"ResponseBase", retVal.getResultMessage());
		
		
		
		return retVal;
	}
	
	
	
	/**
	 * Parse data fields into data members specific to the relevant classes
	 * 
	 * This method parses the field array passed in into specific values and whether or not the response was a success
	 *  or indication of an error condition.
	 *  
	 * @param fields - List of fields to be parsed, with the header already removed from the first field
	 * @return - A valid ResponseBase object that indicates whether or not the method completed
	 */
	public abstract ResponseBase setFields(String[] fields);
	
	

	/**
	 * Get a string describing the indicated response code.
	 * 
	 * Returns the results message given the specified response code.
	 *  
	 * @param responseCode - EResponseCode for the response code being checked.
	 * @return String - Error message to indicate what the error code is
	 */
	public static String getResultsMessage(EResponseCode responseCode)
	{
		// null, Unknown and any value without a branch all fall through to this default.
		String retVal = "Unknown Response Code";
		try
		{
			if (EResponseCode.Success == responseCode)
				retVal = "Success";
			
			else if (EResponseCode.BadCommand == responseCode)
				retVal = "Bad Command";
			
			else if (EResponseCode.BadRequestApprovalCode == responseCode)
				retVal = "Bad Request Approval Code";
			
			else if (EResponseCode.BadRequestHeader == responseCode)
				retVal = "Bad Request Header";
			
			else if (EResponseCode.BadRequestInvoiceNumber == responseCode)
				retVal = "Bad Request Invoice Number";
			
			else if (EResponseCode.BadRequestTransactionAmount == responseCode)
				retVal = "Bad Request Transaction Amount";
			
			else if (EResponseCode.Cancelled == responseCode)
				retVal = "Cancelled";
			
			else if (EResponseCode.CancelledByCustomer == responseCode)
				retVal = "Cancelled by Customer";
			
			else if (EResponseCode.CommandNotAccepted == responseCode)
				retVal = "Command Not Accepted";
				
			else if (EResponseCode.CustomerTimeOut == responseCode)
				retVal = "Customer Time-Out";
			
			else if (EResponseCode.MSRRetryExhausted == responseCode)
				retVal = "Mag-Stripe Time-Out";
			
			else if (EResponseCode.PrinterError == responseCode) 
				retVal = "Printer Error";
			
			else if (EResponseCode.PrinterOutOfPaper == responseCode)
				retVal = "Printer out of Paper";
		}
		catch (Exception e) {  }
		
		
		return retVal;
	}

	

	
	/**
	 * Convert an EResponseCode value to its response code string
	 * 
	 * This converts the enum value to the three-digit code used in the results.  Unknown values give an empty string.
	 * @param responseCode - EResponseCode for the code to return
	 * @return - String code for the response type
	 */
	public static String convert(EResponseCode responseCode)
	{
		String retVal = "";
		try
		{
			// A null argument throws on the switch; the catch prints the stack trace and "" is
			// returned.
			switch (responseCode)
			{
				case Success:						retVal = "000"; break;
				case CustomerTimeOut:				retVal = "001"; break;
				case MSRRetryExhausted:				retVal = "002"; break;
				case CommandNotAccepted:			retVal = "003"; break;
				case BadCommand:					retVal = "004"; break;
				case PrinterOutOfPaper:				retVal = "040"; break;
				case PrinterError:					retVal = "041"; break;
				case CancelledByCustomer:			retVal = "098"; break;
				case Cancelled:						retVal = "099"; break;
				case BadRequestTransactionAmount:	retVal = "994"; break;
				case BadRequestApprovalCode:		retVal = "995"; break;
				case BadRequestInvoiceNumber:		retVal = "996"; break;
				case BadRequestHeader:				retVal = "997"; break;
				
				
				
				case Unknown:
				default:
					break;
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		
		return retVal;
	}
	
	
	
	/**
	 * Convert from string value to the corresponding EResponseCode value
	 * 
	 * The results parsed have string values indicating the response code.  This will convert from those to the
	 *  corresponding Enum values.
	 * 
	 * @param responseCodeString - String for the code to return
	 * @return - EResponseCode for converted response type
	 */
	public static EResponseCode convert(String responseCodeString)
	{
		EResponseCode responseCode = EResponseCode.Unknown;
		
		try
		{
			// Matching is exact, so "0" or " 000" gives Unknown, as do null and empty strings.
			if (null != responseCodeString && 0 != responseCodeString.length())
			{
				if (0 == responseCodeString.compareTo("000"))
					responseCode = EResponseCode.Success;
	
				else if (0 == responseCodeString.compareTo("001"))
					responseCode = EResponseCode.CustomerTimeOut;
	
				else if (0 == responseCodeString.compareTo("002"))
					responseCode = EResponseCode.MSRRetryExhausted;
	
				else if (0 == responseCodeString.compareTo("003"))
					responseCode = EResponseCode.CommandNotAccepted;
	
				else if (0 == responseCodeString.compareTo("004"))
					responseCode = EResponseCode.BadCommand;
	
				else if (0 == responseCodeString.compareTo("040"))
					responseCode = EResponseCode.PrinterOutOfPaper;
	
				else if (0 == responseCodeString.compareTo("041"))
					responseCode = EResponseCode.PrinterError;
	
				else if (0 == responseCodeString.compareTo("098"))
					responseCode = EResponseCode.CancelledByCustomer;
	
				else if (0 == responseCodeString.compareTo("099"))
					responseCode = EResponseCode.Cancelled;
	
				else if (0 == responseCodeString.compareTo("994"))
					responseCode = EResponseCode.BadRequestTransactionAmount;
				
				else if (0 == responseCodeString.compareTo("995"))
					responseCode = EResponseCode.BadRequestApprovalCode;
				
				else if (0 == responseCodeString.compareTo("996"))
					responseCode = EResponseCode.BadRequestInvoiceNumber;
				
				else if (0 == responseCodeString.compareTo("997"))
					responseCode = EResponseCode.BadRequestHeader;
			}
		}
		catch (Exception e)
		{ responseCode = EResponseCode.Unknown; }
		
		return responseCode;
	}
}
