/*
 * Shows a list of questions as rows in a RecyclerView, where at most one row at a time is expanded
 * to show its description. The three inputs are read in parallel by adapter position: row n uses
 * questions[n], descriptions[n] and the n-th entry of images. Tapping a row changes the single
 * shared expandedPosition and then rebinds every row, which is how a previously open row
 * collapses.
 */
package com.welravex.blood.others;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welravex.blood.R;

public class QuestionsAdapter
        extends RecyclerView.Adapter<QuestionsAdapter.Question> {

    private static final String TAG = "QuestionsAdapter";

    private Context context;
    private String[] questions;
    private String[] descriptions;
    private TypedArray images;
    private LayoutInflater mLayoutInflater;

    /**
     * Position of the one expanded row, or -1 when every row is collapsed.
     */
    private int expandedPosition = -1;

    /**
     * descriptions and images need at least as many entries as questions, because getItemCount
     * counts only questions and binding indexes the other two by the same position.
     */
    QuestionsAdapter(Context context, String[] questions, String[] descriptions, TypedArray images) {
        this.context = context;
        this.questions = questions;
        this.descriptions = descriptions;
        this.images = images;
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public Question onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Question(mLayoutInflater.inflate(R.layout.item_question, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final Question holder, final int position) {
        // The typed array gives a resource id, its entry name is taken here, and setData turns
        // that name back into a drawable id.
        holder.setData(questions[position], descriptions[position],
                context.getResources().getResourceEntryName(this.images.getResourceId(position, 0)));

        // The click listener below uses this value captured at bind time, not a fresh read of
        // expandedPosition.
        final boolean isExpanded = position == expandedPosition;
        holder.description.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(isExpanded);
        holder.indicator.setRotation(isExpanded ? 180 : 0);

        // Example: with row 2 open, tapping row 4 sets expandedPosition to 4, and tapping row 2
        // sets it to -1; the full rebind hides the old row's description.
        holder.itemView.setOnClickListener((v) -> {
            expandedPosition = isExpanded ? -1 : position;
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return questions.length;
    }

    /**
     * onCreateViewHolder ignores the type, so both types inflate the same layout.
     */
    @Override
    public int getItemViewType(int position) {

        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    public class Question extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView name;
        private TextView description;
        private ImageView indicator;

        Question(View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.img);
            this.name = itemView.findViewById(R.id.name);
            this.description = itemView.findViewById(R.id.description);
            this.indicator = itemView.findViewById(R.id.indicator);
        }

        public void setData(String question, String description, String imgName) {
            this.name.setText(question);
            // getIdentifier searches this package's drawables by name and gives 0 when nothing
            // matches.
            this.icon.setImageResource(context.getResources().getIdentifier(imgName, "drawable", context.getPackageName()));
            this.description.setText(description);
        }
    }
}
