/*
 * Shows the user's saved bank cards in a vertical list driven by CardsViewModel, which the layout
 * binding and the list adapter share. onCreate gets the view model, binds it, wires the add button
 * to card verification, then setupViews attaches the adapter, observes the card list and asks for
 * a load. A delete request raised by the view model goes through a confirmation dialog, and
 * returning to the screen reloads the list.
 */
package com.bravilia.android.profile.good;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;
import com.bravilia.android.objects.BankCard;
import com.bravilia.android.support.BaseActivity;

import java.util.List;

import unnamed.ActivityCardsBinding;
import unnamed.CardListAdapter;
import unnamed.CardsDiffCallback;
import unnamed.CardsViewModel;

public class CardsActivity extends BaseActivity {

    CardsViewModel viewModel;
    RecyclerView recyclerView;
    CardListAdapter adapter;

    /**
     * Must run after onCreate assigns viewModel. The observer is registered before loadCards, so
     * the loaded list reaches the adapter.
     */
    private void setupViews() {
        viewModel.refresh();
        recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CardListAdapter(viewModel);
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);
        viewModel.cards.observe(this, new Observer<List<BankCard>>() {
            @Override
            public void onChanged(List<BankCard> newCards) {
                // The diff compares the adapter's old items with the new list, so it has to be
                // computed before setItems replaces them. Dispatching it afterwards updates only
                // the rows that changed.
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new CardsDiffCallback(
                        adapter.getItems(), newCards));
                adapter.setItems(newCards);
                diffResult.dispatchUpdatesTo(adapter);
            }
        });
        viewModel.loadCards();
        viewModel.setDeleteListener(new CardsViewModel.DeleteListener() {
            @Override
            public void onDelete() {
                showDeleteConfirm();
            }
        });
    }

    /**
     * The confirm button calls deleteCard with no argument, so the view model decides which card
     * is removed.
     */
    private void showDeleteConfirm() {
        showPromoDialog(getResources().getString(R.string.deleteCard),
                getResources().getString(R.string.deleteCardConfirmMsg),
                getResources().getString(R.string.delete),
                new PromoClickListener() {
                    @Override
                    public void onClick() {
                        viewModel.deleteCard();
                    }
                },
                null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCardsBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_cards);
        viewModel = ViewModelProviders.of(this).get(CardsViewModel.class);
        binding.setViewModel(viewModel);
        binding.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(CardsActivity.this, VerificationCard.class));
            }
        });
        setupViews();
    }

    /**
     * Reloads the cards whenever the screen returns, for example after adding a card. On first
     * start this follows onCreate, so refresh and loadCards run twice then.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (viewModel != null) {
            viewModel.refresh();
            viewModel.loadCards();
        }
    }
}
