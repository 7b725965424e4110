/*
 * Keeps an in-memory FIFO queue of byte messages tagged with integer ids. push copies the first
 * pSize bytes of the caller's buffer into a new CacheMessage at the tail, pull reads by position
 * without removing anything, and removeMsg drops an entry by id. The queue is one LinkedList used
 * by every caller with no locking.
 */
package ru.zenrenix.www.utils;

import java.util.LinkedList;

import ru.zenrenix.www.interfaces.IMessageBox;

public class MessageBox implements IMessageBox{

	public class CacheMessage {
		public byte[] body;
		public int id;
	}
	
	private LinkedList<CacheMessage> mMessagesArray = new LinkedList<CacheMessage>();
	
	public MessageBox() {
		
	}
	
	/**
	 * Добавляет сообщение в конец очереди
	 * @param pBody - данные сообщения
	 * @param pId - идентификатор сообщения
	 * @param pSize - число копируемых байт
	 */
	public void push (byte[] pBody, int pId, int pSize) {
		CacheMessage msg = new CacheMessage();
		msg.body = new byte[pSize];
		// Because the bytes are copied, later changes to pBody do not reach the queued message. A
		// null pBody is logged and the message is never queued.
		try
		{
			System.arraycopy(pBody, 0, msg.body, 0, pSize);
			msg.id = pId;
		}
		catch (NullPointerException e)
		{
			Logger.error(e);
			e.printStackTrace();
			return;
		}
		mMessagesArray.addLast(msg);
	}
	
	/**
	 * Возвращает сообщение из очереди, не удаляя его
	 * @param pPos - индекс в очереди
	 * @return - сообщение
	 * @throws NullPointerException
	 */
	public CacheMessage pull (int pPos) throws NullPointerException {
		return (mMessagesArray.get(pPos));
	}
	
	public void removeMsg(int pMsgId)
	{
		for (int i = 0; i < mMessagesArray.size(); i++)
		{
			CacheMessage msg = mMessagesArray.get(i);
			if (pMsgId == msg.id)
			{
				// Only the first entry with this id is removed, so duplicates need one call each.
				mMessagesArray.remove(msg);
				break;
			}
		}
	}
	
	@Override
	public boolean isEmpty ()
	{
		return (mMessagesArray.size() == 0);
	}
	
	@Override
	public int getSize ()
	{
		return (mMessagesArray.size());
	}
	
}
