/*
 * Dialog content showing a ListView backed by the supplied adapter. A clicked entry is cast to T
 * and passed to the caller's listener, whose result decides whether the dialog closes. Lists with
 * more than 8 entries are fixed at 380dp tall.
 */
package com.elvovia.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elvovia.sodacard.BaseDialog;
import com.elvovia.sodacard.interfaces.Component;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

public class ListContent<T> implements Component, AdapterView.OnItemClickListener {
    private BaseDialog dialog;
    private ListAdapter adapter;
    private OnItemClickListener<T> listener;

    /**
     * Return true to dismiss the dialog or false to keep it open.
     */
    public interface OnItemClickListener<T> {
        boolean onItemClick(DialogInterface dialog, AdapterView<?> parent, T obj, int position, View view);
    }

    public ListContent(ListAdapter adapter, OnItemClickListener<T> listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    @Override
    public int getLayout() {
        return R.layout.dialog_list_content;
    }

    @Override
    public void setDialog(BaseDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void initView(View view) {
        ListView listView = (ListView) view.findViewById(R.id.list_dialog);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The adapter count is read once, here. With 8 or fewer entries the layout's own height is
        // kept.
        if (adapter != null && adapter.getCount() > 8) {
            Context context = view.getContext();
            // Converts 380dp to pixels for the current screen density.
            int maxHeight = AQUtility.dip2pixel(context, 380);

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = maxHeight;

            listView.setLayoutParams(params);
        }
    }

    @Override
    public void postInitView(BaseDialog dialog) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        boolean dismiss = true;
        // The cast below is unchecked, so a T that does not match the adapter's objects fails only
        // where the listener uses the object.
        Object item = parent.getItemAtPosition(position);
        if (listener != null) {
            dismiss = listener.onItemClick(dialog, parent, (T) item, position, view);
        }

        // With no listener, a click always closes the dialog.
        if (dialog != null && dismiss) {
            dialog.dismiss();
        }
    }
}
