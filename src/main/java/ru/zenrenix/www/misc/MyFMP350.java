/*
 * Drives a fiscal printer over the commands inherited from FPBase. The constructor calls INIT,
 * which runs detectDevice. detectDevice sends command 90 twice and sets deviceType and modelType.
 * CHECK_STATUS then reads those two fields to choose which bits of the status bytes in mSB raise a
 * FiscalPrinterException. A receipt goes through openFiscalReceipt, the printFiscalReceipt
 * overloads, totalInCash and closeFiscalReceipt, each sending one numbered command with its
 * arguments joined into one string.
 */
package ru.zenrenix.www.misc;

import com.mirivo.fiscalprinter.FPBase;
import com.mirivo.fiscalprinter.FiscalPrinterException;
import com.mirivo.fiscalprinter.FiscalResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.zenrenix.www.utils.Logger;

public class MyFMP350 extends FPBase
{

    /**
     * Set by detectDevice to one of: 0 while detection runs; 2 after a FP-350CRX name match; -1
     * when a query was rejected and no name matched; or the first field of a successful "#" reply.
     */
    private int deviceType;
    private int modelType;
    private int getDeviceType()
    {
        return deviceType;
    }
    private void setModelRestrictions(){
    	
    	switch(modelType)
        {
        	case 200001:
        	
        		break;
    		default:
    		break;
        }
    }

    /**
     * Input checks are turned off and auto-cut on. On an IOException, close() runs before the
     * exception is rethrown, because the caller never receives an object it could close.
     */
    public MyFMP350(InputStream in, OutputStream out, int encoding)
        throws IOException, IllegalArgumentException
    {
        super(in, out, encoding);
        try
        {
            INIT(false,true);
        }
        catch(IOException e)
        {
            close();
            throw e;
        }
    }

    /**
     * Only "windows-1251", in any letter case, maps to 1251. Every other name maps to 1252, and a
     * null name throws NullPointerException.
     */
    public static int getEncoding(String codingName)
    {
        if(codingName.equalsIgnoreCase("windows-1251"))
            return 1251;
        else
        	return 1252;
    }

    protected void INIT(boolean ChekInputParams, boolean AutoCutInputParams)
        throws IOException, IllegalArgumentException
    {
        setAutoCutInputParams(AutoCutInputParams);
        setChkInputParams(ChekInputParams);
        setLanguageIndex(0);
        detectDevice();
        
        if(modelType > 0) setModelRestrictions();
    }

