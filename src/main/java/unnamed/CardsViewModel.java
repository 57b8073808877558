/*
 * Holds the state of a payment-card picker: the card list in LiveData, the selected card and UI
 * flags in observable fields, and the card awaiting delete confirmation. postCards feeds the list,
 * first from the copy cached under cacheKey and then from the server. Each server reply for load,
 * delete or set-default is cached and posted the same way. A forever observer on cards picks the
 * selected card after every change, and onCleared detaches it.
 */
package unnamed;

import android.util.Log;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

import com.bravilia.android.objects.BankCard;
import com.bravilia.android.support.DatabaseWriteTask;

public class CardsViewModel extends ViewModel{
    //region Constants
    public final String cacheKey ="get_all_my_cards";
    //endregion

    //region Fields
    public ObservableBoolean isLoading;
    /**
     * Set true by requestDeleteConfirmation; resetFlags leaves it alone.
     */
    public ObservableBoolean isDeleteDialogVisible;
    public ObservableBoolean isEmpty;
    public MutableLiveData<List<BankCard>> cards;
    public ObservableField<String> cardTitle;
    public ObservableField<String> cardSubtitle;
    public ObservableBoolean isSettingDefault;
    /**
     * Whether the card menu is open; selectCard and resetFlags close it.
     */
    public ObservableBoolean showCards;
    public ObservableBoolean purchaseRequested;
    public BankCard selectedCard;
    /**
     * The card awaiting deletion, set by requestDeleteConfirmation and read by deleteCard(); it is
     * not cleared afterwards.
     */
    public BankCard pendingCard;
    //endregion

    //region Private
    private DeleteListener dataChangeListener;
    private CardSelectedListener cardSelectedListener;
    /**
     * Kept in a field so onCleared can remove the same instance that observeForever registered.
     */
    private Observer<List<BankCard>> cardsObserver;
    //endregion

    //region Constructor
    public CardsViewModel() {
        this.isLoading = new ObservableBoolean(false);
        this.isDeleteDialogVisible = new ObservableBoolean(false);
        this.isEmpty = new ObservableBoolean(true);
        this.cards = new MutableLiveData<>();
        this.cardTitle = new ObservableField<>();
        this.cardSubtitle = new ObservableField<>();
        this.isSettingDefault = new ObservableBoolean(false);
        this.showCards = new ObservableBoolean(false);
        this.purchaseRequested = new ObservableBoolean(false);

        // Setup reactive observer for cards list
        this.cardsObserver = new Observer<List<BankCard>>() {
            @Override
            public void onChanged(List<BankCard> bankCards) {
                // If several cards are flagged as default, the last one in the list ends up
                // selected.
                for(int i=0;i<bankCards.size();i++){
                    if(bankCards.get(i).isDefaultPay()){
                        setSelectedCard(bankCards.get(i));

                    }
                }
                // Update isEmpty based on list size
                if (bankCards.size() == 0) {
                    isEmpty.set(true);
                    // An empty list clears the selection, but the title fields keep their last
                    // text because setSelectedCard ignores null for them.
                    setSelectedCard(null);
                } else {
                    isEmpty.set(false);
                    // With no default card, the first card is chosen only when nothing is selected
                    // yet or the selected card is no longer in the list; otherwise it stays.
                    if (getSelectedSku() == null || !containsCard(bankCards, getSelectedSku())) {
                        setSelectedCard(bankCards.get(0));
                    }
                }
            }
        };
        // observeForever ignores lifecycles, so the observer stays attached until onCleared
        // removes it.
        if (cards != null) {
            cards.observeForever(cardsObserver);
        }

        // The cached list is posted first, so cards appear before loadCards replaces them with the
        // server reply.
        refresh();
        loadCards();
    }
    //endregion

