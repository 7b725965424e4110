/*
 * One callback per request; content is typed Object, so its class depends on the request.
 */
package ru.zenrenix.www.interfaces;

/**
 * Результат HTTP-запроса: code - код ответа (-1 - ошибка), content - разобранный ответ.
 */
public interface ResultListener {
	void onResult(int code, Object content);
}
