/*
 * Shows saved reports, newest as ReportStore.list returns them, and sends the chosen one back to
 * MainActivity. onCreate sets up an empty list first, then reads the report list on a single
 * background thread and hands the result to the UI thread, where the adapter is filled and the
 * empty label is shown or hidden. Tapping a row starts MainActivity with the report's file name as
 * the "load_report" extra and closes this screen. onDestroy stops the background thread.
 */
package app.evmemex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HistoryActivity extends AppCompatActivity {

    RecyclerView listEl;
    TextView emptyEl;
    HistoryAdapter adapter;
    /**
     * This is a single-thread executor, so file access stays off the UI thread; it lives only as
     * long as this activity.
     */
    ExecutorService executor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        listEl = findViewById(R.id.historyListEl);
        emptyEl = findViewById(R.id.historyEmptyEl);
        listEl.setLayoutManager(new LinearLayoutManager(this));
        // It starts empty so the RecyclerView has an adapter at once, while the real items arrive
        // later from the background load.
        adapter = new HistoryAdapter(new ArrayList<ReportStore.ReportMeta>());
        listEl.setAdapter(adapter);
        executor = Executors.newSingleThreadExecutor();
        // Only the application context is passed to the background task, so the task never touches
        // the activity itself.
        final Context ac = getApplicationContext();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<ReportStore.ReportMeta> metas = ReportStore.list(ac);
                HistoryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(metas);
                        // The empty label is set only after loading finishes, so it never flashes
                        // while the list is still being read.
                        if (metas.isEmpty()) emptyEl.setVisibility(View.VISIBLE);
                        else emptyEl.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a load that is still running and drops queued work.
        if (executor != null) executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * An inner, non-static class, because a click needs the enclosing activity to start the next
     * screen and to finish itself.
     */
    class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.VH> {

        List<ReportStore.ReportMeta> items;

        HistoryAdapter(List<ReportStore.ReportMeta> items) {
            this.items = items;
        }

        void setItems(List<ReportStore.ReportMeta> next) {
            // Takes the given list without copying it; a null list becomes an empty one.
            items = next != null ? next : new ArrayList<ReportStore.ReportMeta>();
            notifyDataSetChanged();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH h, int position) {
            final ReportStore.ReportMeta m = items.get(position);
            String date;
            try {
                // The timestamp is read as epoch milliseconds and shown in the device time zone.
                // Locale.US keeps the digits Western regardless of the user's language.
                java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US);
                date = fmt.format(new java.util.Date(m.timestamp));
            } catch (Exception e) {
                // If formatting fails, the raw millisecond value is shown, so the row still gets a
                // label.
                date = String.valueOf(m.timestamp);
            }
            h.name.setText(date + " \u2014 Score " + m.score);
            h.meta.setText(m.verdict + " (" + m.count + " findings)");
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(HistoryActivity.this, MainActivity.class);
                    // Only the file name is passed, and MainActivity uses it to look up the
                    // report.
                    i.putExtra("load_report", m.fileName);
                    // CLEAR_TOP reuses an existing MainActivity in this task and removes the
                    // activities above it. finish then closes this screen as well.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class VH extends RecyclerView.ViewHolder {
            TextView name;
            TextView meta;
            VH(View v) {
                super(v);
                name = v.findViewById(R.id.historyNameEl);
                meta = v.findViewById(R.id.historyMetaEl);
            }
        }
    }
}
