/*
 * Drives one fiscal printer model through the command channel it inherits from FPBase. Each public
 * method builds a data string, sends it with customCommand under a numeric command code and, where
 * the answer matters, splits the reply on commas into a FiscalResponse keyed by field name.
 * Construction runs INIT, which probes the device with command 90 in detectDevice and fills the
 * device fields; for the one recognised model it also sets the operator code, password and till
 * number that openFiscalCheck sends. CHECK_STATUS maps the status bytes in mSB to a
 * FiscalPrinterException, and which bits it tests depends on the deviceType and modelType that
 * detection leaves behind. checkAndResolve chains the receipt commands to clear an opened fiscal
 * or non-fiscal receipt.
 */
package com.mirivo.fiscalprinter.mwi;

import com.mirivo.fiscalprinter.FPBase;
import com.mirivo.fiscalprinter.FiscalPrinterException;
import com.mirivo.fiscalprinter.FiscalResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Apart from the constructor, the device fields below are written only by detectDevice and
 * setModelRestrictions, so they describe the printer as it was probed during construction.
 */
public class FMP350MWI extends FPBase{

	/**
	 * openFiscalCheck sends these three receipt defaults. setModelRestrictions sets them only for
	 * model 200001, to "1", "0000" and "1", and until then they hold null.
	 */
	private String defaultOpCode;
	private String defaultOpPass;
	private String defaultTillNumber;
	/**
	 * Holds 0 while detection runs, which limits CHECK_STATUS to byte 0 bits 0 and 1. It becomes 2
	 * after a name match on FP-350CRX, -1 for a device that rejected a probe and matched no name,
	 * or else the first field of the extended command 90 reply.
	 */
	private int deviceType;
	/**
	 * Stays -1 unless detection recognises the model, in which case it is 200001. CHECK_STATUS,
	 * setModelRestrictions and checkAndResolve all switch on this value.
	 */
	private int modelType;
	/**
	 * countryCode, the dealer code and both version numbers stay -1 unless the extended command 90
	 * reply is parsed.
	 */
	private int countryCode;
	private int deviceDealerCode;
	private int oMajorVersion;
	private int oBuildNumber;
	/**
	 * deviceName and serialNumber come first from the basic command 90 reply, and the extended
	 * reply's fields 2 and 7 replace them when that reply is parsed.
	 */
	private String deviceName;
	private String serialNumber;
	/**
	 * Set when either command 90 probe is rejected with byte 0 bit 0 or bit 1 set. Once it is set,
	 * the extended reply is not parsed, even if the second probe succeeds.
	 */
	private boolean isOldDevice;

	
	/**
	 * CHECK_STATUS reads the type through this public getter rather than the field, so a subclass
	 * that overrides it changes which status bits raise.
	 */
	public int getDeviceType() {
		return deviceType;
	}

	/**
	 * Returns -1 or 200001, as set by detectDevice.
	 */
	public int getModelType() {
		return modelType;
	}

	/**
	 * Field 1 of the extended reply, or -1 when that reply was not parsed.
	 */
	public int getCountryCode() {
		return countryCode;
	}

	/**
	 * Field 3 of the extended reply, or -1 when that reply was not parsed.
	 */
	public int getDealerCode() {
		return deviceDealerCode;
	}

	/**
	 * Field 4 of the extended reply, or -1 when that reply was not parsed.
	 */
	public int getOMajorVersion() {
		return oMajorVersion;
	}

	/**
	 * Field 5 of the extended reply, or -1 when that reply was not parsed.
	 */
	public int getOBuildNumber() {
		return oBuildNumber;
	}

	/**
	 * Field 2 of the extended reply when parsed, otherwise the first token of the basic reply.
	 */
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Field 7 of the extended reply when parsed, otherwise the seventh token of the basic reply,
	 * or "" if the basic reply was shorter.
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Only modelType 200001 has a case here. For any other value the three defaults keep what they
	 * held before, which is null right after construction.
	 */
	private void setModelRestrictions(){
		switch (modelType){
			case 200001:
				defaultOpCode = "1";
				defaultOpPass = "0000";
				defaultTillNumber = "1";
				break;
			}
	}

	/**
	 * Maps a status byte index from 0 to 5 and a bit index from 0 to 7 to an English description.
	 * A byte index outside 0 to 5 reaches the default, and a bit index outside 0 to 7 matches no
	 * inner case; both return "". Texts marked # belong to the group summarised by byte 0 bit 5,
	 * and texts marked * to the group summarised by byte 4 bit 5. Example: (2, 3) gives the opened
	 * fiscal receipt text, the bit that checkAndResolve reads.
	 */
	public String getStatusBitEnStr(int byteNumber, int bitNumber) {
		String tmpResult = "";
		switch(byteNumber){ 
			case 0:
				switch(bitNumber){
					// Byte 0 holds command and mechanism errors. For model 200001, CHECK_STATUS
					// raises on bits 5, 4, 2, 1 and 0 of this byte; the cover-opened bit is only
					// described here.
					case 0:  tmpResult = "# Incoming data has syntax error"; break;
					case 1:  tmpResult = "# Invalid command code"; break;
					case 2:  tmpResult = "Printer clock is not set"; break;
					case 3:	 tmpResult = "Not used"; break;
					case 4:  tmpResult = "# Failure in printing mechanism"; break;
					case 5:	 tmpResult = "General error - OR of all errors marked with #."; break;
					case 6:  tmpResult = "Printer cover is opened"; break;
					case 7:  tmpResult = "Reserved - always 1"; break;
				}
				break;
			case 1:
				switch(bitNumber){
					// For model 200001, CHECK_STATUS raises on bits 4, 2, 1 and 0 of this byte;
					// the low-battery bit never raises.
					case 0:  tmpResult = "# If during command some of the fields for the sums overflow"; break;
					case 1:  tmpResult = "# Command cannot be performed in the current fiscal mode"; break;
					case 2:  tmpResult = "# Operational memory was cleared"; break;
					case 3:  tmpResult = "Low battery (Alert. voltage below 7.4 V)"; break;
					case 4:  tmpResult = "# RAM failure after power ON"; break;
					case 5:  tmpResult = "Not used"; break;
					case 6:  tmpResult = "Not used"; break;
					case 7:  tmpResult = "Reserved - always 1"; break;
				}
				break;
			case 2:
				switch(bitNumber){
					// Paper and receipt state. CHECK_STATUS raises only on bits 0 and 2 of this
					// byte, while checkAndResolve reads bits 3 and 5.
					case 0:  tmpResult = "# Out of paper"; break;
					case 1:  tmpResult = "Not enough paper"; break;
					case 2:	 tmpResult = "Electronic journal end"; break;
					case 3:  tmpResult = "A fiscal receipt has been opened"; break;
					case 4:  tmpResult = "Electronic journal near end"; break;
					case 5:	 tmpResult = "A non fiscal receipt is opened"; break;
					case 6:  tmpResult = "Electronic journal is not empty"; break;
					case 7:  tmpResult = "Reserved"; break;
				}
				break;
			case 3:
				switch(bitNumber){
					// Switch states. No method in this class raises on or reads any bit of byte 3.
					case 0:  tmpResult = "Status of Sw1"; break;
					case 1:	 tmpResult = "Status of Sw2"; break;
					case 2:  tmpResult = "Status of Sw3"; break;
					case 3:  tmpResult = "Status of Sw4"; break;
					case 4:  tmpResult = "Status of Sw5"; break;
					case 5:  tmpResult = "Status of Sw6. Serial port speed."; break;
					case 6:	 tmpResult = "Status of Sw7. Serial port speed."; break;
					case 7:  tmpResult = "Reserved"; break;
				}
				break;
			case 4:
				switch(bitNumber){
					// For model 200001, CHECK_STATUS raises on bits 5, 4 and 0 of this byte, and
					// the summary bit 5 is tested first.
					case 0:  tmpResult = "* Fiscal memory write error"; break;
					case 1:  tmpResult = "TIN and VRN numbers set"; break;
					case 2:	 tmpResult = "Serial number and fiscal memory number - programmed"; break;
					case 3:  tmpResult = "Less than 30 records can be stored in the fiscal memory"; break;
					case 4:  tmpResult = "* Fiscal memory is full"; break;
					case 5:	 tmpResult = "OR of all mistakes marked by *"; break;
					case 6:  tmpResult = "Overheat of the printing mechanism."; break;
					case 7:  tmpResult = "Reserved"; break;
				}
				break;
			case 5:
				switch(bitNumber){
					// Byte 5 is the last byte CHECK_STATUS tests, on bits 5, 2 and 0.
					case 0:  tmpResult = "* Fiscal memory is in read-only mode"; break;
					case 1:	 tmpResult = "The fiscal memory is formatted"; break;
					case 2:  tmpResult = "* Last record in the fiscal memory is not successful"; break;
					case 3:  tmpResult = "Printer is in a fiscal mode"; break;
					case 4:  tmpResult = "Tax rates have been entered at least once"; break;
					case 5:	 tmpResult = "Error reading fiscal memory"; break;
					case 6:  tmpResult = "Reserved"; break;
					case 7:  tmpResult = "Reserved"; break;
				}
				break;
		  // Any byte index other than 0 to 5, including a negative one, returns an empty string.
		  default: tmpResult = "";
		}
		return tmpResult;
	}
	
