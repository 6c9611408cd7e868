/*
 * Builds a bottom sheet in code inside onCreate: a white vertical layout holding a ListView of the
 * given names and a cancel button, with the dialog window pinned to the bottom at full width. Both
 * a row tap and the cancel button dismiss the dialog. Only a row tap calls the listener, passing
 * on the ListView's own arguments, so position indexes the names list.
 */
package com.example.kyle.yixinu_jinxiao_v1;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

/**
 * A choice sheet at the bottom of the screen: one row a name and a 取消 button. A tapped row goes
 * to the listener with its position, and the sheet closes.
 */
public class SelectDialog extends Dialog {

    public interface OnDialogItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    private final Activity activity;
    private final OnDialogItemClickListener listener;
    private final List<String> names;

    /**
     * The theme goes straight to Dialog; the names list goes to the ArrayAdapter as it is and is
     * read when the rows are built.
     */
    public SelectDialog(Activity activity, int theme, OnDialogItemClickListener listener, List<String> names) {
        super(activity, theme);
        this.activity = activity;
        this.listener = listener;
        this.names = names;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(Color.WHITE);
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before the listener runs, so anything the listener opens
                // comes after this sheet has started to close.
                dismiss();
                // The listener is not checked for null, so the constructor must be given one.
                listener.onItemClick(parent, view, position, id);
            }
        });
        sheet.addView(list);
        Button cancel = new Button(activity);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        sheet.addView(cancel);
        setContentView(sheet, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Gravity and layout on the window make it a full-width sheet anchored to the bottom of
        // the screen instead of a centred dialog.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
