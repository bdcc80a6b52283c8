/*
 * Builds the request message for one payment transaction from a transaction type, an amount, an
 * invoice number and an optional approval code. The type is given either as an enum or as text
 * that fromString parses. Construct asks GetTransactionCode for the two-character code of the
 * type, builds the field list and passes it to MSCRequest.Construct. Failures come back as a
 * result with a non-zero code instead of as an exception.
 */
package com.telvitia.zcpaymentapi.zcpaymentapi_msclib;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;
import com.telvitia.snap.util.logging.ILog;
import com.telvitia.snap.util.logging.LogFactory;
import com.telvitia.zcpaymentapi.ERequestType;
import com.telvitia.zcpaymentapi.IExtensibleEnum;

import java.util.ArrayList;

public class MSCTransactionRequest extends MSCRequest {

	public enum ETransactionType{
		Unknown,
		Void,	
		Sale,	
		Return,	
		OfflineSale,   
		AuthOnly,  	
		PreAuth,   	
		PreAuthComplete,	
		Close;
		
		
		/**
		 * The match is on the constant names and ignores case, so "sale" gives Sale. Text that
		 * matches no name, such as "Refund", gives Unknown, and so does null, because
		 * equalsIgnoreCase returns false for it.
		 */
		public static ETransactionType fromString(String text) {
			ETransactionType retVal = ETransactionType.Unknown;
			try{
			     for (ETransactionType t : ETransactionType.values()) {
			         if (t.toString().equalsIgnoreCase(text)) {
			         	retVal = t;
			         	break;
			         }
			     }
			  }catch (Exception ex){
			  	retVal = ETransactionType.Unknown;
			  }
		  
		  return retVal;
		}		    
		
	}
	
    /**
     * Every constructor overwrites these defaults with its arguments as given, null included.
     */
    private ETransactionType transactionType = ETransactionType.Unknown;
    private String amount = "0.00";
    private String invoiceNumber = "";
    private String approvalCode = "";
   
    public MSCTransactionRequest(ETransactionType transactionType, String amount, String invoiceNumber) 
    {
        this(transactionType, amount, invoiceNumber, "");
    }
    
    public MSCTransactionRequest(String transactionType, String amount, String invoiceNumber) 
    {
       this(transactionType, amount, invoiceNumber, "");
    }
   
    public MSCTransactionRequest(ETransactionType transactionType, String amount, String invoiceNumber, String approvalCode) 
    {
    	this.transactionType = transactionType;
    	this.amount = amount;
    	this.invoiceNumber = invoiceNumber;
    	this.approvalCode = approvalCode;
    }
    
    public MSCTransactionRequest(String transactionType, String amount, String invoiceNumber, String approvalCode) 
    {
    	// Text that is not recognised becomes Unknown, and Construct then fails with result 1 from
    	// GetTransactionCode's default branch.
    	this(ETransactionType.fromString(transactionType), amount, invoiceNumber, approvalCode);
    }
    
    public ETransactionType getTransactionType() { return transactionType; }
    public String getAmount() { return amount; }
    public String getInvoiceNumber() { return invoiceNumber; }
    public String getApprovalCode() { return approvalCode; }
    
    // -- Interface implementations --------------------------------------------
    @Override
    public String getCommandCode() { return "210"; }

    @Override
    public String getResponseCode() { return "000"; }
    
    @Override
    public IExtensibleEnum getRequestType() { return ERequestType.Transaction; }
    
    /**
     * Builds the transaction request from the transaction code, amount and optional fields.
     * @return the constructed request bytes, or the error result
     */
    @Override
    @SuppressWarnings("unchecked")
    public DataResponseBase<byte[]> Construct()
    {
    	DataResponseBase<byte[]> retVal = new DataResponseBase<byte[]>(-1);
    	
    	String transCode = "";
    	ILog ifLog = LogFactory.Create("ECR", "MSCTransactionRequest.java", "Construct()");
    	
    	try
    	{	
    		// Get transaction code and discontinue
    		// if we have a bad transaction code
    		DataResponseBase<String> drbString = GetTransactionCode();
    		if(ResponseBase.EResultType.Success == drbString.getResultType())
    		{
    			transCode = drbString.getData();
    			
    			ArrayList<String> fields = new ArrayList<String>();
    			fields.add(transCode); // 2 chars
    			// The amount only loses its decimal point and is not otherwise reformatted:
    			// "12.50" becomes "B1250", but "12.5" becomes "B125". A null amount throws here,
    			// and the catch turns that into a -1 result.
    			fields.add("B" + getAmount().replace(".", ""));
    			
    			// Optional fields
    			if(!getInvoiceNumber().isEmpty()) 
    				fields.add("S" + getInvoiceNumber());    			
    			// An empty approval code is left out of the message, and an empty invoice number
    			// is left out the same way just above. A null value in either throws and ends in
    			// the catch.
    			if(!getApprovalCode().isEmpty()) 
    				fields.add("F" + getApprovalCode());
    			
    			// Convert to the array format required by the MSCRequest Construct method
    			String[] fieldsArray = new String[fields.size()];
    			// The array keeps the list's order: transaction code, amount, then invoice and
    			// approval code if present.
    			for(int i = 0; i < fields.size(); ++i)
    			{
    				fieldsArray[i] = fields.get(i);
    			}
    			
    			// Construct request of common type from base class
    			retVal = MSCRequest.Construct(this, fieldsArray);
    		}
    		else
    		{
    			// A failed code lookup is wrapped as the byte result, so its result is passed up
    			// instead of building a message.
    			retVal = new DataResponseBase<byte[]>(drbString);
    		}
    	}
		catch(Exception e)
		{
			retVal = new DataResponseBase<byte[]>(-1, e.getMessage() );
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
     * Maps each transaction type except Unknown to a two-digit code; Sale is "00", Void "01" and
     * so on up to Close "07". Unknown falls to the default branch and gives result 1, "Invalid
     * transaction code". A null type makes the switch throw, which gives -8, and Construct does
     * not log a -8 result.
     */
    public DataResponseBase<String> GetTransactionCode()
    {
    	DataResponseBase<String> retVal = new DataResponseBase<String>(-1);
    	
    	String transCode = "";
    	
    	try
    	{
		    // Use the transaction type to determine the transaction code	    
		    switch(getTransactionType())
		    {
		    	case Void:
		    		transCode = "01";
		    		break;
		    	case Sale:
		    		transCode = "00";
		    		break;
		    	case Return:
		    		transCode = "02";
		    		break;
		    	case OfflineSale:
		    		transCode = "03";
		    		break;
		    	case AuthOnly:
		    		transCode = "04";
		    		break;
		    	case PreAuth:
		    		transCode = "05";
		    		break;
		    	case PreAuthComplete:
		    		transCode = "06";
		    		break;
		    	case Close:
		    		transCode = "07";
		    		break;
		    	default:
		    		transCode = "";
		    		retVal = new DataResponseBase<String>(1, "Invalid transaction code");
		            break;
		    }
		    
		    // A non-empty code means one of the mapped cases ran, so only those cases replace the
		    // failure result with a success that carries the code.
		    if (0 < transCode.length())
		    {
		    	retVal = new DataResponseBase<String>(0);
		    	retVal.setData(transCode);
		    }
    	}
    	catch(Exception e)
    	{
    		retVal = new DataResponseBase<String>(-8, e.getMessage() );
    	}
    	
    	return retVal;
    }    

}