	/**
	 * Probes the device in two steps with command 90: data "1" asks for the basic identity line,
	 * and data "#" asks for the extended comma list. The results go into the device fields. A
	 * rejection with byte 0 bit 0 or bit 1 set is treated as an older device, not an error. Any
	 * other FiscalPrinterException propagates, and an IOException closes the instance before it is
	 * rethrown. The returned response holds the seven basic fields, but INIT ignores it.
	 */
	private FiscalResponse detectDevice() throws IOException, FiscalPrinterException, IllegalArgumentException {
	
		String OutpS = "";
		// Cleared once at the start. It is not cleared again between the two probes, so a
		// rejection of the first probe carries over to the second.
		isOldDevice = false;
		
		FiscalResponse R = new FiscalResponse(7);
		
		// The first probe runs while deviceType still holds its earlier value, which is 0 on first
		// construction. CHECK_STATUS then raises only for byte 0 bits 1 and 0, the same bits this
		// handler accepts.
		try{	OutpS = customCommand(90, "1");
		}
		catch(FiscalPrinterException F){
			// When either accepted bit is set, OutpS keeps its empty start value, and the length
			// checks below store "" for every basic field it cannot supply.
			byte[] myStatus = F.getStatusBytes();
			if((myStatus[0] & 1) > 0){
				isOldDevice = true;
			}
			else if((myStatus[0] & 2) > 0){
				isOldDevice = true;
			}
			else throw F;  
		}
		catch(IOException E){
			  // close runs before the rethrow. The constructor's own handler calls close again
			  // when this same exception reaches it through INIT.
			  this.close();
			  throw E;
		}
		// Splitting on both commas and spaces gives seven positions: name, firmware revision,
		// date, time, checksum, switches and serial. A missing position is stored as "", so all
		// seven keys are always present.
		String[] myOutputList = split(OutpS, new String[]{",", " "});
		
		R.put("DeviceName", myOutputList.length > 0 ? myOutputList[0] : "");
		R.put("FwRev", myOutputList.length > 1 ? myOutputList[1] : "");
		R.put("FwDate", myOutputList.length > 2 ? myOutputList[2] : "");
		R.put("FwTime", myOutputList.length > 3 ? myOutputList[3] : "");
		R.put("Chk", myOutputList.length > 4 ? myOutputList[4] : "");
		R.put("Sw", myOutputList.length > 5 ? myOutputList[5] : "");
		R.put("Serial", myOutputList.length > 6 ? myOutputList[6] : "");
		
		/// set defaults
		modelType = -1;
		// Type 0 while the extended query runs, so a rejection with bit 0 or 1 is raised.
		deviceType = 0;
		// The fields that only the extended reply supplies start at -1.
		countryCode = -1;
		// Name and serial come from the basic reply until the extended reply replaces them.
		deviceName = R.get("DeviceName");
		deviceDealerCode = -1;
		oMajorVersion = -1;
		oBuildNumber = -1;
		serialNumber = R.get("Serial");
		
		// This name match marks model 200001 before the second probe, so CHECK_STATUS already
		// applies the model 200001 rules to that probe. Those rules test byte 0 bits 5, 4 and 2
		// first, but the handler below still accepts only a status with bit 0 or 1 set.
		if (deviceName.contains("FP-350CRX")){
			modelType = 200001;
			deviceType = 2;
		}
		
		// If isOldDevice is already true from the first probe, a successful reply here is received
		// but never parsed.
		try{	OutpS = customCommand(90, "#");
		}
		catch(FiscalPrinterException F){
			byte[] myStatus = F.getStatusBytes();
			if((myStatus[0] & 1) > 0){
				isOldDevice = true;
			}
			else if((myStatus[0] & 2) > 0){
				isOldDevice = true;
			}
			else throw F;  
		}
		catch(IOException E){
			  this.close();
			  throw E;
		}
		
		// A device that rejected a probe and matched no name gets type -1. With modelType -1,
		// CHECK_STATUS then leaves its type-0 branch and raises nothing at all. A name-matched
		// device keeps type 2 and model 200001 even when it is old.
		if(isOldDevice && deviceType == 0){
			deviceType = -1;
		}
		
		// The extended reply is read by fixed comma positions, and the index reads need at least
		// eight fields. Position 6 is not read, and toInt converts the numeric positions.
		if(!isOldDevice){
			myOutputList = split(OutpS, new String[]{","});
			deviceType = toInt(myOutputList[0]);
			countryCode = toInt(myOutputList[1]);
			deviceName = myOutputList[2];
			deviceDealerCode = toInt(myOutputList[3]);
			oMajorVersion = toInt(myOutputList[4]);
			oBuildNumber = toInt(myOutputList[5]);
			serialNumber = myOutputList[7];
	
			/// set defaults
			modelType = -1;
			
			// modelType was just reset, so a device that answered the extended probe counts as
			// model 200001 only with type 2, country code 30 and the exact name FMP-350KL. The
			// earlier FP-350CRX match no longer applies here.
			switch(deviceType){
				case 2: if(countryCode == 30 && deviceName.equals("FMP-350KL")) modelType = 200001;  break;
			}
		}
		// Only the basic identity reaches the caller through this response; the extended values
		// live only in the instance fields.
		return R;
	}

  /**
   * Stores the two input-handling flags, fixes the language index at 0, then probes the device.
   * The model defaults are applied only afterwards, because setModelRestrictions reads the
   * modelType that detectDevice sets. sellThis and command41Variant0Version0 read these flags
   * back: the check flag enables their validation, and the auto-cut flag shortens tax codes and
   * switch strings instead of sending them whole.
   */
  protected void INIT(boolean ChekInputParams, boolean AutoCutInputParams) throws IOException, FiscalPrinterException, IllegalArgumentException {
		
  	setAutoCutInputParams(AutoCutInputParams);
  	setChkInputParams(ChekInputParams);
  
  	// Language restrictions
  	setLanguageIndex(0);

  	detectDevice();
  	
  	// modelType is -1 unless detection recognised the model, so only 200001 passes this guard.
  	if(modelType > 0){
      setModelRestrictions();
  	}
  }
  
	/**
	 * Passes the streams to FPBase and runs INIT with input checks off and auto-cut on. An
	 * IOException closes the instance before it is rethrown. A FiscalPrinterException from
	 * detection propagates without that close.
	 */
	public FMP350MWI(InputStream in0, OutputStream out0) throws IOException, FiscalPrinterException, IllegalArgumentException {
		super(in0,out0,1252);
		
		try{  INIT(false,true);
		}
		catch(IOException E){
			  this.close();
			  throw E;
		}
	}
	
