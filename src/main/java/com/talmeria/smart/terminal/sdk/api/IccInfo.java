/*
 * Holds card data in package-private fields that only code in this package can set; the getters
 * return the fields directly, so getPin and getTrack2 hand out the stored arrays themselves.
 */
package com.talmeria.smart.terminal.sdk.api;

public class IccInfo {

    String  pan;
    String  appExpireDate;
    String  cardExpireDate;
    String  cardSn;
    byte[]  pin;
    byte[]  track2;

    public IccInfo() {
    }

    public String getPan()
    {
        return pan;
    }

    public String getAppExpireDate()
    {
        return appExpireDate;
    }

    public String getCardExpireDate()
    {
        return cardExpireDate;
    }

    public String getCardSn(){
        return cardSn;
    }

    public byte[] getPin()
    {
        return pin;
    }

    public byte[] getTrack2()
    {
        return track2;
    }
}
