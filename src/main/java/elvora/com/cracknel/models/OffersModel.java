package elvora.com.cracknel.models;

import java.io.Serializable;

/** A coin offer of one payment provider; extra is the Play product id for "google". */
public class OffersModel implements Serializable {

    private String offerId;
    private String extra;
    private String currency;
    private String coins;
    private String cost;
    private String provider;

    public String getOfferId() {
        return offerId;
    }

    public String getExtra() {
        return extra;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCoins() {
        return coins;
    }

    public String getCost() {
        return cost;
    }

    public String getProvider() {
        return provider;
    }
}
