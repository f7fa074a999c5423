/*
 * Lists problem titles, one row per entry, and starts DrarobexProblemActivity when a row is
 * tapped. The extra it passes identifies the tapped row by its one-based number.
 */
package com.drarobex.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;
import com.drarobex.main.activity.DrarobexProblemActivity;
import com.drarobex.main.adapter.holder.ProblemHolder;

import java.util.ArrayList;

import unnamed.Strings;

public class ProblemListAdapter extends RecyclerView.Adapter<ProblemHolder> {

    public Context context;
    public ArrayList titles;
    public ArrayList details;

    public ProblemListAdapter(Context context, ArrayList titles, ArrayList details){
        this.context = context;
        this.titles = titles;
        this.details = details;
    }

    @NonNull
    @Override
    public ProblemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ProblemHolder(LayoutInflater.from(context).inflate(R.layout.problem_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ProblemHolder holder, int position) {

        holder.itemView.setOnClickListener(view -> openProblem(position, view));
        // titles must hold CharSequence values, and its size sets the row count.
        holder.titleText.setText((CharSequence) titles.get(position));
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    /**
     * Builds the extra's value from the one-based position placed between two decoded strings. For
     * example, a tap on the first row puts 1 between them.
     */
    private void openProblem(int position, View view){
        context.startActivity(new Intent(context, DrarobexProblemActivity.class).putExtra(Strings.decode("",""),Strings.decode("","") + (position + 1) + Strings.decode("","")));
    }

}
