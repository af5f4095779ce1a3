/*
 * Shows the stored log entries in a list, lets the user delete one entry by swiping or clear them
 * all after a confirmation, and resets the log keys in the "PRESETS" prefs when the log ends up
 * empty. Entries come from the LiveData list of LogViewModel, which fills LogAdapter and enables
 * or disables the clear button. Deletions go back through the view model.
 */
package com.privetro.batterylevelnotifier;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogActivity extends AppCompatActivity implements View.OnClickListener {
    //Extra elements for handling log events
    public LogViewModel viewModel;
    public LogAdapter adapter;

    Button okButton, clearButton;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;

    /**
     * commit writes synchronously. This runs both on the main thread from the clear dialog and on
     * an executor thread after a swipe delete.
     */
    void resetLogPrefs() {
        //Set these always to zero
        prefsEditor.putLong("timestamp_plugged", 0);
        prefsEditor.putLong("timestamp_unplugged", 0);
        prefsEditor.putInt("batLevel_plugged", -1);
        prefsEditor.commit();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.bnLogOK:
                finish();
                break;
            case R.id.bnLogClear:
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setMessage("Are you sure you want to completely clear the log?");

                adb.setPositiveButton("CLEAR NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The observer receives the emptied list afterwards and disables the clear
                        // button.
                        viewModel.clearLogs();

                        //Set these always to zero
                        resetLogPrefs();
                    }
                });

                adb.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                adb.create().show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.log_layout);

        prefs = getSharedPreferences("PRESETS", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        //app/log view/recycler setup
        final RecyclerView recyclerView = findViewById(R.id.my_recycler_view);
        adapter = new LogAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        //once laid out, move to the last log entry
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (adapter.getItemCount() > 0) {
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                }
            }
        });

        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));

        okButton = findViewById(R.id.bnLogOK);
        okButton.setOnClickListener(this);

        clearButton = findViewById(R.id.bnLogClear);
        clearButton.setOnClickListener(this);

        // create is called on the factory directly, so each onCreate builds its own LogViewModel
        // instance.
        viewModel = new ViewModelProvider.AndroidViewModelFactory(getApplication()).create(LogViewModel.class);
        viewModel.getLogs().observe(this, new Observer<List<LogEntry>>() {
            @Override
            public void onChanged(List<LogEntry> entries) {
                // The clear button is enabled only while the list holds at least one entry.
                adapter.setItems(entries);

                //disable logClear button if no entries exist
                clearButton.setEnabled(adapter.getItemCount() > 0);
            }
        });

        // attach the item touch helper to recycler view to handle deletion of log items on swiping
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int swipeDir) {

                // Captured at swipe time; the dialog buttons later use this index to pick the
                // entry or restore the row.
                final int position = viewHolder.getAdapterPosition(); //get position which is swiped

                AlertDialog.Builder adb = new AlertDialog.Builder(LogActivity.this);
                adb.setMessage("Are you sure you want to delete this entry?");

                adb.setPositiveButton("DELETE ENTRY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogEntry deleteEntry = adapter.getItem(position);

                        viewModel.delete(deleteEntry);

                        //test for DB empty > if db is empty... > reset_prefs
                        final ExecutorService exec = Executors.newSingleThreadExecutor();
                        // The count is checked on a single-thread executor instead of the main
                        // thread; shutdown lets that thread end once this one task has run.
                        exec.execute(new Runnable() {
                            @Override
                            public void run() {
                                viewModel.getCount();

                                if (viewModel.getCount() == 0) {
                                    resetLogPrefs();
                                }
                            }
                        });
                        exec.shutdown();
                    }
                });

                adb.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling redraws the swiped row so that it slides back into place
                        // instead of staying swiped off.
                        adapter.notifyItemChanged(position);
                    }
                });

                adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        adapter.notifyItemChanged(position);
                    }
                });

                adb.create().show();
            }
        }).attachToRecyclerView(recyclerView);
    }
}
