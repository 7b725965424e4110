// Stand-in for the 2Can card-reader app's API (ru.toucan.api.APIPaymentResult), which is not served: the
// payment result that app returns in extra "result". A new one is unpaid (no authorization, amount 0).
package ru.toucan.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class APIPaymentResult implements Parcelable {
    public long Payment;
    public String AuthorizationCode;
    public Info PaymentInfo = new Info();

    public static class Info {
        public Date dateTime = new Date();
        public Long Amount = 0L; // kopecks
        public String CardNumber;
        public String Description;
        public String CustomerAddress;
    }

    public APIPaymentResult() {
    }

    private APIPaymentResult(Parcel p) {
        Payment = p.readLong();
        AuthorizationCode = p.readString();
        PaymentInfo.dateTime = new Date(p.readLong());
        PaymentInfo.Amount = p.readLong();
        PaymentInfo.CardNumber = p.readString();
        PaymentInfo.Description = p.readString();
        PaymentInfo.CustomerAddress = p.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeLong(Payment);
        p.writeString(AuthorizationCode);
        p.writeLong(PaymentInfo.dateTime.getTime());
        p.writeLong(PaymentInfo.Amount);
        p.writeString(PaymentInfo.CardNumber);
        p.writeString(PaymentInfo.Description);
        p.writeString(PaymentInfo.CustomerAddress);
    }

    public static final Creator<APIPaymentResult> CREATOR = new Creator<APIPaymentResult>() {
        public APIPaymentResult createFromParcel(Parcel p) {
            return new APIPaymentResult(p);
        }

        public APIPaymentResult[] newArray(int size) {
            return new APIPaymentResult[size];
        }
    };
}
