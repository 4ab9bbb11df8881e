/*
 * Formats an OffersModel as one row of text by filling the offer_string resource with its coins,
 * cost and currency, in that order.
 */
package elvora.com.cracknel.viewModels;

import android.content.Context;

import elvora.com.cracknel.R;
import elvora.com.cracknel.models.OffersModel;

/** An offer row: coins, cost and currency. */
public class OffersViewModelLinear extends SimpleItemViewModel<OffersModel> {

    public OffersViewModelLinear(OffersModel offersModel) {
        super(offersModel);
    }

    @Override
    public CharSequence getText(Context context) {
        OffersModel offer = getItem();
        return context.getString(R.string.offer_string, offer.getCoins(), offer.getCost(), offer.getCurrency());
    }
}