    /**
     * With deviceType 0, only bits 1 and 0 of the first status byte count as errors. Otherwise the
     * checks run only for model 200001, in a fixed order, and the first set bit decides the
     * message. For example, a first byte of 0x21 has bits 5 and 0 set, so the general-error
     * message wins over the syntax-error one. Any other model code raises nothing.
     */
    protected void CHECK_STATUS()
        throws FiscalPrinterException
    {
    	int tmpDeviceType = getDeviceType();
    	
    	if(tmpDeviceType == 0)
    	{
			if((mSB[0] & 2) > 0)
			    throw new FiscalPrinterException("Code of incoming command is invalid", mSB);
			if((mSB[0] & 1) > 0)
			    throw new FiscalPrinterException("Incoming data has syntax error.", mSB);
    		
    	} else {
        
        	switch(modelType)
	        {
	        case 200001:
	        	if((mSB[0] & 32) > 0)
				    throw new FiscalPrinterException("General error - OR of all errors marked with #.", mSB);
				if((mSB[0] & 16) > 0)
				    throw new FiscalPrinterException("# Failure in printing mechanism", mSB);
				if((mSB[0] & 4) > 0)
				    throw new FiscalPrinterException("Printer clock is not set", mSB);
				if((mSB[0] & 2) > 0)
				    throw new FiscalPrinterException("# Invalid command code", mSB);
				if((mSB[0] & 1) > 0)
				    throw new FiscalPrinterException("# Incoming data has syntax error", mSB);
				if((mSB[1] & 16) > 0)
				    throw new FiscalPrinterException("# RAM failure after power ON", mSB);
				if((mSB[1] & 4) > 0)
				    throw new FiscalPrinterException("# Operational memory was cleared", mSB);
				if((mSB[1] & 2) > 0)
				    throw new FiscalPrinterException("# Command cannot be performed in the current fiscal mode", mSB);
				if((mSB[1] & 1) > 0)
				    throw new FiscalPrinterException("# If during command some of the fields for the sums overflow", mSB);
				if((mSB[2] & 4) > 0)
				    throw new FiscalPrinterException("Electronic journal end", mSB);
				if((mSB[2] & 1) > 0)
				    throw new FiscalPrinterException("# Out of paper", mSB);
				if((mSB[4] & 32) > 0)
				    throw new FiscalPrinterException("OR of all mistakes marked by *", mSB);
				if((mSB[4] & 16) > 0)
				    throw new FiscalPrinterException("* Fiscal memory is full", mSB);
				if((mSB[4] & 1) > 0)
				    throw new FiscalPrinterException("* Fiscal memory write error", mSB);
				if((mSB[5] & 32) > 0)
				    throw new FiscalPrinterException("Error reading fiscal memory", mSB);
				if((mSB[5] & 4) > 0)
				    throw new FiscalPrinterException("* Last record in the fiscal memory is not successful", mSB);
				if((mSB[5] & 1) >0)
				    throw new FiscalPrinterException("* Fiscal memory is in read-only mode", mSB);
        		break;
    		default:
    		break;
    		}
        }
    }
	
    
    /**
     * Asks for device info with command 90 and argument "1", then for the type with "#". A
     * rejection with bit 1 or 0 of the first status byte only sets flag. Other status errors are
     * rethrown, and an IOException closes the connection first. INIT ignores the returned info.
     */
    private FiscalResponse detectDevice()
        throws IOException, IllegalArgumentException
    {
        String s = "";
        boolean flag = false;
        FiscalResponse fiscalresponse = new FiscalResponse(7);
        try
        {
            s = customCommand(90, "1");
        }
        catch(FiscalPrinterException e)
        {
            byte status[] = e.getStatusBytes();
            if((status[0] & 2) > 0)
                flag = true;
            else
            if((status[0] & 1) > 0)
                flag = true;
            else
                throw e;
        }
        catch(IOException e)
        {
            close();
            throw e;
        }
        // The info fields are stored only when the reply splits into at least seven fields.
        String arr[] = split(s, new String[] {
            ",", " "
        });
        if(arr.length > 6)
        {
            fiscalresponse.put("DeviceName", arr[0]);
            fiscalresponse.put("FwRev", arr[1]);
            fiscalresponse.put("FwDate", arr[2]);
            fiscalresponse.put("FwTime", arr[3]);
            fiscalresponse.put("Chk", arr[4]);
            fiscalresponse.put("Sw", arr[5]);
            fiscalresponse.put("Serial", arr[6]);
        }

        // Reset before matching, so an unrecognised name leaves both values at -1. The device type
        // is 0 while the "#" query runs, so its rejection with bit 0 or 1 is raised.
        modelType = -1;
        deviceType = 0;
        
        if(arr.length > 6 && ((String)fiscalresponse.get("DeviceName")).contains("FP-350CRX"))
        {
        	modelType = 200001;
        	deviceType = 2;
        }

        try
        {
            s = customCommand(90, "#");
        }
        catch(FiscalPrinterException e)
        {
            byte status[] = e.getStatusBytes();
            if((status[0] & 2) > 0)
                flag = true;
            else
            if((status[0] & 1) > 0)
                flag = true;
            else
                throw e;
        }
        catch(IOException e)
        {
            close();
            throw e;
        }
        
        // A rejected query leaves the device at -1 unless the name matched, in which case type 2
        // is kept.
        if(flag && deviceType == 0)
            deviceType = -1;

        // Reached only when both queries succeeded. The reply is read as type, country code and
        // name: 2,30,FMP-350KL gives type 2 and model 200001. Any other combination resets the
        // model to -1, even after a name match, and a reply with fewer than three fields throws
        // ArrayIndexOutOfBoundsException.
        if(flag == false)
        {
            String arr1[] = split(s, new String[] {
                ","
            });
            deviceType = toInt(arr1[0]);
            int countryCode = toInt(arr1[1]);
            String deviceName = arr1[2];

            modelType = -1;

            switch(deviceType) 
            {
            case 2:
            	if(countryCode == 30 && deviceName.equals("FMP-350KL"))
            		modelType = 200001;
            	break;
            default:
            	break;
            }
        }
        return fiscalresponse;
    }

	
	/**
	 * Tabs are removed and the rest is cut to 44 characters, so "A\tB" is sent as "AB" followed by
	 * the closing tab of command 54. Text that is empty after this sends nothing.
	 */
	public FiscalResponse printFiscalReceipt(String text) 
		    throws IOException, IllegalArgumentException
		{
		String tmpStr = text.replaceAll("\\t", "");
        if(tmpStr.length() > 44)
        	tmpStr = tmpStr.substring(0, 44);

        if(tmpStr.length() > 0)
        {
            String _CMD_ARGS = "";
            _CMD_ARGS = _CMD_ARGS + tmpStr + '\t';
            customCommand(54, _CMD_ARGS);
        }

        return new FiscalResponse(0);
    }
	
