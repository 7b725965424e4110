package ru.zenrenix.www.Network;

import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import ru.zenrenix.www.OrderList;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Attributes.Attribute;
import ru.zenrenix.www.Storage.Attributes.Attributes;
import ru.zenrenix.www.Storage.Attributes.AttributesStorage;
import ru.zenrenix.www.Storage.Market.Market;
import ru.zenrenix.www.Storage.Market.MarketsStorage;
import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.MarketTariff;
import ru.zenrenix.www.misc.MarketTariffParam;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaxiMarketTariffs;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.utils.Base64;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class Network {

	private OrderList parkingOrders;
	private OrderListItem currentOrder;
	
	private static TMService tmService;

	private int[] zonePathsGroupsId;
	private String charsetName;
	private byte[] inBuffer;
	private Enums.MeetOrderExtraInfoForEnum meetOrderExtraInfoFor;
	
    private void recvOrderExtraInfoList27(){
    	
    	Logger.debug("recvOrderExtraInfoList27");

    	int i;

    	int offset=0;
		//========= параметры рассылки
    	int count=Utils.ByteaToShort(inBuffer,offset);
	    offset+=2;
	    
	    for(i=0; i<count; i++){
	    	int	orderID=Utils.ByteaToInt(inBuffer,offset);
	    	offset+=4;
	    	int	marketChannel=Utils.ByteaToInt(inBuffer,offset);
	    	offset+=4;
	    	float	marketBonusSum=Utils.ByteaToFloat(inBuffer,offset);
	    	offset+=4;
	    	
	    	if(meetOrderExtraInfoFor != Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS ){
		    	if(currentOrder!=null){
		    		if(currentOrder.id==orderID){
		    			if((currentOrder.marketChannel!=marketChannel) || (currentOrder.marketBonusSum!=marketBonusSum)){
		    				currentOrder.marketChannel=marketChannel;
		    				currentOrder.marketBonusSum=marketBonusSum;
		    			}
		    		}
		    	}
	    	}else{
	    		OrderListItem oi=parkingOrders.getByID(orderID);
	    		if(oi!=null){
	    			oi.marketChannel=marketChannel;
	    			oi.marketBonusSum=marketBonusSum;
	    		}
	    	}

	    }
	    
	    
    }

    private void recvOrderExtraInfoList28(){
    	
    	Logger.debug("recvOrderExtraInfoList28");

    	int i;

    	int offset=0;
		//========= параметры рассылки
    	int count=Utils.ByteaToShort(inBuffer,offset);
	    offset+=2;
	    
	    for(i=0; i<count; i++){
	    	int	orderID=Utils.ByteaToInt(inBuffer,offset);
	    	offset+=4;
	    	int	len = Utils.ByteaToInt(inBuffer,offset);
	    	offset += 4;
	    	String shortSourceAddress = Utils.ByteaToString(inBuffer,offset,len,charsetName);
	    	offset += len;
	    	
	    	if(meetOrderExtraInfoFor != Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS ){
		    	if(currentOrder!=null){
		    		if(currentOrder.id==orderID){
		    			if(!currentOrder.shortSourceAddress.equalsIgnoreCase(shortSourceAddress)){
		    				currentOrder.shortSourceAddress=shortSourceAddress;
		    			}
		    		}
		    	}
	    	}else{
	    		OrderListItem oi=parkingOrders.getByID(orderID);
	    		if(oi!=null){
	    			oi.shortSourceAddress=shortSourceAddress;
	    		}
	    	}

	    }
	    
	    
    }
    
    private ArrayList<TaxiMarketTariffs> newFullMarketTariffsList;
    
    private int listCapacity(int count, int offset, int itemSize){
    	int available=(inBuffer.length-offset)/itemSize;
    	return Math.max(0, Math.min(count, available));
    }
    
    private void recvMarketTariffs(){
    	int offset=0;
    	boolean notOnlyVersions;
    	
    	if(inBuffer[offset]==1){
    		notOnlyVersions=true;
    	}else{
    		notOnlyVersions=false;
    	}
    	offset++;
    	
       	int taxiMarketsCount;
       	taxiMarketsCount=Utils.ByteaToInt(inBuffer,offset);
    	offset+=4;
    	
    	newFullMarketTariffsList=new ArrayList<TaxiMarketTariffs>(listCapacity(taxiMarketsCount, offset, 8));
    	for(int i=0; i<taxiMarketsCount; i++){
    		TaxiMarketTariffs tmt=new TaxiMarketTariffs();
    		tmt.taxiMarketId=Utils.ByteaToInt(inBuffer,offset);
	    	offset+=4;
	    	tmt.marketTariffsVersion=Utils.ByteaToInt(inBuffer,offset);
	    	offset+=4;
    		
	    	if(notOnlyVersions){
	    		int marketTariffsCount;
	    		marketTariffsCount=Utils.ByteaToInt(inBuffer,offset);
	        	offset+=4;
	        	
	        	tmt.marketTariffs.clear();
	        	for(int j=0; j<marketTariffsCount; j++){
	        		MarketTariff mt=new MarketTariff();
	        		mt.id=Utils.ByteaToInt(inBuffer,offset);
	    	    	offset+=4;
	    	    	
	    	    	int len;
	    	    	len=Utils.ByteaToInt(inBuffer,offset);
	    	    	offset+=4;
	    	    	mt.name=Utils.ByteaToString(inBuffer, offset, len, charsetName);
	    	    	offset+=len;
	    	    	
	    	    	len=Utils.ByteaToInt(inBuffer,offset);
	    	    	offset+=4;
	    	    	String execBase64=Utils.ByteaToString(inBuffer, offset, len, charsetName);
	    	    	offset+=len;
	    	    	mt.exec=new byte[execBase64.length()/2];
	    			try {
						mt.exec=Base64.decode(execBase64);
					} catch (IOException e) {
						Logger.error(e);
						mt.exec=null;
					}
	    			
	    			int paramsCount=Utils.ByteaToInt(inBuffer,offset);
	    			offset+=4;
	    			mt.tariffParams.clear();
	    			
	    			for(int k=0; k<paramsCount; k++){
	    				MarketTariffParam mtp=new MarketTariffParam();
	    				
	    				len=Utils.ByteaToInt(inBuffer,offset);
		    	    	offset+=4;
		    	    	mtp.сode=Utils.ByteaToString(inBuffer, offset, len, charsetName);
		    	    	offset+=len;

		    	    	len=Utils.ByteaToInt(inBuffer,offset);
		    	    	offset+=4;
		    	    	mtp.descr=Utils.ByteaToString(inBuffer, offset, len, charsetName);
		    	    	offset+=len;
		    	    	
		    	    	mtp.type=inBuffer[offset];
		    	    	offset++;
		    	    	
		    	    	len=Utils.ByteaToInt(inBuffer,offset);
		    	    	offset+=4;
		    	    	mtp.defaultValue=Utils.ByteaToString(inBuffer, offset, len, charsetName);
		    	    	offset+=len;
		    	    	
		    	    	mt.tariffParams.add(mtp);
	    			}
	        		
	    			
	    			tmt.marketTariffs.add(mt);
	        	}
	    	}
	    	
	    	newFullMarketTariffsList.add(tmt);
	    	
    	}
    	
    	if(!notOnlyVersions){
    		boolean getNewMarketTariffs=false;
	    	for(int i=0; i<newFullMarketTariffsList.size(); i++){
	    		boolean marketExistInOldList=false;
	    		
	    		if(MarketsStorage.getMarketTariffs()!=null)
	    			for(int j=0; j<MarketsStorage.getMarketTariffs().size(); j++){
		    			if(newFullMarketTariffsList.get(i).taxiMarketId==((TaxiMarketTariffs) MarketsStorage.getMarketTariffs().get(j)).taxiMarketId){
		    				marketExistInOldList=true;
		    				if(newFullMarketTariffsList.get(i).marketTariffsVersion!=((TaxiMarketTariffs) MarketsStorage.getMarketTariffs().get(j)).marketTariffsVersion){
		    					getNewMarketTariffs=true;
		    				}else{
		    					getNewMarketTariffs=false;
		    				}
		    				break;
		    			}
		    		}
	    		
	    		if(!marketExistInOldList){
	    			getNewMarketTariffs=true;
	    		}
	    		
	    		if(getNewMarketTariffs){
	    			break;
	    		}
	    	}
	    	
	    	
	    	if(getNewMarketTariffs){
	    		getInstance().sendMarketTariffsReq();
	    	}
    	}
    	
    }

    private void recvMarketTariffsExtraInfo(){
    	int offset=0;
    	
    	int taxiMarketsCount;
    	taxiMarketsCount=Utils.ByteaToInt(inBuffer,offset);
    	offset+=4;
    	
    	for(int i=0; i<taxiMarketsCount; i++){
    		int taxiMarketId;
    		taxiMarketId=Utils.ByteaToInt(inBuffer,offset);
	    	offset+=4;
        		    			
    		int marketTariffsCount;
        	marketTariffsCount=Utils.ByteaToInt(inBuffer,offset);
        	offset+=4;
        	
        	for(int j=0; j<marketTariffsCount; j++){
        		int marketTariffid;
        		marketTariffid=Utils.ByteaToInt(inBuffer,offset);
    	    	offset+=4;
    	    	
    	    	MarketTariff mt=null;
    	    	
    	    	for(int k=0; k<newFullMarketTariffsList.size(); k++){
    	    		if(newFullMarketTariffsList.get(k).taxiMarketId==taxiMarketId){
    	    			for(int m=0; m<newFullMarketTariffsList.get(k).marketTariffs.size(); m++){
    	    				if(newFullMarketTariffsList.get(k).marketTariffs.get(m).id==marketTariffid){
    	    					mt=newFullMarketTariffsList.get(k).marketTariffs.get(m);
    	    					break;
    	    				}
    	    			}
    	    			break;
    	    		}
    	    	}
    	    	
    	    	int citiesCount;
    	    	citiesCount=Utils.ByteaToInt(inBuffer,offset);
    	    	offset+=4;
    	    	
    	    	if(mt!=null)
    	    		mt.cities.clear();
    	    	for(int k=0; k<citiesCount; k++){
    	    		City city=new City();
    	    		city.id=Utils.ByteaToInt(inBuffer, offset);
    	    		offset+=4;
    	    		
    	    		int len;
    	    		len=Utils.ByteaToInt(inBuffer,offset);
        	    	offset+=4;
        	    	city.name=Utils.ByteaToString(inBuffer, offset, len, charsetName);
        	    	offset+=len;
        	    	
        	    	int rangesCount;
        	    	rangesCount=Utils.ByteaToInt(inBuffer,offset);
            	    offset+=4;
            	    
            	    city.points.clear();
        	    	for(int m=0; m<rangesCount; m++){
        	    		TMDriverClasses.MapPoint mp=new TMDriverClasses.MapPoint();
        	    		
        	    		mp.lat=Utils.ByteaToFloat(inBuffer, offset);
        	    		offset+=4;
        	    		mp.lon=Utils.ByteaToFloat(inBuffer, offset);
        	    		offset+=4;
        	    		
	        	    	city.points.add(mp);
        	    	}
        	    	
        	    	if(mt!=null)
        	    		mt.cities.add(city);
    	    	}
    	    	
        	}
        	
    	}
    	
    	
    	sendDataHandler(63);
    	
    }

    
    private ArrayList<TMDriverClasses.Zone> zones;
    @SuppressWarnings("unchecked")
	private void recvZones(){

    	int offset=0;
    	
    	int version=Utils.ByteaToInt(inBuffer,offset);
    	offset+=4;
    	boolean notOnlyVersion;
    	boolean getZones;
    	
    	if(inBuffer[offset]==1){
    		notOnlyVersion=true;
    	}else{
    		notOnlyVersion=false;
    	}
    	offset++;

    	if(notOnlyVersion){
    		int count;
        	
        	count=Utils.ByteaToInt(inBuffer,offset);
        	offset+=4;
        	
        	zones=new ArrayList<TMDriverClasses.Zone>(listCapacity(count, offset, 24));
	        for(int i=0; i<count; i++){
	        	TMDriverClasses.Zone z=new TMDriverClasses.Zone();
	        	
	        	z.id=Utils.ByteaToInt(inBuffer,offset);
	    		offset+=4;
	    		int nameLen=Utils.ByteaToInt(inBuffer,offset);
	    		offset+=4;
	    		z.name=Utils.ByteaToString(inBuffer, offset, nameLen, charsetName);
	    		offset+=nameLen;
	    		z.inCost=Utils.ByteaToFloat(inBuffer,offset);
	    		offset+=4;
	    		z.outCost=Utils.ByteaToFloat(inBuffer,offset);
	    		offset+=4;
	    		z.stopCost=Utils.ByteaToFloat(inBuffer,offset);
	    		offset+=4;
	    		
	    		int coordsCount=Utils.ByteaToInt(inBuffer,offset);
	        	offset+=4;
	        	z.coords.clear();
	        	for(int j=0; j<coordsCount; j++){
	        		TMDriverClasses.MapPoint mp=new TMDriverClasses.MapPoint();
	        		
	        		mp.lat=Utils.ByteaToFloat(inBuffer,offset);
	        		offset+=4;
	        		mp.lon=Utils.ByteaToFloat(inBuffer,offset);
	        		offset+=4;
	        		
	        		z.coords.add(mp);
	        	}
	    		
	    		zones.add(z);
	        }

	        Bundle b=new Bundle();
	        b.putInt("version", version);
			sendDataHandler(69,b);

    	}else{
    		getZones=false;
    		if(tmService==null || tmService.getZonesStorage()==null || version!=tmService.getZonesStorage().getZonesVersion()){
    			getZones=true;
    		}
    		
    		if(getZones){
    			getInstance().sendZonesReq();
    		}
    	}
    	
    }
    
    private ArrayList<TMDriverClasses.ZonePath> zonePaths;
    @SuppressWarnings("unchecked")
	private void recvZonePaths(){

    	int offset=0;
    	
    	int version;
    	int count;
    	
    	version=Utils.ByteaToInt(inBuffer,offset);
    	offset+=4;
    	boolean notOnlyVersion;
    	boolean getZonePaths;
    	if(inBuffer[offset]==1){
    		notOnlyVersion=true;
    	}else{
    		notOnlyVersion=false;
    	}
    	offset++;
    	
    	if(notOnlyVersion){
        	count=Utils.ByteaToInt(inBuffer,offset);
        	offset+=4;
        	
        	zonePaths=new ArrayList<TMDriverClasses.ZonePath>(listCapacity(count, offset, 16));
	        for(int i=0; i<count; i++){
	        	TMDriverClasses.ZonePath zp=new TMDriverClasses.ZonePath();
	        	
	        	zp.id=Utils.ByteaToInt(inBuffer,offset);
	    		offset+=4;
	    		zp.fromZone=Utils.ByteaToInt(inBuffer,offset);
	    		offset+=4;
	    		zp.toZone=Utils.ByteaToInt(inBuffer,offset);
	    		offset+=4;
	    		zp.cost=Utils.ByteaToFloat(inBuffer,offset);
	    		offset+=4;
	    		
	    		if(zonePathsGroupsId!=null)
		    		if(zonePathsGroupsId.length==count){
		    			zp.groupId=zonePathsGroupsId[i];
		    		}
	    		
	    		zonePaths.add(zp);
	        }
	        
	        Bundle b=new Bundle();
	        b.putInt("version", version);
	        
			sendDataHandler(70,b);

    	}else{
    		getZonePaths=false;
    		if(tmService==null || tmService.getZonesStorage()==null || version!=tmService.getZonesStorage().getZonePathsVersion()){
    			getZonePaths=true;
    		}
    		
    		if(getZonePaths){
    			getInstance().sendZonePathsReq();
    		}
    	}
    }
    
    private ArrayList<Market> marketsList;
    @SuppressWarnings("unchecked")
	private void recvMarkets(){
    	int offset=0;
    	
    	int version=Utils.ByteaToInt(inBuffer,offset);
    	offset+=4;
    	boolean notOnlyVersion;
    	
    	if(inBuffer[offset]==1){
    		notOnlyVersion=true;
    	}else{
    		notOnlyVersion=false;
    	}
    	offset++;
    	
    	if(notOnlyVersion){
        	int count;
        	
        	count=Utils.ByteaToInt(inBuffer,offset);
        	offset+=4;
        	
        	marketsList=new ArrayList<Market>(listCapacity(count, offset, 14));
	        for(int i=0; i<count; i++){
	    		Market m=new Market();
	    		
	    		m.id=Utils.ByteaToInt(inBuffer,offset);
	    		offset+=4;
	    		int nameLen=Utils.ByteaToInt(inBuffer,offset);
	    		offset+=4;
	    		m.name=Utils.ByteaToString(inBuffer, offset, nameLen, charsetName);
	    		offset+=nameLen;
	    		m.type=Utils.ByteaToInt(inBuffer,offset);
	    		offset+=4;
	    		
	    		m.showCreatorTaxiName=(inBuffer[offset]==1);
	    		offset++;
	    		
	    		m.canPutOrdersInQueue=(inBuffer[offset]==1);
	    		offset++;
	    		
	    		marketsList.add(m);
	        }
	        
	        Bundle b=new Bundle();
	        b.putInt("version", version);
			sendDataHandler(75,b);
			
    	}else{
    		if(version!=MarketsStorage.getMarketVersion()){
				getInstance().sendMarketsReq();
    		}
    	}
    	
    }
    private void recvMarketsExtraInfo(){
    	if(marketsList==null || marketsList.isEmpty()){
    		return;
    	}
    	
    	int offset=0;
    	
	    int count=Utils.ByteaToInt(inBuffer,offset);
	    offset+=4;
	    
	    for(int i=0; i<count; i++){
	    	int marketId=Utils.ByteaToInt(inBuffer, offset);
	    	offset+=4;
	    	boolean canConnectClientAndDriver=(inBuffer[offset]==1);
	    	offset++;
	    	
	    	for(int j=0; j<marketsList.size(); j++){
	    		if(marketId==marketsList.get(j).id){
	    			marketsList.get(j).canConnectClientAndDriver=canConnectClientAndDriver;
	    			break;
	    		}
	    	}

	    }
    	
	    Bundle b=new Bundle();
        b.putInt("version", -1);
    	sendDataHandler(75,b);
    }
    private void recvMarketsExtraInfo2(){
    	int offset=0;
    	
    	int count=Utils.ByteaToInt(inBuffer,offset);
	    offset+=4;
	    
	    @SuppressWarnings("unchecked")
		ArrayList<Market> markets=new ArrayList<Market>(listCapacity(count, offset, 5));
	    for(int i=0; i<count; i++){
	    	Market market=new Market();

	    	market.id=Utils.ByteaToInt(inBuffer, offset);
	    	offset+=4;
	    	market.useMarketCallback=(inBuffer[offset]==1);
	    	offset++;

	    	markets.add(market);
	    }
	    
	    if(count>0){
	    	Bundle b=new Bundle();
	    	b.putSerializable("val1", markets);
			sendDataHandler(137,b);
	    }
	    
    }

    private void recvDriverAlarm(){
    	int offset=0;
    	
    	TMDriverClasses.DriverAlarmInfo driverAlarmInfo;
    	int len;
    	
    	driverAlarmInfo=new TMDriverClasses.DriverAlarmInfo();
    	
    	len=Utils.ByteaToInt(inBuffer, offset);
    	offset+=4;
    	driverAlarmInfo.driverName=Utils.ByteaToString(inBuffer, offset, len, charsetName);
    	offset+=len;
    	
    	len=Utils.ByteaToInt(inBuffer, offset);
    	offset+=4;
    	driverAlarmInfo.driverPhone=Utils.ByteaToString(inBuffer, offset, len, charsetName);
    	offset+=len;
    	
    	len=Utils.ByteaToInt(inBuffer, offset);
    	offset+=4;
    	driverAlarmInfo.crewCode=Utils.ByteaToString(inBuffer, offset, len, charsetName);
    	offset+=len;
    	
    	driverAlarmInfo.lat=Utils.ByteaToFloat(inBuffer, offset);
    	offset+=4;
    	
    	driverAlarmInfo.lon=Utils.ByteaToFloat(inBuffer, offset);
    	
    	sendDataHandler(76, driverAlarmInfo.getBundle());
    }
    
    private void recvTaximeterOptions(){
    	int offset=0;
    	
    	// the first option byte is skipped
    	offset++;
    	
    	// display bill settings
    	ServerSettings.setShowBill(inBuffer[offset]==1);
    }
    
    @SuppressWarnings("unchecked")
	private void recvAttributes(int dataLen){
    	int offset=0;
    	
    	int version=Utils.ByteaToInt(inBuffer,offset);
    	offset+=4;
    	
    	boolean notOnlyVersion;
    	
    	if(inBuffer[offset]==1){
    		notOnlyVersion=true;
    	}else{
    		notOnlyVersion=false;
    	}
    	offset++;
    	
    	if(notOnlyVersion){
        	int count;
        	
        	count=Utils.ByteaToInt(inBuffer,offset);
        	offset+=4;
        	
        	Attributes attributes = new Attributes(listCapacity(count, offset, 20));
        	attributes.setVersion(version);
        	
        	for(int i=0; i<count; i++){
        		Attribute attribute = new Attribute();
        		
        		attribute.id = Utils.ByteaToInt(inBuffer,offset);
        		offset+=4;
        		int nameLen=Utils.ByteaToInt(inBuffer,offset);
        		offset+=4;
        		attribute.name = Utils.ByteaToString(inBuffer, offset, nameLen, charsetName);
        		offset+=nameLen;
        		attribute.sum=Utils.ByteaToFloat(inBuffer,offset);
        		offset+=4;
        		attribute.percent=Utils.ByteaToFloat(inBuffer,offset);
        		offset+=4;
        		
        		attributes.add(attribute);
        	}
	        
	        //to support attributes short name and color
        	if(offset < dataLen){
		        for(int i=0; i<count; i++){
		    		Attribute attribute = attributes.get(i);
		    		
		    		int shortNameLen=Utils.ByteaToInt(inBuffer,offset);
		    		offset+=4;
		    		attribute.shortName = Utils.ByteaToString(inBuffer, offset, shortNameLen, charsetName);
		    		offset+=shortNameLen;
					
		    		attribute.rgbColor=Utils.ByteaToInt(inBuffer,offset);
		    		offset+=4;
		        }
        	}
	        
	        Bundle b=new Bundle();
	        b.putSerializable("val1", attributes);
			sendDataHandler(74,b);
			
    	}else{
    		if(AttributesStorage.getInstance().getVersion() != version){
        		getInstance().sendOrderParamsReq();
    		}
    	}
    	
    }
    
    private void recvCrewInfo(){
    	DriverInfo driverInfo;
    	int len;
    	int offset=0;
    	
    	driverInfo=new DriverInfo();
    	
    	len=Utils.ByteaToInt(inBuffer, offset);
    	offset+=4;
    	driverInfo.drvCarMark=Utils.ByteaToString(inBuffer, offset, len, charsetName);
    	offset+=len;
    	
    	len=Utils.ByteaToInt(inBuffer, offset);
    	offset+=4;
    	driverInfo.drvCarModel=Utils.ByteaToString(inBuffer, offset, len, charsetName);
    	offset+=len;
    	
    	len=Utils.ByteaToInt(inBuffer, offset);
    	offset+=4;
    	driverInfo.drvCarColor=Utils.ByteaToString(inBuffer, offset, len, charsetName);
    	offset+=len;
    	
    	len=Utils.ByteaToInt(inBuffer, offset);
    	offset+=4;
    	driverInfo.drvCarGosnumber=Utils.ByteaToString(inBuffer, offset, len, charsetName);
    	offset+=len;
    	
    	driverInfo.drvGroupId=Utils.ByteaToInt(inBuffer, offset);
    	offset+=4;
    	
    	len=Utils.ByteaToInt(inBuffer, offset);
    	offset+=4;
    	driverInfo.drvGroupName=Utils.ByteaToString(inBuffer, offset, len, charsetName);
    	
        Bundle b=new Bundle();
        b.putSerializable("driverInfo", driverInfo);
		sendDataHandler(73,b);
    }
}
