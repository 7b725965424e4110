/*
 * Groups a code, a file name, a Handler and the body bytes in one object; the constructor sets
 * every field.
 */
package ru.zenrenix.www.misc;

import android.os.Handler;

public class SaveFileParam {
    public int code;
    public String fileName;
    public Handler handler;
    public byte[] body;

    public SaveFileParam(int code, String fileName, Handler handler, byte[] body) {
        this.code = code;
        this.fileName = fileName;
        this.handler = handler;
        this.body = body;
    }
}
