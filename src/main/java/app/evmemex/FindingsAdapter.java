/*
 * Backs a RecyclerView of findings that can be filtered by severity, where tapping a row shows or
 * hides its meaning and action text. setFindings keeps a private copy of the full list, and
 * setFilter or setFindings rebuild the visible list from it. Which rows are expanded is stored by
 * finding id, separately from the lists, so it survives filtering and reloads.
 */
package app.evmemex;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows one finding per row: severity badge, title, detail, and an expandable
 * "what it means" and "what to do".
 */
public class FindingsAdapter extends RecyclerView.Adapter<FindingsAdapter.VH> {

    /**
     * This is a private copy taken in setFindings, so later changes to the caller's list are not
     * reflected until setFindings is called again.
     */
    private List<Finding> all = new ArrayList<Finding>();
    private List<Finding> shown = new ArrayList<Finding>();
    /**
     * Keyed by finding id, not by position, so findings that share an id expand and collapse
     * together.
     */
    private final Set<String> expanded = new HashSet<String>();
    /**
     * "ALL" shows everything. Any other value must match a severity exactly, and severities are
     * always uppercase, so "high" would show nothing.
     */
    private String filter = "ALL";

    public void setFindings(List<Finding> f) {
        all = f != null ? new ArrayList<Finding>(f) : new ArrayList<Finding>();
        applyFilter();
    }

    public void setFilter(String f) {
        filter = f != null ? f : "ALL";
        applyFilter();
    }

    void applyFilter() {
        shown = new ArrayList<Finding>();
        for (Finding x : all) {
            if (!filter.equals("ALL") && (x.severity == null || !x.severity.equals(filter))) continue;
            shown.add(x);
        }
        // The whole list is redrawn because the visible set can change in any way, not just at
        // single positions.
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_finding, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(final VH h, int position) {
        final Finding f = shown.get(position);
        h.title.setText(f.title);
        h.detail.setText(f.detail);
        h.badge.setText(f.severity);
        h.badge.setBackgroundColor(colorFor(f.severity));

        boolean ex = expanded.contains(f.id);
        if (ex) {
            h.extra.setVisibility(View.VISIBLE);
            h.extra.setText("What it means: " + f.meaning + "\n\nWhat to do: " + f.action);
        } else {
            h.extra.setVisibility(View.GONE);
        }
        // A new listener is attached on every bind. It captures this row's finding, so a recycled
        // view always toggles the finding it currently shows.
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded.contains(f.id)) expanded.remove(f.id);
                else expanded.add(f.id);
                // Redraws all rows so this row's extra text shows or hides; rows sharing the same
                // id update too.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    /**
     * Colours are opaque ARGB values. Any severity not listed, including OK and null, gets the
     * same green.
     */
    static int colorFor(String s) {
        if ("CRITICAL".equals(s)) return 0xFFFF5252;
        if ("HIGH".equals(s)) return 0xFFFF9800;
        if ("MEDIUM".equals(s)) return 0xFFFFD54F;
        if ("LOW".equals(s)) return 0xFF81D4FA;
        return 0xFF66BB6A;
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView badge;
        TextView title;
        TextView detail;
        TextView extra;
        VH(View v) {
            super(v);
            badge = v.findViewById(R.id.severityBadgeEl);
            title = v.findViewById(R.id.findingTitleEl);
            detail = v.findViewById(R.id.findingDetailEl);
            extra = v.findViewById(R.id.findingExtraEl);
        }
    }
}
