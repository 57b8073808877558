/*
 * Keeps the selected items in a list in the same order as the ChipView children, with the text
 * field always the last child. addChip inserts each chip just before the field, and a chip's close
 * icon removes the view and the item together. Listeners are notified over a copy of their list,
 * so one can register another from its callback without disturbing the loop. The editable flag
 * decides the close icon of chips added later, and setEnableEditText applies it to the field and
 * to existing chips.
 */
package com.zentato;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.chip.ChipGroup;
import com.zentato.views.ChipsInputEditText;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChipItem;

/**
 * Tag input: the chosen items as chips, flowing over lines, followed by a text field. Listeners
 * hear of added chips, removed chips, chip clicks and typed text. With the text field disabled
 * the chips are read-only.
 */
public class ChipsInput extends ChipGroup {

    public interface ChipsListener {
        default void onChipAdded(ChipItem chip, int newSize) {
        }

        default void onChipRemoved(ChipItem chip, int newSize) {
        }

        default void onChipClicked(ChipItem chip) {
        }

        default void onTextChanged(CharSequence text) {
        }
    }

    /**
     * Items in chip order. getSelectedChipList returns this list itself, so changes made through
     * it do not add or remove chip views.
     */
    private final List<ChipItem> selected = new ArrayList<>();
    private final List<ChipsListener> listeners = new ArrayList<>();
    private final ChipsInputEditText editText;
    private boolean editable = true;
    private boolean focusAfterAddChip = true;

    public ChipsInput(Context context) {
        this(context, null);
    }

    public ChipsInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new ChipsInputEditText(context);
        // The field keeps at least 80 dp of width even when empty, for example 240 px at density
        // 3.
        editText.setMinWidth((int) (80 * getResources().getDisplayMetrics().density));
        editText.setSingleLine(true);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged also fires when addChip clears the field, so listeners hear the
                // emptied text right after each added chip.
                for (ChipsListener listener : new ArrayList<>(listeners)) {
                    listener.onTextChanged(s);
                }
            }
        });
        addView(editText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Adds the item as a chip at the end (an item without a label is left out). */
    public void addChip(final ChipItem item) {
        // An item with a null or empty label adds no chip and notifies no one.
        if (item.getLabel() == null || item.getLabel().isEmpty()) {
            return;
        }
        final ChipView chip = new ChipView(getContext());
        chip.setLabel(item.getLabel());
        if (item.getIcon() != null) {
            chip.setChipIcon(item.getIcon());
            chip.setHasAvatarIcon(true);
        }
        // The close icon follows the current editable flag, so chips added while read-only have
        // none.
        chip.setCloseIconVisible(editable);
        chip.setOnCloseIconClickListener(v -> {
            removeView(chip);
            // List.remove drops the first entry equal to the item, and the listeners are given the
            // size after that removal.
            selected.remove(item);
            for (ChipsListener listener : new ArrayList<>(listeners)) {
                listener.onChipRemoved(item, selected.size());
            }
        });
        chip.setOnClickListener(v -> {
            for (ChipsListener listener : new ArrayList<>(listeners)) {
                listener.onChipClicked(item);
            }
        });
        // The chip takes the field's index, pushing the field back one. With chips A and B the
        // field is at 2, the new chip goes to 2 and the field moves to 3.
        addView(chip, indexOfChild(editText));
        selected.add(item);
        // Clearing the field happens after the list is updated and before onChipAdded, so the text
        // callback comes first.
        editText.setText("");
        if (focusAfterAddChip) {
            editText.requestFocus();
        }
        for (ChipsListener listener : new ArrayList<>(listeners)) {
            // newSize already counts the added chip: the first chip reports 1.
            listener.onChipAdded(item, selected.size());
        }
    }

    public void addChipsListener(ChipsListener listener) {
        // A listener already registered, by equals, is not added twice, so it is never called
        // twice for one event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public List<ChipItem> getSelectedChipList() {
        return selected;
    }

    public void setEnableEditText(boolean enable) {
        editable = enable;
        // GONE takes the field out of the flow, so read-only chips do not leave room for it.
        editText.setVisibility(enable ? View.VISIBLE : View.GONE);
        for (int i = 0; i < getChildCount(); i++) {
            // Only ChipView children are changed; the text field is skipped.
            if (getChildAt(i) instanceof ChipView) {
                ((ChipView) getChildAt(i)).setCloseIconVisible(enable);
            }
        }
    }

    /**
     * With false, chips added from code leave focus where it was instead of moving it to the text
     * field.
     */
    public void setFocusAfterAddChip(boolean focusAfterAddChip) {
        this.focusAfterAddChip = focusAfterAddChip;
    }
}
