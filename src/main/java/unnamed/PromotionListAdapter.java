/*
 * Shows a list of Promotion objects in a RecyclerView with plain view lookups. init stores the
 * list and lower-cases the default locale's country code. It also reads the buy, USD and UAH
 * labels from the application resources. onBindViewHolder fills each row's logo, name, day count,
 * price button and places. The country code picks the hryvnia price for "ua" and the dollar price
 * for any other country. Clicks on the buy button pass the promotion at the row's current position
 * to the PromotionClickListener.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.objects.Promotion;
import com.bravilia.android.support.GlobalApplication;

import java.util.ArrayList;
import java.util.Locale;

public class PromotionListAdapter extends RecyclerView.Adapter<PromotionListAdapter.PromotionViewHolder> {
    private ArrayList<Promotion> promotions = new ArrayList<>();
    /**
     * Set only by the two-argument constructor or setListener; the click handler calls it
     * unconditionally.
     */
    private PromotionClickListener listener;

    private String countryCode = "en";
    private String buyLabel, usdLabel, uahLabel;

    public PromotionListAdapter(ArrayList<Promotion> promotions) {
        init(promotions);
    }


    private void init(ArrayList<Promotion> promotions) {
        // A null list keeps the empty default, so getItemCount still works.
        if (promotions != null) {
            this.promotions = promotions;
        }
        // The country code in lower case, for example "UA" becomes "ua", which the switch in
        // onBindViewHolder compares against.
        countryCode = Locale.getDefault().getCountry();
        if (countryCode != null) {
            countryCode = countryCode.toLowerCase();
        } else {
            countryCode = "en";
        }

        // buyLabel is used as a format string with two arguments: the price and the currency
        // label.
        buyLabel = GlobalApplication.getAppContext().getResources().getString(R.string.promotionChoiceBtnBuy);
        usdLabel = GlobalApplication.getAppContext().getResources().getString(R.string.usd);
        uahLabel = GlobalApplication.getAppContext().getResources().getString(R.string.uah);
    }

    public ArrayList<Promotion> getPromotions() {
        return promotions;
    }

    public PromotionListAdapter(ArrayList<Promotion> promotions, PromotionClickListener onPromotionClickListener) {
        init(promotions);
        setListener(onPromotionClickListener);
    }

    @Override
    public int getItemCount() {
        return this.promotions != null ? this.promotions.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull final PromotionViewHolder holder, int position) {
        // Clears any bitmap left from a recycled row before the asynchronous ImageLoader fills in
        // the new logo.
        holder.logo.setImageBitmap(null);
        ImageLoader.getInstance().displayImage(promotions.get(position).getLogoUrl(), holder.logo);
        holder.name.setText(promotions.get(position).getDisplayName());
        holder.name.setText(promotions.get(position).getDisplayName());
        // getDays must hold a decimal integer string. The number both selects the plural form and
        // fills it in, so 3 gives the days plural for quantity 3.
        int daysCount = Integer.parseInt(promotions.get(position).getDays());
        holder.days.setText(GlobalApplication.getAppContext().getResources().getQuantityString(R.plurals.days, daysCount, daysCount));
        // Only "ua" uses the UAH price; every other country code, including the "en" fallback,
        // uses USD.
        switch (countryCode) {
                default:
                holder.buyButton.setText(String.format(buyLabel, promotions.get(position).getPriceUsd(), usdLabel));
                break;
            case "ua":
                    holder.buyButton.setText(String.format(buyLabel, promotions.get(position).getPriceUah(), uahLabel));
        }
        // Place names are separated by a blank line, with no separator before the first.
        StringBuilder activePlaces = new StringBuilder();
        for (int i = 0; i < promotions.get(position).getPlaces().size(); i++) {
            if (i != 0) {
                activePlaces.append("\n\n");

            }
            activePlaces.append(promotions.get(position).getPlaces().get(i).getDisplayName());
        }
        holder.places.setText(activePlaces.toString());
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because rows can move after binding;
                // NO_POSITION means the row is no longer in the adapter.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                listener.onItemReceived(promotions.get(adapterPosition));
            }
        });

    }

    @NonNull
    @Override
    public PromotionViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new PromotionViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_promotion_list, viewGroup, false));
    }

    public void setListener(PromotionClickListener listener) {
        this.listener = listener;
    }

    public void setPromotions(ArrayList<Promotion> promotions) {
        // Replaces the list reference without notifying the RecyclerView.
        this.promotions = promotions;
    }

    public class PromotionViewHolder extends RecyclerView.ViewHolder {
        ImageView logo;
        TextView name;
        TextView places;
        TextView days;
        Button buyButton;

        public PromotionViewHolder(View view) {
            super(view);
            // Each holder looks up its views once, so binding does no findViewById calls.
            logo = view.findViewById(R.id.promoAdapterIvLogo);
            name = view.findViewById(R.id.promoAdapterTvName);
            places = view.findViewById(R.id.promoAdapterTvPlaces);
            days = view.findViewById(R.id.promoAdapterTvDays);
            buyButton = view.findViewById(R.id.promoAdapterBtnBuy);
        }
    }
}
