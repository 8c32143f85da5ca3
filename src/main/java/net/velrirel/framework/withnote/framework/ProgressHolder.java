/*
 * Holds the loading row that FeedAdapter creates for null entries; only its progress bar is looked
 * up, and nothing is bound to the row.
 */
package net.velrirel.framework.withnote.framework;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import net.velrirel.story.recorder.R;

public class ProgressHolder extends RecyclerView.ViewHolder {
    public ProgressBar progressBar;

    public ProgressHolder(View view) {
        super(view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
    }
}
