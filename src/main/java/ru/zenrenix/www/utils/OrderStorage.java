/*
 * Persists OrderBox objects as serialized files in the application's files directory, one file per
 * order. Each file is named by its order id plus an extension that marks it simple or border. A
 * lazily created singleton also tracks, in memory only, the message ids of saved orders and the
 * ids handed out to border orders. Saving records the message id, assigns a border id if needed,
 * then writes the file. Loading scans the directory for both extensions and skips files that fail
 * to deserialize.
 */
package ru.zenrenix.www.utils;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.misc.OrderBox;

public class OrderStorage {

	private static OrderStorage instance;
	
	private ArrayList<Integer> mMsgIds;
	private ArrayList<Integer> mBorderIds;
	
	private static final String ORDER_TYPE_SIMPLE = ".ts";
	private static final String ORDER_TYPE_BORDER = ".tb";
	
	/**
	 * Double-checked locking: the unlocked read avoids the lock once the instance exists, and the
	 * second read inside the lock stops two threads that both saw null from each creating one.
	 */
	public static OrderStorage getInstance(){
		OrderStorage localInstance = instance;

		if (localInstance == null) {
			synchronized (OrderStorage.class) {
				localInstance = instance;
				if (localInstance == null)
					instance = localInstance = new OrderStorage();
			}
		}
		return localInstance;
	}
	
	public boolean orderExists(int orderId){
		// Only the simple extension is checked, so a border order with this id reports false.
		File file = new File(Core.getApplication().getFilesDir(), String.valueOf(orderId)+ORDER_TYPE_SIMPLE);
		return file.exists();
	}
	
	public synchronized boolean saveOrderBox(int msgId, OrderBox orderBox){
		boolean saved = false;
		try {
			// The message id is recorded before the write, so it stays listed even when
			// serialization fails and false is returned.
			this.addNewMsgId(msgId);
			orderBox.setOrderMsgId(msgId);
			// An order id of -1 on a border order means none was assigned yet. For example, with
			// saved border ids 2 and 5 it receives 6.
			if(orderBox.isBorder() && orderBox.getOrderId() == -1){
				orderBox.setOrderId(genBorderId());
			}
			// A simple order 42 is written as 42.ts; mode 0 replaces any existing file of that
			// name.
			ObjectOutputStream streamWriter = new ObjectOutputStream(Core.getApplication().openFileOutput(String.valueOf(orderBox.getOrderId())+getExtensionByOrderTyp(orderBox.isBorder()), 0));
			try {
				streamWriter.writeObject(orderBox);
				streamWriter.flush();
			} finally {
				streamWriter.close();
			}
			saved = true;
		} catch (Exception e) {
			Logger.error(e);
		}
		return saved;
	}
	
	private OrderBox loadOrderBox(String name){
		OrderBox orderBox = null;
		try {
			ObjectInputStream streamReader = new ObjectInputStream(Core.getApplication().openFileInput(name));
			try {
				orderBox = (OrderBox) streamReader.readObject();
			} finally {
				streamReader.close();
			}
		} catch (Exception e) {
			Logger.error(e);
		}
		return orderBox;
	}
	
	public synchronized ArrayList<OrderBox> loadOrderBoxes(){
		ArrayList<OrderBox> orderBoxes = new ArrayList<OrderBox>();
		ArrayList<String> names = this.getFilesNames();
		for (String name : names) {
			try {
				OrderBox orderBox = loadOrderBox(name);
				if(orderBox != null)
					orderBoxes.add(orderBox);
			} catch (Exception e) {
				Logger.error(e);
			}
		}
		return orderBoxes;
	}
	
	public boolean removeOrder(int msgId, int orderId, boolean border){
		this.removeMsgId(msgId);
		File file = new File(Core.getApplication().getFilesDir(), String.valueOf(orderId)+getExtensionByOrderTyp(border));
		return file.delete();
	}
	
	private ArrayList<String> getFilesNames(){
		ArrayList<String> list = new ArrayList<String>();
		File fileList = Core.getApplication().getFilesDir();
		if (fileList != null)
		{
			File[] filenames = fileList.listFiles();
			for (File tmpf : filenames) {
				if (tmpf.getPath().endsWith(ORDER_TYPE_SIMPLE) || tmpf.getPath().endsWith(ORDER_TYPE_BORDER)){
					list.add(tmpf.getName());
				}
			}
		}
		return list;
	}
	
	public int getSimpleOrderCount(){
		int count = 0;
		File fileList = Core.getApplication().getFilesDir();
		File[] filenames = fileList.listFiles();
		for (File tmpf : filenames){
			if (tmpf.getPath().endsWith(ORDER_TYPE_SIMPLE)) {
				count++;
			}
		}
		return count;
	}
	
	private int getBorderOrderCount(){
		int count = 0;
		File fileList = Core.getApplication().getFilesDir();
		File[] filenames = fileList.listFiles();
		for (File tmpf : filenames){
			if (tmpf.getPath().endsWith(ORDER_TYPE_BORDER)) {
				count++;
			}
		}
		return count;
	}
	
	private void addNewMsgId(int pMsgId)
	{
		if (mMsgIds == null)
		{
			mMsgIds = new ArrayList<Integer>();
		}
		mMsgIds.add(pMsgId);
	}
	
	private void removeMsgId (int pMsgId)
	{
		if (mMsgIds != null)
		{
			// Boxing makes remove delete by value; a plain int would select the remove-by-index
			// overload.
			mMsgIds.remove(new Integer(pMsgId));
		}
	}
	
	public boolean msgIdExists (int pMsgId)
	{
		return (mMsgIds != null && mMsgIds.contains(pMsgId));
	}
	
	//Генерация Id для пограничной заявки
	private int genBorderId(){
		int pBorderId = genNextBorderId();
		mBorderIds.add(pBorderId);
		return pBorderId;
	}
	
	//Рассчтет id
	private int genNextBorderId(){
		// On first use the id list is filled from border orders on disk, and later calls scan only
		// that list, so ids of removed orders still count. The result is one past the largest id,
		// or 1 when there are none.
		int nextId = 1;
		if(mBorderIds == null){
			mBorderIds = new ArrayList<Integer>();
			
			if(getBorderOrderCount() > 0){
				// This is synchronized on the same object as saveOrderBox; the monitor is
				// reentrant, so the nested call does not block.
				ArrayList<OrderBox> obArray = loadOrderBoxes();
				if(obArray != null)
					for(OrderBox orderBox : obArray){
						if(orderBox.isBorder()){
							mBorderIds.add(orderBox.getOrderId());
							if((nextId) <= orderBox.getOrderId()){
								nextId = orderBox.getOrderId() + 1;
							}
						}
					}
			}
		}
		else{
			for (Integer curId : mBorderIds) {
				if((nextId) <= curId){
					nextId = curId + 1;
				}
			}
		}
		return nextId;
	}
	
	private String getExtensionByOrderTyp(boolean isBorder){
		return isBorder ? ORDER_TYPE_BORDER : ORDER_TYPE_SIMPLE;
	}
	
	
}
