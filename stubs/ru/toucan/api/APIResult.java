// Stand-in for the 2Can card-reader app's API (ru.toucan.api.APIResult), which is not served: the text for
// an error result code of that app; every such code is a declined payment.
package ru.toucan.api;

public class APIResult {
    public final int code;
    public final String text;

    private APIResult(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public static APIResult getResult(int code) {
        return new APIResult(code, "Платёж отклонён (код " + code + ")");
    }
}