	/**
	 * Turns the status bytes in mSB into at most one FiscalPrinterException. Bits are tested in a
	 * fixed priority, so the first set bit decides the message, and the exception carries mSB so
	 * that a caller can still read every bit. A device type of 0, used during detection, is
	 * checked only for invalid command and syntax error. Any other type is checked by model, and a
	 * model other than 200001 falls through with no exception, whatever its bits say.
	 */
	protected void CHECK_STATUS() throws FiscalPrinterException {
			
			int tmpDeviceType = getDeviceType();
			// Bit 1 is tested before bit 0, so a byte 0 of 0x03 raises the invalid-command
			// message.
			if(tmpDeviceType == 0){
				if((mSB[0] & 2) > 0){ /* # 1-bit */
					throw new FiscalPrinterException("Code of incoming command is invalid", mSB);
				}
				else if((mSB[0] & 1) > 0){ /* # 0-bit */
					throw new FiscalPrinterException("Incoming data has syntax error.", mSB);
				}
				
			}
			else{
  			// The model 200001 order is byte 0 bits 5, 4, 2, 1, 0; byte 1 bits 4, 2, 1, 0; byte 2
  			// bits 2, 0; byte 4 bits 5, 4, 0; byte 5 bits 5, 2, 0. Example: a byte 0 of 0x21
  			// raises the general-error text, not the syntax-error text, because bit 5 is tested
  			// first. Bits not in this list never raise here, such as cover opened, low battery,
  			// low paper or an opened receipt.
  			switch(modelType){
					case 200001:
						if((mSB[0] & 0x20) > 0){ /* # 5-bit */
							throw new FiscalPrinterException("General error - OR of all errors marked with #.", mSB);
						}
						else if((mSB[0] & 0x10) > 0){ /* # 4-bit */
							throw new FiscalPrinterException("# Failure in printing mechanism", mSB);
						}
						else if((mSB[0] & 4) > 0){ /* # 2-bit */
							throw new FiscalPrinterException("Printer clock is not set", mSB);
						}
						else if((mSB[0] & 2) > 0){ /* # 1-bit */
							throw new FiscalPrinterException("# Invalid command code", mSB);
						}
						else if((mSB[0] & 1) > 0){ /* # 0-bit */
							throw new FiscalPrinterException("# Incoming data has syntax error", mSB);
						}
						else if((mSB[1] & 0x10) > 0){ /* # 4-bit */
							throw new FiscalPrinterException("# RAM failure after power ON", mSB);
						}
						else if((mSB[1] & 4) > 0){ /* # 2-bit */
							throw new FiscalPrinterException("# Operational memory was cleared", mSB);
						}
						else if((mSB[1] & 2) > 0){ /* # 1-bit */
							throw new FiscalPrinterException("# Command cannot be performed in the current fiscal mode", mSB);
						}
						else if((mSB[1] & 1) > 0){ /* # 0-bit */
							throw new FiscalPrinterException("# If during command some of the fields for the sums overflow", mSB);
						}
						else if((mSB[2] & 4) > 0){ /* # 2-bit */
							throw new FiscalPrinterException("Electronic journal end", mSB);
						}
						else if((mSB[2] & 1) > 0){ /* # 0-bit */
							throw new FiscalPrinterException("# Out of paper", mSB);
						}
						else if((mSB[4] & 0x20) > 0){ /* # 5-bit */
							throw new FiscalPrinterException("OR of all mistakes marked by *", mSB);
						}
						else if((mSB[4] & 0x10) > 0){ /* # 4-bit */
							throw new FiscalPrinterException("* Fiscal memory is full", mSB);
						}
						else if((mSB[4] & 1) > 0){ /* # 0-bit */
							throw new FiscalPrinterException("* Fiscal memory write error", mSB);
						}
						else if((mSB[5] & 0x20) > 0){ /* # 5-bit */
							throw new FiscalPrinterException("Error reading fiscal memory", mSB);
						}
						else if((mSB[5] & 4) > 0){ /* # 2-bit */
							throw new FiscalPrinterException("* Last record in the fiscal memory is not successful", mSB);
						}
						else if((mSB[5] & 1) > 0){ /* # 0-bit */
							throw new FiscalPrinterException("* Fiscal memory is in read-only mode", mSB);
						}
  					break;
  			}	
			}
  }
	
	/**
	 * <P><b> Open Fiscal Receipt </b></P>
	 * <P>
	 * 0x30(48)<br>
	 * <br>
	 * public FiscalResponse openFiscalCheck() <br>
	 * </P>
	 * <p>
	 * <b> Opens a fiscal receipt with the default operator code, operator password
	 * and till number of the detected model. </b>
	 * </p>
	 * @return "RecCnt" and "GlobRecCnt" from the device answer<br>
	 * @throws IOException<br>
	 * @throws FiscalPrinterException<br>
	 * @throws IllegalArgumentException<br>
	 */
	
	public FiscalResponse openFiscalCheck() throws IOException, FiscalPrinterException, IllegalArgumentException {
		
		// Sends the same command 48 as command48Variant0Version0, but uses the instance defaults
		// instead of arguments and skips that method's input checks. For model 200001 the data is
		// "1,0000,1".
		String InputString = "";
		
		InputString += defaultOpCode;
		InputString += ",";
		InputString += defaultOpPass;
		InputString += ",";
		InputString += defaultTillNumber;
		
		String OutpS = customCommand(0x30, InputString);
		
		// The reply must split into at least two fields, because indexes 0 and 1 are read directly
		// without a length check.
		String[] myOutputList = split(OutpS, new String[]{","});
		
		FiscalResponse R = new FiscalResponse(2);
		R.put("RecCnt", myOutputList[0]); 
		R.put("GlobRecCnt", myOutputList[1]);
		
		return R;
	}
	
	/**
	 * <P><b> Sell PLU </b></P>
	 * <P>
	 * 0x31(49)<br>
	 * <br>
	 * public FiscalResponse sellThis(String SaleDescription, String TaxCd, String SinglePrice, String Qwantity) <br>
	 * </P>
	 * <p>
	 * <b> Performs sale for one item. The price is sent with 2 decimal places
	 * and the quantity with 3 decimal places. </b>
	 * </p>
	 * @param SaleDescription - text of the item<br>
	 * @param TaxCd - one character tax code<br>
	 * @param SinglePrice - price, not more than 99999999<br>
	 * @param Qwantity - quantity, not more than 99999999<br>
	 * @throws IOException<br>
	 * @throws FiscalPrinterException<br>
	 * @throws IllegalArgumentException<br>
	 */
	public FiscalResponse sellThis(String SaleDescription, String TaxCd, String SinglePrice, String Qwantity) 
					throws IOException, FiscalPrinterException, IllegalArgumentException {
		
		// input fields check
		if(getChkInputParams()){
			if(TaxCd == null){throw new IllegalArgumentException("Wrong input data. Error number(-10500)");}
			else if(TaxCd.length() == 0){throw new IllegalArgumentException("Wrong input data. Error number(-10500)");}
			else if(TaxCd.length() > 1){throw new IllegalArgumentException("Wrong input data. Error number(-10502)");}
				
			if(SinglePrice == null){ throw new IllegalArgumentException("Wrong input data. Error number(-10500)");}
			else if(SinglePrice.length() == 0){ throw new IllegalArgumentException("Wrong input data. Error number(-10500)");}
			else if(toDouble(SinglePrice) > 99999999){throw new IllegalArgumentException("Wrong input data. Error number(-10506)");}
	
			if(Qwantity == null){ throw new IllegalArgumentException("Wrong input data. Error number(-10500)");}
			else if(Qwantity.length() == 0){ throw new IllegalArgumentException("Wrong input data. Error number(-10500)");}
			else if(toDouble(Qwantity) > 99999999){throw new IllegalArgumentException("Wrong input data. Error number(-10508)");}
		}
		// fields check end
		
	  String InputString = "";
		
	  // Data layout: description, tab, tax code with the price right after it, asterisk, quantity.
	  // Example: "Milk", "B", "12.5" and "2" give Milk, tab, then B12.50*2.000.
	  InputString += SaleDescription;
		InputString += "\t";
		// With auto-cut on, a tax code such as "BC" is cut to "B". When checks are also on, the
		// length test above has already rejected it, so the cut matters only with checks off,
		// which is the constructor's setting.
		if(getAutoCutInputParams() == true){
			if(TaxCd.length() > 1){
				InputString += TaxCd.substring(0, 1);
			}
			else{
				InputString += TaxCd;	
			}
		}
		else { 
			InputString += TaxCd;
		}
		
		double tmpSPrice = toDouble(SinglePrice);
		// Two decimals, so "12.5" becomes "12.50". The root locale keeps the decimal separator a
		// dot.
		String Price = String.format(Locale.ROOT, "%.2f", tmpSPrice);
		InputString += Price;
		
		double tmpQWan = toDouble(Qwantity);
		InputString += "*";
		// Three decimals with a dot, so a quantity of "0.5" is sent as 0.500 and "1.23456" as
		// 1.235.
		String Qwan = String.format(Locale.ROOT, "%.3f", tmpQWan);
		InputString += Qwan;
		
		customCommand(0x31, InputString);
		
		// The device answer is discarded, and the response gets no entries.
		FiscalResponse R = new FiscalResponse(0);
		
		return R;
	}
	