    //region Public
    public DeleteListener getDataChangeListener() {
        return dataChangeListener;
    }
    public CardSelectedListener getCardSelectedListener() {
        return cardSelectedListener;
    }
    public BankCard getSelectedSku() {
        return selectedCard;
    }
    /**
     * Matches on getId equality, so a refreshed object for the same card still counts as present.
     */
    private boolean containsCard(List<BankCard> list, BankCard card) {
        for (BankCard item : list) {
            if (item.getId().equals(card.getId())) {
                return true;
            }
        }
        return false;
    }
    /**
     * The listener is told before the dialog flag is set.
     */
    public void requestDeleteConfirmation(BankCard bankCard) {
        pendingCard = bankCard;
        if (dataChangeListener != null) {
            dataChangeListener.onDelete();
        }
        isDeleteDialogVisible.set(true);
    }
    public void refresh() {
        DatabaseWriteTask task = new DatabaseWriteTask();
        // Whatever loadValue returns for cacheKey is parsed by BankCard.parseCards through
        // postCards.
        postCards(task.loadValue(cacheKey));
    }
    public void selectCard(BankCard bankCard) {
        setSelectedCard(bankCard);
        setMenuOpen(false);
    }
    /**
     * Hands the listener whatever is selected, which is null when the list is empty.
     */
    public void confirmSelection() {
        purchaseRequested.set(true);
        if (cardSelectedListener != null) {
            cardSelectedListener.onCardSelected(selectedCard);
        }
    }
    /**
     * Acts only on a card whose defaultPay is "0", so toggling the current default does nothing.
     * Each card is copied through the BankCard copy constructor, so the objects in the current
     * list are not altered; the toggled card gets "1" and every other card "0". For example, with
     * A at "1" and B at "0", toggling B posts A "0" and B "1" at once, and the reply to
     * setDefaultCard later replaces that list.
     */
    public void onCheckedChanged(BankCard bankCard) {
        if(bankCard.getDefaultPay().equals("0")){
            if (cards.getValue() != null) {
                List<BankCard> dearrayList=new ArrayList<>();
                for (int i = 0; i < cards.getValue().size(); i++) {
                    dearrayList.add(i,new BankCard( cards.getValue().get(i)));
                    if (!dearrayList.get(i).getId().equals(bankCard.getId())) {
                        Log.e("onChangeCheckBox","set to0 "+dearrayList.get(i).toString());
                        dearrayList.get(i).setDefaultPay("0");
                        Log.e("onChangeCheckBox","set to0 "+dearrayList.get(i).toString());
                    }else{
                        Log.e("onChangeCheckBox","set to1 "+dearrayList.get(i).toString());
                        dearrayList.get(i).setDefaultPay("1");
                        Log.e("onChangeCheckBox","set to1 "+dearrayList.get(i).toString());
                    }
                }
                cards.postValue(dearrayList);
            }
            setDefaultCard(bankCard);
        }
    }
    /**
     * postValue delivers on the main thread later, so the observer runs after this returns; if two
     * posts happen before delivery, only the last is seen.
     */
    public void postCards(String posts) {
        List<BankCard> objects =BankCard.parseCards(posts);
        cards.postValue(objects);
    }
    public void deleteCard() {
        // Works on a copy, so the list held by the LiveData is not changed in place.
        if (pendingCard == null || cards.getValue() == null) return;
        List<BankCard> newList = new ArrayList<>(cards.getValue());
        for (int i = 0; i < newList.size(); ++i) {
            BankCard card = newList.get(i);
            if (card.getId().equals(pendingCard.getId())) {
                newList.remove(i);
                cards.postValue(newList);
                break;
            }
        }
        // The server request is sent even if the pending card was not in the local list.
        deleteCard(this.pendingCard);
    }
    public void setDeleteListener(DeleteListener listener) {
        this.dataChangeListener = listener;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (cards != null && cardsObserver != null) {
            cards.removeObserver(cardsObserver);
        }
    }
    //endregion

    //region Interfaces and accessors
    public interface DeleteListener {
        void onDelete();
    }
    public void setCardSelectedListener(CardSelectedListener listener) {
        this.cardSelectedListener = listener;
    }
    /**
     * Passing null keeps cardTitle and cardSubtitle unchanged.
     */
    public void setSelectedCard(BankCard card) {
        this.selectedCard = card;
        if (card != null) {
            cardTitle.set(card.getCardMask());
            cardSubtitle.set(card.getPaySystem());
        }
    }
    public void setMenuOpen(boolean open) {
        showCards.set(open);
    }
    public interface CardSelectedListener {
        void onCardSelected(BankCard card);
    }
    /**
     * hideProgress, close and onPaymentFinished all end up here.
     */
    public void resetFlags() {
        isSettingDefault.set(false);
        showCards.set(false);
        purchaseRequested.set(false);
    }
    public void hideProgress() {
        resetFlags();
    }
    public void close() {
        resetFlags();
    }
    public void onPaymentFinished() {
        resetFlags();
    }
    public List<BankCard> getCards() {
        return cards.getValue();
    }
    public void loadCards() {
        ApiRequest request = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result, ApiResponse response, Call c, String body) {
                // Only a successful response changes the cache and the list; other outcomes leave
                // both as they are.
                if (response.isOk()) {
                    // The body is cached under cacheKey, so the next refresh starts from
                    // this response.
                    new DatabaseWriteTask(cacheKey,body).execute();
                    postCards( body);
                }
            }
        });
        request.execute("https://www.storyhub.example/api/users/cards/get",null,null);
    }
    //endregion


    public void deleteCard(BankCard bankCard) {
        // The reply body is treated as the full updated card list, then cached and posted as in
        // loadCards.
        ApiRequest request = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result, ApiResponse response, Call c, String body) {
                if (response.isOk()) {
                    new DatabaseWriteTask(cacheKey,body).execute();
                    postCards( body);
                }
            }
        });
        request.addParam("card_id",bankCard.getId());
        request.execute("https://www.storyhub.example/api/users/cards/delete",null,null);
    }
    /**
     * Called by onCheckedChanged after its local update; the server reply then replaces the
     * locally edited list.
     */
    public void setDefaultCard(BankCard bankCard) {
        ApiRequest request = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result, ApiResponse response, Call c, String body) {

                if (response.isOk()) {
                    new DatabaseWriteTask(cacheKey,body).execute();
                    postCards( body);
                }
            }
        });
        request.addParam("card_id",bankCard.getId());
        request.execute("https://www.storyhub.example/api/users/cards/set_default",null,null);
    }

}