    public FiscalResponse openFiscalReceipt(String OperNo, String OperPass, String OperTill)
        throws IOException, IllegalArgumentException
    {
        // Runs only when the check flag is on, and INIT turns it off. The password must be
        // non-empty and at most 0x5f5e0ff (99,999,999). The till must be non-empty and at most
        // 99999. OperNo is not checked.
        if(getChkInputParams())
        {
            if(OperPass == null)
                throw new IllegalArgumentException("Wrong input data. Error number(-10500)");
            if(OperPass.length() == 0)
                throw new IllegalArgumentException("Wrong input data. Error number(-10500)");
            if(toInt(OperPass) > 0x5f5e0ff)
                throw new IllegalArgumentException("Wrong input data. Error number(-10511)");
            if(OperTill == null)
                throw new IllegalArgumentException("Wrong input data. Error number(-10500)");
            if(OperTill.length() == 0)
                throw new IllegalArgumentException("Wrong input data. Error number(-10500)");
            if(toInt(OperTill) > 99999)
                throw new IllegalArgumentException("Wrong input data. Error number(-10511)");
        }
        // Sent as OperNo,OperPass,OperTill with command 48, and the raw reply is returned under
        // deviceAnswer.
        String _CMD_ARGS = "";
        _CMD_ARGS = _CMD_ARGS + OperNo;
        _CMD_ARGS = _CMD_ARGS + ',';
        _CMD_ARGS = _CMD_ARGS + OperPass;
        _CMD_ARGS = _CMD_ARGS + ',';
        _CMD_ARGS = _CMD_ARGS + OperTill;
        String s = customCommand(48, _CMD_ARGS);
        FiscalResponse fiscalResponse = new FiscalResponse(1);
        fiscalResponse.put("deviceAnswer", s);
        return fiscalResponse;
    }


    /**
     * The argument is the text, a tab, then TaxCd and Price with nothing between them. So "Milk",
     * "A", "12.50" gives Milk, a tab, then A12.50. The reply of command 49 is not read.
     */
    public FiscalResponse printFiscalReceipt(String textLine1, String TaxCd, String Price)
        throws IOException, IllegalArgumentException
    {
        String _CMD_ARGS = "";
        _CMD_ARGS = _CMD_ARGS + textLine1;
        _CMD_ARGS = _CMD_ARGS + '\t';
        _CMD_ARGS = _CMD_ARGS + TaxCd;

        _CMD_ARGS = _CMD_ARGS + Price;

        customCommand(49, _CMD_ARGS);
        return new FiscalResponse(0);
    }


    /**
     * Command 53 takes no arguments. The first comma field of the reply is split after its first
     * character, so a field P1500 gives PaidCode P and Amount_Out 1500. An empty first field makes
     * substring throw StringIndexOutOfBoundsException.
     */
    public FiscalResponse totalInCash()
        throws IOException, IllegalArgumentException
    {
        String _CMD_ARGS = "";

        String s = customCommand(53, _CMD_ARGS);

        String arr[] = split(s, new String[] {
            ","
        });

            FiscalResponse fiscalresponse = new FiscalResponse(2);
            fiscalresponse.put("PaidCode", arr[0].substring(0, 1));
            fiscalresponse.put("Amount_Out", arr[0].substring(1));
            return fiscalresponse;
        
    }

    public FiscalResponse closeFiscalReceipt()
        throws IOException, IllegalArgumentException
    {
        String _CMD_ARGS = "";

        String s = customCommand(56, _CMD_ARGS);

        String arr[] = split(s, new String[] {
            ","
        });

            FiscalResponse fiscalresponse = new FiscalResponse(2);
            if(arr.length > 0)
                fiscalresponse.put("receiptCount", arr[0]);
            if(arr.length > 1)
                fiscalresponse.put("globalReceiptCount", arr[1]);
            return fiscalresponse;
        
    }
    
	/**
	 * Метод возвращает true если получен непустой ответ от принтера.
	 */
    public boolean isConnected() {
    	// Any exception, a printer status error included, is logged and read as not connected
    	// rather than passed on.
    	boolean result = false;
		try 
		{	
			Logger.info("isConnected ");

			String _CMD_ARGS = "";
			
			String ansver = customCommand(0x3e, _CMD_ARGS);
	        
			Logger.info("isConnected " + ansver);

			if(!ansver.equals(""))
				result = true;
		}
		catch(Exception e) 
		{	
			Logger.error(e);
		}
		
		return result;
	}

}
