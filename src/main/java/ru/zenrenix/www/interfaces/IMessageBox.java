/*
 * Size queries on a message container: whether it is empty and how many items it holds.
 */
package ru.zenrenix.www.interfaces;

public interface IMessageBox {
	boolean isEmpty();

	int getSize();
}
