/*
 * Click callback with no arguments, for handlers that need neither a view nor a position.
 */
package ru.zenrenix.www.interfaces;

public interface IOnClickListener {
	void onClick();
}
