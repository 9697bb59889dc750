package net.drarimex.northrop.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * A Spinner with no default choice: it shows its prompt and getSelectedItemPosition() returns -1
 * until a position is chosen, by the user in the popup or by code through setSelection.
 */
public class NoDefaultSpinner extends Spinner {

    private boolean picked;
    private boolean measuring;
    private PromptAdapter promptAdapter;

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A new adapter starts with nothing chosen.
     */
    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        picked = false;
        promptAdapter = adapter == null ? null : new PromptAdapter(adapter);
        super.setAdapter(promptAdapter);
    }

    /**
     * The popup reports the user's pick through here, so both picks and code count as a choice.
     */
    @Override
    public void setSelection(int position) {
        boolean first = !picked;
        picked = true;
        super.setSelection(position);
        if (first) showChoice();
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean first = !picked;
        picked = true;
        super.setSelection(position, animate);
        if (first) showChoice();
    }

    @Override
    public int getSelectedItemPosition() {
        return picked || measuring ? super.getSelectedItemPosition() : INVALID_POSITION;
    }

    /**
     * Measures with the real position, so the closed spinner is sized to the prompt it shows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuring = true;
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } finally {
            measuring = false;
        }
    }

    /**
     * Rebinds the shown item, which still holds the prompt. This runs after the new position is
     * set, so the data change keeps it.
     */
    private void showChoice() {
        if (promptAdapter != null) promptAdapter.notifyDataSetChanged();
    }

    /**
     * Passes everything to the wrapped adapter, but shows the prompt as the closed spinner's text
     * until a choice is made.
     */
    private class PromptAdapter extends BaseAdapter {

        private final SpinnerAdapter adapter;

        PromptAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = adapter.getView(position, convertView, parent);
            if (!picked && view instanceof TextView) {
                ((TextView) view).setText(getPrompt());
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return adapter.getDropDownView(position, convertView, parent);
        }
    }
}
