package com.elvovia.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView twin of PageAdapter: each row inflates getItemLayout(), initView runs once per row
 * view and drawView on every bind.
 */
public abstract class DataRecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<T> data = new ArrayList<T>();

    public void setData(List<T> data) {
        this.data = data != null ? data : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public T get(int position) {
        return data.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayout(), parent, false);
        initView(view);
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        drawView(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    protected abstract int getItemLayout();

    protected abstract void initView(View convertView);

    protected abstract void drawView(View convertView, int position);
}