	/**
	 * <P><b> Total - Tender/Amount</b></P>
	 * <p>
	 * 0x35(53)<br>
	 * <br>
	 * public FiscalResponse totalInCash() </P>
	 * <p>
	 * <b> Sends the total command without payment type and amount. </b>
	 * </p>
	 * @return "PaidCode" (first character of the answer) and "Amount_Out" (the rest)<br>
	 * @throws IOException<br>
	 * @throws FiscalPrinterException<br>
	 * @throws IllegalArgumentException<br>
	 */
	public FiscalResponse totalInCash() throws IOException, FiscalPrinterException, IllegalArgumentException {
		
		String InputString = "";
		String OutputString = "";
		String[] myOutputList;
		FiscalResponse R;
		
		// No payment type or amount is sent. This is command 53 with empty data, the same command
		// command53Variant0Version0 sends with caller data.
		InputString += "";
		OutputString = customCommand(0x35, InputString);
		// Only the first comma field is used: its first character becomes PaidCode and the rest
		// becomes Amount_Out, so a first field "D1500" gives "D" and "1500". An empty first field
		// makes substring(0,1) throw StringIndexOutOfBoundsException.
		myOutputList = split(OutputString, new String[]{","});
		R = new FiscalResponse(2);
		R.put("PaidCode", myOutputList[0].substring(0,1));
		R.put("Amount_Out", myOutputList[0].substring(1));

		return R;
	}
	
	/**
	 * <P><b> Close Fiscal Receipt</b></P>
	 * <p>
	 * 0x38(56)<br>
	 * <br>
	 * public FiscalResponse closeFiscalCheck() </P>
	 * <p>
	 * <b>This command finalizes the Fiscal Receipt. </b>
	 * </p>
	 * @return "RecCnt" and "GlobRecCnt" from the device answer<br>
	 * @throws IOException<br>
	 * @throws FiscalPrinterException<br>
	 * @throws IllegalArgumentException<br>
	 */
	public FiscalResponse closeFiscalCheck() throws IOException, FiscalPrinterException, IllegalArgumentException {
		
		String InputString = "";
		
		// Sends the same command 56 as command56Variant0Version0, but reads both reply fields
		// without length checks and uses the keys RecCnt and GlobRecCnt instead.
		String OutpS = customCommand(0x38, InputString);
		
		String[] myOutputList = split(OutpS, new String[]{","});
		
		FiscalResponse R = new FiscalResponse(2);
		R.put("RecCnt", myOutputList[0]); 
		R.put("GlobRecCnt", myOutputList[1]);
		
		return R;
	}
	
	/**
	 * <P><b> Check for Unfinished Fiscal Receipt </b></P>
	 * <p>
	 * 0x4C(76)<br>
	 * </p>
	 * <p>
	 * <b>Sends the check command with 'T' option. If a receipt is reported as opened:
	 * an opened fiscal receipt is handled with command 60, and if that fails it is paid
	 * with a total command and closed; an opened non-fiscal receipt is handled with command 39.
	 * </b>
	 * </p>
	 * @return true if no receipt is opened or a resolving step succeeded<br>
	 * @throws IOException<br>
	 * @throws FiscalPrinterException<br>
	 * @throws IllegalArgumentException<br>
	 */
	public boolean checkAndResolve() throws IOException, FiscalPrinterException, IllegalArgumentException {
		
		boolean tmpResult = false;
		
		String InputString = "";
		
		// Option T is sent with command 76 (0x4C). The reply needs four comma fields, and they go
		// into R only so FT_Opened can be parsed from it.
		InputString += "T";
		
		String OutpS = customCommand(0x4C, InputString);
		
		String[] myOutputList = split(OutpS, new String[]{","});
		
		FiscalResponse R = new FiscalResponse(4);
		R.put("FT_Opened", myOutputList[0]); 
		R.put("Sales_Num", myOutputList[1]);
		R.put("Amount", myOutputList[2]);
		R.put("Tender", myOutputList[3]);
		
		
		// Only 0 and 1 are handled. A 0 returns true at once and a 1 starts resolving; any other
		// value returns false without sending more commands.
		int tmpInt = toInt(R.get("FT_Opened"));
		if(tmpInt == 0){
				tmpResult = true;
		}
		if(tmpInt == 1){
				boolean tryToResolve = true;
				
				boolean fBON_OPENED;
				boolean sBON_OPENED;
			
				// Both branches read the same bits: byte 2 bit 3 for an opened fiscal receipt and
				// bit 5 for an opened non-fiscal receipt, as listed in getStatusBitEnStr. If
				// FT_Opened is 1 but neither bit is set, nothing is sent and the result stays
				// false.
				switch(modelType){
					case 200001: 
						fBON_OPENED = getStatusBitBol(2, 3);
						sBON_OPENED = getStatusBitBol(2, 5);
						break;
					default: 
						fBON_OPENED = getStatusBitBol(2, 3);
						sBON_OPENED = getStatusBitBol(2, 5);
						break;
				}
			
			if(tryToResolve){
				// Command 60 is tried first. If the device rejects it, the receipt is paid with
				// totalInCash and closed with closeFiscalCheck. Exceptions from those two calls,
				// and any IOException, reach the caller.
				if(fBON_OPENED){
					try{
						command60Variant0Version0();
						tmpResult = true;
					}
					catch(FiscalPrinterException F0){
						totalInCash();
						closeFiscalCheck();
						tmpResult = true;
					}
				}
				// This step runs on its own, so with both bits set both steps are attempted. A
				// rejected command 39 leaves the result from the fiscal step, which is still false
				// if that step did not run.
				if(sBON_OPENED){
					try{
						command39Variant0Version0();
						tmpResult = true;
					}
					catch(FiscalPrinterException S0){
						// the result stays as it is
					}
				}
			}
		
		}
		
		return tmpResult;
	}

	/**
	 * Sends command 33 with no data and ignores the reply.
	 */
	public FiscalResponse command33Variant0Version0() throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		customCommand(33, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}

	/**
	 * Sends inputText unchanged as the data of command 35 and keeps no reply fields.
	 */
	public FiscalResponse command35Variant0Version0(String inputText) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += inputText;
		customCommand(35, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}

