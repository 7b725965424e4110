/*
 * One read method and one write method for each value type (int, float, string), each addressed by
 * propName and param.
 */
package ru.zenrenix.www.interfaces;

/**
 * Чтение и запись свойств (propName, param) из скрипта VM.
 */
public interface IExtReadWriterVM {
	int onReadI(String propName, String param);

	float onReadF(String propName, String param);

	String onReadS(String propName, String param);

	void onWriteI(String propName, String param, int val);

	void onWriteF(String propName, String param, float val);

	void onWriteS(String propName, String param, String val);
}