	/**
	 * Reply fields 0 and 1 become receiptCount and globalReceiptCount only when present, so a
	 * shorter reply leaves those keys unset instead of throwing.
	 */
	public FiscalResponse command38Variant0Version0() throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		String OutpS = customCommand(38, InputString);
		String[] myOutputList = split(OutpS, new String[]{","});
		FiscalResponse R = new FiscalResponse(2);
		if (myOutputList.length > 0) R.put("receiptCount",myOutputList[0]);
		if (myOutputList.length > 1) R.put("globalReceiptCount",myOutputList[1]);
		return R;
	}

	/**
	 * Handles the reply like command38Variant0Version0. checkAndResolve calls this for an opened
	 * non-fiscal receipt and ignores a rejection.
	 */
	public FiscalResponse command39Variant0Version0() throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		String OutpS = customCommand(39, InputString);
		String[] myOutputList = split(OutpS, new String[]{","});
		FiscalResponse R = new FiscalResponse(2);
		if (myOutputList.length > 0) R.put("receiptCount",myOutputList[0]);
		if (myOutputList.length > 1) R.put("globalReceiptCount",myOutputList[1]);
		return R;
	}

	public FiscalResponse command41Variant0Version0(String Switches) throws IOException, FiscalPrinterException, IllegalArgumentException {
		// With checks on, a switch string longer than eight characters is rejected with -10502.
		// Otherwise, auto-cut keeps the first eight, so "101010101" is sent as "10101010" when
		// checks are off and auto-cut is on.
		if((getChkInputParams()) && (Switches.length() > 8)){throw new IllegalArgumentException("Wrong input data. Error number(-10502)");}

		String InputString = "";

		if(getAutoCutInputParams()){
			if(Switches.length() > 8)
				InputString += Switches.substring(0, 8);
			else
				InputString += Switches;
		}
		else 
			InputString += Switches;

		customCommand(41, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}

	/**
	 * Sends inputText unchanged as the data of command 42.
	 */
	public FiscalResponse command42Variant0Version0(String inputText) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += inputText;
		customCommand(42, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}

	/**
	 * targetItem and inputText are joined with no separator, so the caller must supply any
	 * delimiter between them.
	 */
	public FiscalResponse command43Variant0Version0(String targetItem, String inputText) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += targetItem;
		InputString += inputText;
		customCommand(43, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}

	/**
	 * Sends Lines unchanged as the data of command 44.
	 */
	public FiscalResponse command44Variant0Version0(String Lines) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += Lines;
		customCommand(44, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}

	/**
	 * Sends command 45 with no data.
	 */
	public FiscalResponse command45Variant0Version0() throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		customCommand(45, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}

	public FiscalResponse command48Variant0Version0(String operatorCode,
			String operatorPassword, String tillNumber) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		// With checks on, the password and the till number must be non-empty (-10500). As parsed
		// by toInt, they may not exceed 99999999 and 99999 (both -10511). The operator code is not
		// checked.
		if(getChkInputParams())
		{
			if(operatorPassword == null){throw new IllegalArgumentException("Wrong input data. Error number(-10500)");}
			else if(operatorPassword.length() == 0){throw new IllegalArgumentException("Wrong input data. Error number(-10500)");}
			else if(toInt(operatorPassword) > 99999999){throw new IllegalArgumentException("Wrong input data. Error number(-10511)");}

			if(tillNumber == null){throw new IllegalArgumentException("Wrong input data. Error number(-10500)");}
			else if(tillNumber.length() == 0){throw new IllegalArgumentException("Wrong input data. Error number(-10500)");}
			else if(toInt(tillNumber) > 99999){throw new IllegalArgumentException("Wrong input data. Error number(-10511)");}
		}

		String InputString = "";

		// The data is code, password and till joined by commas; "1", "0000" and "1" send
		// "1,0000,1". The whole reply is returned unsplit under deviceAnswer.
		InputString += operatorCode;
		InputString += ",";
		InputString += operatorPassword;
		InputString += ",";
		InputString += tillNumber;

		String OutpS = customCommand(48, InputString);
		FiscalResponse R = new FiscalResponse(1);
		R.put("deviceAnswer",OutpS);
		return R;
	}
	/**
	 * Adds a tab, the buyer's name, a tab and the buyer's TIN after the command 48 data, and runs
	 * none of the input checks.
	 */
	public FiscalResponse command48Variant0Version1(String operatorCode,
			String operatorPassword, String tillNumber, 
			String buyersName, String buyersTIN)throws IOException,
			FiscalPrinterException, IllegalArgumentException {

		String InputString = "";

		InputString += operatorCode;
		InputString += ",";
		InputString += operatorPassword;
		InputString += ",";
		InputString += tillNumber;
		InputString += "\t";
		InputString += buyersName;
		InputString += "\t";
		InputString += buyersTIN;

		String OutpS = customCommand(48, InputString);
		FiscalResponse R = new FiscalResponse(1);
		R.put("deviceAnswer",OutpS);
		return R;
	}

	/**
	 * Builds a command 49 sale line: first text, newline, second text, tab, tax code with the
	 * price right after it, then asterisk and quantity, hash and unit, and comma with a percent
	 * adjustment. Example: "Milk", "1L", "B", "2.50", "3", "pcs", "-10" give Milk, newline, 1L,
	 * tab, then B2.50*3#pcs,-10. Unlike sellThis, nothing is checked or formatted, so the caller
	 * supplies the number text.
	 */
	public FiscalResponse command49Variant0Version0(String textLine1,
			String textLine2, String taxCode, String itemPrice, String itemQuantity,
			String unitName, String percentAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += textLine1;
		InputString += "\n";
		InputString += textLine2;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;
		InputString += "#";
		InputString += unitName;
		InputString += ",";
		InputString += percentAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}

	/**
	 * Same layout as Version0, but a semicolon introduces an absolute adjustment instead of the
	 * comma with a percent.
	 */
	public FiscalResponse command49Variant0Version1(String textLine1,
			String textLine2, String taxCode, String itemPrice, String itemQuantity,
			String unitName, String absoluteAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += textLine1;
		InputString += "\n";
		InputString += textLine2;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*"; 
		InputString += itemQuantity;
		InputString += "#";
		InputString += unitName;
		InputString += ";";
		InputString += absoluteAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * Same layout as Version0, ending after the unit with no adjustment.
	 */
	public FiscalResponse command49Variant0Version2(String textLine1,
			String textLine2, String taxCode, String itemPrice, String itemQuantity,
			String unitName) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += textLine1;
		InputString += "\n";
		InputString += textLine2;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;
		InputString += "#";
		InputString += unitName;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * No unit part: the comma with a percent follows the quantity directly.
	 */
	public FiscalResponse command49Variant0Version3(String textLine1,
			String textLine2, String taxCode, String itemPrice, String itemQuantity,
			String percentAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += textLine1;
		InputString += "\n";
		InputString += textLine2;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;
		InputString += ",";
		InputString += percentAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * No unit part: the semicolon with an absolute adjustment follows the quantity directly.
	 */
	public FiscalResponse command49Variant0Version4(String textLine1,
			String textLine2, String taxCode, String itemPrice, String itemQuantity,
			String absoluteAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += textLine1;
		InputString += "\n";
		InputString += textLine2;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;
		InputString += ";";
		InputString += absoluteAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * Ends after the quantity, with no unit or adjustment.
	 */
	public FiscalResponse command49Variant0Version5(String textLine1,
			String textLine2, String taxCode, String itemPrice, String itemQuantity) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += textLine1;
		InputString += "\n";
		InputString += textLine2;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * No quantity part: the comma with a percent follows the price directly.
	 */
	public FiscalResponse command49Variant0Version6(String textLine1,
			String textLine2, String taxCode, String itemPrice,
			String percentAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += textLine1;
		InputString += "\n";
		InputString += textLine2;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += ",";
		InputString += percentAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * No quantity part: the semicolon with an absolute adjustment follows the price directly.
	 */
	public FiscalResponse command49Variant0Version7(String textLine1,
			String textLine2, String taxCode, String itemPrice,
			String absoluteAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += textLine1;
		InputString += "\n";
		InputString += textLine2;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += ";";
		InputString += absoluteAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * Price only. The data ends with the tax code and price after the tab.
	 */
	public FiscalResponse command49Variant0Version8(String textLine1,
			String textLine2, String taxCode, String itemPrice
					) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += textLine1;
		InputString += "\n";
		InputString += textLine2;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * Variant1 starts the data with a newline, which leaves the first text line empty. The rest
	 * matches command49Variant0Version0.
	 */
	public FiscalResponse command49Variant1Version0(
			String textLine2, String taxCode, String itemPrice, String itemQuantity,
			String unitName, String percentAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += "\n";
		InputString += textLine2;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;
		InputString += "#";
		InputString += unitName;
		InputString += ",";
		InputString += percentAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}

	/**
	 * Empty first line, then the Version1 layout with a semicolon and an absolute adjustment.
	 */
	public FiscalResponse command49Variant1Version1(
			String textLine2, String taxCode, String itemPrice, String itemQuantity,
			String unitName, String absoluteAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += "\n";
		InputString += textLine2;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;
		InputString += "#";
		InputString += unitName;
		InputString += ";";
		InputString += absoluteAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * Empty first line, quantity and unit, and no adjustment.
	 */
	public FiscalResponse command49Variant1Version2(
			String textLine2, String taxCode, String itemPrice, String itemQuantity,
			String unitName) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += "\n";
		InputString += textLine2;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;
		InputString += "#";
		InputString += unitName;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * Empty first line, quantity and percent adjustment, and no unit.
	 */
	public FiscalResponse command49Variant1Version3(
			String textLine2, String taxCode, String itemPrice, String itemQuantity,
			String percentAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += "\n";
		InputString += textLine2;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;
		InputString += ",";
		InputString += percentAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * Empty first line, quantity and absolute adjustment, and no unit.
	 */
	public FiscalResponse command49Variant1Version4(
			String textLine2, String taxCode, String itemPrice, String itemQuantity,
			String absoluteAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += "\n";
		InputString += textLine2;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;
		InputString += ";";
		InputString += absoluteAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * Empty first line, ending after the quantity.
	 */
	public FiscalResponse command49Variant1Version5(
			String textLine2, String taxCode, String itemPrice, String itemQuantity) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += "\n";
		InputString += textLine2;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * Empty first line, price and percent adjustment, and no quantity.
	 */
	public FiscalResponse command49Variant1Version6(
			String textLine2, String taxCode, String itemPrice,
			String percentAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += "\n";
		InputString += textLine2;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += ",";
		InputString += percentAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * Empty first line, price and absolute adjustment, and no quantity.
	 */
	public FiscalResponse command49Variant1Version7(
			String textLine2, String taxCode, String itemPrice,
			String absoluteAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += "\n";
		InputString += textLine2;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += ";";
		InputString += absoluteAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * Empty first line, then only the tax code and price after the tab.
	 */
	public FiscalResponse command49Variant1Version8(
			String textLine2, String taxCode, String itemPrice
					) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += "\n";
		InputString += textLine2;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * Variant2 sends only the first text line, with no newline, directly before the tab. The rest
	 * matches Version0.
	 */
	public FiscalResponse command49Variant2Version0(
			String textLine1, String taxCode, String itemPrice, String itemQuantity,
			String unitName, String percentAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += textLine1;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;
		InputString += "#";
		InputString += unitName;
		InputString += ",";
		InputString += percentAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * First line only, with quantity, unit and absolute adjustment.
	 */
	public FiscalResponse command49Variant2Version1(
			String textLine1, String taxCode, String itemPrice, String itemQuantity,
			String unitName, String absoluteAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += textLine1;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;
		InputString += "#";
		InputString += unitName;
		InputString += ";";
		InputString += absoluteAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * First line only, with quantity and unit.
	 */
	public FiscalResponse command49Variant2Version2(
			String textLine1, String taxCode, String itemPrice, String itemQuantity,
			String unitName) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += textLine1;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;
		InputString += "#";
		InputString += unitName;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * First line only, with quantity and percent adjustment.
	 */
	public FiscalResponse command49Variant2Version3(
			String textLine1, String taxCode, String itemPrice, String itemQuantity,
			String percentAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += textLine1;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;
		InputString += ",";
		InputString += percentAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * First line only, with quantity and absolute adjustment.
	 */
	public FiscalResponse command49Variant2Version4(
			String textLine1, String taxCode, String itemPrice, String itemQuantity,
			String absoluteAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += textLine1;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;
		InputString += ";";
		InputString += absoluteAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * First line only, ending after the quantity.
	 */
	public FiscalResponse command49Variant2Version5(
			String textLine1, String taxCode, String itemPrice, String itemQuantity) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += textLine1;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * First line only, with price and percent adjustment.
	 */
	public FiscalResponse command49Variant2Version6(
			String textLine1, String taxCode, String itemPrice,
			String percentAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += textLine1;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += ",";
		InputString += percentAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * First line only, with price and absolute adjustment.
	 */
	public FiscalResponse command49Variant2Version7(
			String textLine1, String taxCode, String itemPrice,
			String absoluteAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += textLine1;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += ";";
		InputString += absoluteAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * First line only, then only the tax code and price.
	 */
	public FiscalResponse command49Variant2Version8(
			String textLine1, String taxCode, String itemPrice
					) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += textLine1;
		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * Variant3 sends no text at all: the data starts with the tab. Example: "B", "2.50", "3",
	 * "pcs", "5" give tab, then B2.50*3#pcs,5.
	 */
	public FiscalResponse command49Variant3Version0( 
			String taxCode, String itemPrice, String itemQuantity,
			String unitName, String percentAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;
		InputString += "#";
		InputString += unitName;
		InputString += ",";
		InputString += percentAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * No text, with quantity, unit and absolute adjustment.
	 */
	public FiscalResponse command49Variant3Version1( 
			String taxCode, String itemPrice, String itemQuantity,
			String unitName, String absoluteAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;
		InputString += "#";
		InputString += unitName;
		InputString += ";";
		InputString += absoluteAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * No text, with quantity and unit.
	 */
	public FiscalResponse command49Variant3Version2( 
			String taxCode, String itemPrice, String itemQuantity,
			String unitName) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;
		InputString += "#";
		InputString += unitName;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * No text, with quantity and percent adjustment.
	 */
	public FiscalResponse command49Variant3Version3( 
			String taxCode, String itemPrice, String itemQuantity,
			String percentAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;
		InputString += ",";
		InputString += percentAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * No text, with quantity and absolute adjustment.
	 */
	public FiscalResponse command49Variant3Version4( 
			String taxCode, String itemPrice, String itemQuantity,
			String absoluteAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;
		InputString += ";";
		InputString += absoluteAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * No text, ending after the quantity.
	 */
	public FiscalResponse command49Variant3Version5( 
			String taxCode, String itemPrice, String itemQuantity) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += "*";
		InputString += itemQuantity;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * No text, with price and percent adjustment.
	 */
	public FiscalResponse command49Variant3Version6( 
			String taxCode, String itemPrice,
			String percentAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += ",";
		InputString += percentAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * No text, with price and absolute adjustment.
	 */
	public FiscalResponse command49Variant3Version7( 
			String taxCode, String itemPrice,
			String absoluteAdjustment) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;
		InputString += ";";
		InputString += absoluteAdjustment;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
	/**
	 * The shortest command 49 form: tab, tax code and price.
	 */
	public FiscalResponse command49Variant3Version8( 
			String taxCode, String itemPrice
					) throws IOException,
			FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += "\t";
		InputString += taxCode;
		InputString += itemPrice;

		customCommand(49, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}


	/**
	 * Sends startDate and endDate joined by a comma and returns the raw reply under outputText.
	 */
	public FiscalResponse command50Variant0Version0(String startDate,
			String endDate) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";
		InputString += startDate;
		InputString += ",";
		InputString += endDate;

		String OutpS = customCommand(50, InputString);
		FiscalResponse R = new FiscalResponse(1);
		R.put("outputText", OutpS);
		return R;
	}

	/**
	 * toPrint and toDisplay are joined with no separator. Reply fields 0 to 6 become subTotal and
	 * taxA to taxF, each only when present.
	 */
	public FiscalResponse command51Variant0Version0(String toPrint,
			String toDisplay) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += toPrint;
		InputString += toDisplay;

		String OutpS = customCommand(51, InputString);
		String[] myOutputList = split(OutpS, new String[]{","});
		FiscalResponse R = new FiscalResponse(7);
		if(myOutputList.length > 0) R.put("subTotal", myOutputList[0]);
		if(myOutputList.length > 1) R.put("taxA", myOutputList[1]);
		if(myOutputList.length > 2) R.put("taxB", myOutputList[2]);
		if(myOutputList.length > 3) R.put("taxC", myOutputList[3]);
		if(myOutputList.length > 4) R.put("taxD", myOutputList[4]);
		if(myOutputList.length > 5) R.put("taxE", myOutputList[5]);
		if(myOutputList.length > 6) R.put("taxF", myOutputList[6]);
		return R;
	}

	/**
	 * Adds a comma and a percent adjustment after the Version0 data; the reply is parsed the same
	 * way.
	 */
	public FiscalResponse command51Variant0Version1(String toPrint,
			String toDisplay, String percentAdjustment) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += toPrint;
		InputString += toDisplay;
		InputString += ",";
		InputString += percentAdjustment;

		String OutpS = customCommand(51, InputString);
		String[] myOutputList = split(OutpS, new String[]{","});
		FiscalResponse R = new FiscalResponse(7);
		if(myOutputList.length > 0) R.put("subTotal", myOutputList[0]);
		if(myOutputList.length > 1) R.put("taxA", myOutputList[1]);
		if(myOutputList.length > 2) R.put("taxB", myOutputList[2]);
		if(myOutputList.length > 3) R.put("taxC", myOutputList[3]);
		if(myOutputList.length > 4) R.put("taxD", myOutputList[4]);
		if(myOutputList.length > 5) R.put("taxE", myOutputList[5]);
		if(myOutputList.length > 6) R.put("taxF", myOutputList[6]);
		return R;
	}

	/**
	 * Adds a semicolon and an absolute adjustment, the same comma-versus-semicolon choice the
	 * command 49 builders make.
	 */
	public FiscalResponse command51Variant0Version2(String toPrint,
			String toDisplay, String absoluteAdjustment) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += toPrint;
		InputString += toDisplay;
		InputString += ";";
		InputString += absoluteAdjustment;

		String OutpS = customCommand(51, InputString);
		String[] myOutputList = split(OutpS, new String[]{","});
		FiscalResponse R = new FiscalResponse(7);
		if(myOutputList.length > 0) R.put("subTotal", myOutputList[0]);
		if(myOutputList.length > 1) R.put("taxA", myOutputList[1]);
		if(myOutputList.length > 2) R.put("taxB", myOutputList[2]);
		if(myOutputList.length > 3) R.put("taxC", myOutputList[3]);
		if(myOutputList.length > 4) R.put("taxD", myOutputList[4]);
		if(myOutputList.length > 5) R.put("taxE", myOutputList[5]);
		if(myOutputList.length > 6) R.put("taxF", myOutputList[6]);
		return R;
	}

	/**
	 * paidMode and inputAmount are joined directly, so "P" and "10.00" send "P10.00". Unlike
	 * totalInCash, the raw reply is returned under outputText.
	 */
	public FiscalResponse command53Variant0Version0(String paidMode,
			String inputAmount) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";
		InputString += paidMode;
		InputString += inputAmount;

		String OutpS = customCommand(53, InputString);
		FiscalResponse R = new FiscalResponse(1);
		R.put("outputText", OutpS);
		return R;
	}

	/**
	 * Sends inputText unchanged as the data of command 54.
	 */
	public FiscalResponse command54Variant0Version0(String inputText) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";
		InputString += inputText;
		customCommand(54, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}

	/**
	 * toPrint is followed directly by Turnover, then a comma and VAT, a comma and TIN. The raw
	 * reply is returned under outputText.
	 */
	public FiscalResponse command55Variant0Version0(String toPrint,
			String Turnover, String VAT, String TIN) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";
		InputString += toPrint;
		InputString += Turnover;
		InputString += ",";
		InputString += VAT;
		InputString += ",";
		InputString += TIN;

		String OutpS = customCommand(55, InputString);
		FiscalResponse R = new FiscalResponse(1);
		R.put("outputText", OutpS);
		return R;
	}

	/**
	 * Sends the same command as closeFiscalCheck, but stores each of the two reply fields only
	 * when present.
	 */
	public FiscalResponse command56Variant0Version0() throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		String OutpS = customCommand(56, InputString);
		String[] myOutputList = split(OutpS, new String[]{","});
		FiscalResponse R = new FiscalResponse(2);
		if(myOutputList.length > 0) R.put("receiptCount", myOutputList[0]);
		if(myOutputList.length > 1) R.put("globalReceiptCount", myOutputList[1]);
		return R;
	}
	
	/**
	 * checkAndResolve tries this first for an opened fiscal receipt and treats its
	 * FiscalPrinterException as the signal to pay and close instead.
	 */
	public FiscalResponse command60Variant0Version0() throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		customCommand(60, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}

	/**
	 * Sends inputText unchanged as the data of command 61.
	 */
	public FiscalResponse command61Variant0Version0(String inputText) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		InputString += inputText;
		customCommand(61, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}

	/**
	 * Returns the raw reply of command 62 under outputText.
	 */
	public FiscalResponse command62Variant0Version0() throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		String OutpS = customCommand(62, InputString);
		FiscalResponse R = new FiscalResponse(1);
		R.put("outputText", OutpS);
		return R;
	}

	/**
	 * Sends command 63 with no data.
	 */
	public FiscalResponse command63Variant0Version0() throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";
		customCommand(63, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}

	/**
	 * Reply fields 0 to 7 become Closure, TotalA to TotalF and closureDate when present.
	 * substring(0) returns the same text.
	 */
	public FiscalResponse command64Variant0Version0(String Option) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";
		InputString += Option;

		String OutpS = customCommand(64, InputString);
		String[] myOutputList = split(OutpS, new String[]{","});
		FiscalResponse R = new FiscalResponse(8);
		if(myOutputList.length > 0) R.put("Closure", myOutputList[0].substring(0));
		if(myOutputList.length > 1) R.put("TotalA", myOutputList[1].substring(0));
		if(myOutputList.length > 2) R.put("TotalB", myOutputList[2].substring(0));
		if(myOutputList.length > 3) R.put("TotalC", myOutputList[3].substring(0));
		if(myOutputList.length > 4) R.put("TotalD", myOutputList[4].substring(0));
		if(myOutputList.length > 5) R.put("TotalE", myOutputList[5].substring(0));
		if(myOutputList.length > 6) R.put("TotalF", myOutputList[6].substring(0));
		if(myOutputList.length > 7) R.put("closureDate", myOutputList[7].substring(0));
		return R;
	}



	/**
	 * Reply fields 0 to 5 become TotalA to TotalF when present, with no closure number or date.
	 */
	public FiscalResponse command65Variant0Version0(String Option) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";
		InputString += Option;

		String OutpS = customCommand(65, InputString);
		String[] myOutputList = split(OutpS, new String[]{","});
		FiscalResponse R = new FiscalResponse(6);
		if(myOutputList.length > 0) R.put("TotalA", myOutputList[0].substring(0));
		if(myOutputList.length > 1) R.put("TotalB", myOutputList[1].substring(0));
		if(myOutputList.length > 2) R.put("TotalC", myOutputList[2].substring(0));
		if(myOutputList.length > 3) R.put("TotalD", myOutputList[3].substring(0));
		if(myOutputList.length > 4) R.put("TotalE", myOutputList[4].substring(0));
		if(myOutputList.length > 5) R.put("TotalF", myOutputList[5].substring(0));
		return R;
	}

	/**
	 * Sends nField unchanged as the data of command 66.
	 */
	public FiscalResponse command66Variant0Version0(String nField) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";
		InputString += nField;

		customCommand(66, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}

	/**
	 * Sends startDate and endDate joined by a comma, and ignores the reply.
	 */
	public FiscalResponse command67Variant0Version0(String startDate,
			String endDate) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";
		InputString += startDate;
		InputString += ",";
		InputString += endDate;

		customCommand(67, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}

	/**
	 * Returns the raw reply under logicalNumbers, without splitting it.
	 */
	public FiscalResponse command68Variant0Version0() throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		String OutpS = customCommand(68, InputString);
		FiscalResponse R = new FiscalResponse(1);
		R.put("logicalNumbers", OutpS);
		return R;
	}

	/**
	 * Option, nField and aField are joined with no separators. Up to ten reply fields become
	 * FM_Total, Closure, TotA to TotF, Msg and Fw.
	 */
	public FiscalResponse command69Variant0Version0(String Option,
			String nField, String aField) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";
		InputString += Option;
		InputString += nField;
		InputString += aField;

		String OutpS = customCommand(69, InputString);
		String[] myOutputList = split(OutpS, new String[]{","});
		FiscalResponse R = new FiscalResponse(10);
		if(myOutputList.length > 0) R.put("FM_Total", myOutputList[0]);
		if(myOutputList.length > 1) R.put("Closure", myOutputList[1]);
		if(myOutputList.length > 2) R.put("TotA", myOutputList[2]);
		if(myOutputList.length > 3) R.put("TotB", myOutputList[3]);
		if(myOutputList.length > 4) R.put("TotC", myOutputList[4]);
		if(myOutputList.length > 5) R.put("TotD", myOutputList[5]);
		if(myOutputList.length > 6) R.put("TotE", myOutputList[6]);
		if(myOutputList.length > 7) R.put("TotF", myOutputList[7]);
		if(myOutputList.length > 8) R.put("Msg", myOutputList[8]);
		if(myOutputList.length > 9) R.put("Fw", myOutputList[9]);
		return R;
	}

	/**
	 * Sum is sent as is. Reply fields 0 to 3 become ExitCode, CashSum, ServIn and ServOut when
	 * present.
	 */
	public FiscalResponse command70Variant0Version0(String Sum) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";
		InputString += Sum;

		String OutpS = customCommand(70, InputString);
		String[] myOutputList = split(OutpS, new String[]{","});
		FiscalResponse R = new FiscalResponse(4);
		if(myOutputList.length > 0){
			 	R.put("ExitCode", myOutputList[0]);
		}
		if(myOutputList.length > 1){
		 	R.put("CashSum", myOutputList[1]);
		}
		if(myOutputList.length > 2){
		  R.put("ServIn", myOutputList[2]);
		}
		if(myOutputList.length > 3){
    	R.put("ServOut", myOutputList[3]);
		}	
		return R;
	}

	/**
	 * Sends command 71 with no data.
	 */
	public FiscalResponse command71Variant0Version0() throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";
		customCommand(71, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}

	/**
	 * xField comes directly before startNumber, then a comma and endNumber, so "0", "1" and "5"
	 * send "01,5".
	 */
	public FiscalResponse command73Variant0Version0(String xField,
			String startNumber, String endNumber) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";
		InputString += xField;
		InputString += startNumber;
		InputString += ",";
		InputString += endNumber;

		customCommand(73, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}

	/**
	 * Sends the same command that checkAndResolve sends with "T", but stores the reply under Open,
	 * Items, Amount and Tender, each only when present.
	 */
	public FiscalResponse command76Variant0Version0(String Option) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";
		InputString += Option;

		String OutpS = customCommand(76, InputString);
		String[] myOutputList = split(OutpS, new String[]{","});
		FiscalResponse R = new FiscalResponse(4);
		if(myOutputList.length > 0) R.put("Open", myOutputList[0]);
		if(myOutputList.length > 1) R.put("Items", myOutputList[1]);
		if(myOutputList.length > 2) R.put("Amount", myOutputList[2]);
		if(myOutputList.length > 3) R.put("Tender", myOutputList[3]);
		return R;
	}

	/**
	 * xField comes directly before startDate, then a comma and endDate, the same layout as
	 * command73Variant0Version0.
	 */
	public FiscalResponse command79Variant0Version0(String xField,
			String startDate, String endDate) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";
		InputString += xField;
		InputString += startDate;
		InputString += ",";
		InputString += endDate;

		customCommand(79, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}

	/**
	 * Sends nine values joined by commas in the order multiplier, decimals, enabled, then taxes A
	 * to F. The reply is read back into output keys in the same order.
	 */
	public FiscalResponse command83Variant0Version0(String inputMultiplier,
			String inputDecimals, String inputEnabled, String inputTaxA, String inputTaxB,
			String inputTaxC, String inputTaxD, String inputTaxE, String inputTaxF) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";
		InputString += inputMultiplier;
		InputString += ",";
		InputString += inputDecimals;
		InputString += ",";
		InputString += inputEnabled;
		InputString += ",";
		InputString += inputTaxA;
		InputString += ",";
		InputString += inputTaxB;
		InputString += ",";
		InputString += inputTaxC;
		InputString += ",";
		InputString += inputTaxD;
		InputString += ",";
		InputString += inputTaxE;
		InputString += ",";
		InputString += inputTaxF;

		String OutpS = customCommand(83, InputString);
		String[] myOutputList = split(OutpS, new String[]{","});
		FiscalResponse R = new FiscalResponse(9);
		if(myOutputList.length > 0) R.put("outputMultiplier", myOutputList[0]);
		if(myOutputList.length > 1) R.put("outputDecimals", myOutputList[1]);
		if(myOutputList.length > 2) R.put("outputEnabled", myOutputList[2]);
		if(myOutputList.length > 3) R.put("outputTaxA", myOutputList[3]);
		if(myOutputList.length > 4) R.put("outputTaxB", myOutputList[4]);
		if(myOutputList.length > 5) R.put("outputTaxC", myOutputList[5]);
		if(myOutputList.length > 6) R.put("outputTaxD", myOutputList[6]);
		if(myOutputList.length > 7) R.put("outputTaxE", myOutputList[7]);
		if(myOutputList.length > 8) R.put("outputTaxF", myOutputList[8]);
		return R;
	}

	
	
	/**
	 * Sends command 83 with no data and parses the reply into the same nine keys as the version
	 * that sends values.
	 */
	public FiscalResponse command83Variant0Version1() throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";

		String OutpS = customCommand(83, InputString);
		String[] myOutputList = split(OutpS, new String[]{","});
		FiscalResponse R = new FiscalResponse(9);
		if(myOutputList.length > 0) R.put("outputMultiplier", myOutputList[0]);
		if(myOutputList.length > 1) R.put("outputDecimals", myOutputList[1]);
		if(myOutputList.length > 2) R.put("outputEnabled", myOutputList[2]);
		if(myOutputList.length > 3) R.put("outputTaxA", myOutputList[3]);
		if(myOutputList.length > 4) R.put("outputTaxB", myOutputList[4]);
		if(myOutputList.length > 5) R.put("outputTaxC", myOutputList[5]);
		if(myOutputList.length > 6) R.put("outputTaxD", myOutputList[6]);
		if(myOutputList.length > 7) R.put("outputTaxE", myOutputList[7]);
		if(myOutputList.length > 8) R.put("outputTaxF", myOutputList[8]);
		return R;
	}

	/**
	 * Sends barcodeType, a comma and Data.
	 */
	public FiscalResponse command84Variant0Version0(String barcodeType,
			String Data) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";
		InputString += barcodeType;
		InputString += ",";
		InputString += Data;
		customCommand(84, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}

	/**
	 * Same as Version0, but a semicolon separates barcodeType and Data.
	 */
	public FiscalResponse command84Variant0Version1(String barcodeType,
			String Data) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";
		InputString += barcodeType;
		InputString += ";";
		InputString += Data;
		customCommand(84, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}

	/**
	 * Returns the raw reply under DT.
	 */
	public FiscalResponse command86Variant0Version0(String Option) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";
		InputString += Option;

		String OutpS = customCommand(86, InputString);
		FiscalResponse R = new FiscalResponse(1);
		R.put("DT", OutpS);
		return R;
	}

	/**
	 * Sends the same command (0x5A is 90) and splits the reply like the basic probe in
	 * detectDevice. The first key here is deviceName rather than DeviceName, missing fields are
	 * left unset, and the device fields are not updated.
	 */
	public FiscalResponse command90Variant0Version0(String Calc) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";
		InputString += Calc;

		String OutpS = customCommand(0x5A, InputString);
		String[] myOutputList = split(OutpS, new String[]{",", " "});
		FiscalResponse R = new FiscalResponse(7);
		if(myOutputList.length > 0) R.put("deviceName", myOutputList[0]);
		if(myOutputList.length > 1) R.put("FwRev", myOutputList[1]);
		if(myOutputList.length > 2) R.put("FwDate", myOutputList[2]);
		if(myOutputList.length > 3) R.put("FwTime", myOutputList[3]);
		if(myOutputList.length > 4) R.put("Chk", myOutputList[4]);
		if(myOutputList.length > 5) R.put("Sw", myOutputList[5]);
		if(myOutputList.length > 6) R.put("Serial", myOutputList[6]);
		return R;
	}

	/**
	 * 0x5C is command 92. LineType is sent as is and the reply is ignored.
	 */
	public FiscalResponse command92Variant0Version0(String LineType) throws IOException, FiscalPrinterException, IllegalArgumentException {
		String InputString = "";
		InputString += LineType;
		customCommand(0x5C, InputString);
		FiscalResponse R = new FiscalResponse(0);
		return R;
	}
}
