/*
 * Builds a form for reporting a delay: a reason spinner filled from the deliver_delay_reasons
 * array, a minutes picker from 0 to 59 starting at 10, a free-text reason, and confirm and cancel
 * buttons. The constructor must inflate the layout first, then look up the child views, then wire
 * the clicks and the spinner, since each step uses fields set by the one before. On confirm, the
 * spinner's text is the reason unless it matches the delay_other string, in which case the typed
 * text is used and must not be empty. Both listeners are optional; a click with no listener set
 * does nothing. delayType is only stored and returned here.
 */
package com.evlenor.logistic.compoundcontrols;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.evlenor.logistic.R;

import java.util.Arrays;
import java.util.EventListener;
import java.util.List;

public class DelayCompound extends TableLayout {

    private Spinner delayReasonSpinner;
    private NumberPicker numberPicker;
    private ArrayAdapter<String> adapter;
    private FrameLayout confirmButton, cancelButton;
    private EditText inputReason;
    private OnCanceledListener onCanceledListener;
    private OnPostDelayListener onPostDelayListener;
    private String delayType = "";
    private List<String> delayReasons;

    public DelayCompound(Context context) {
        // For a view made in code: builds the form the same as the XML constructor.
        this(context, null);
    }

    /**
     * The order below matters: findViewById in initViewReferences finds nothing before
     * compound_delay is inflated into this view.
     */
    public DelayCompound(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.compound_delay, this);
        // Arrays.asList gives a fixed-size list, so the reasons can only be changed by passing a
        // new list to initSpinner.
        delayReasons = Arrays.asList(getResources().getStringArray(R.array.deliver_delay_reasons));
        initViewReferences();
        bindClicks();
        initSpinner(delayReasons);
    }

    public String getDelayType() {
        return delayType;
    }

    public void setDelayType(String delayType) {
        this.delayType = delayType;
    }

    private void initViewReferences() {
        delayReasonSpinner = (Spinner) findViewById(R.id.delayReasonSpinner);
        numberPicker = (NumberPicker) findViewById(R.id.numberPicker);
        // Range 0–59 with 10 preselected; this value becomes the minutes sent on confirm.
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(59);
        numberPicker.setValue(10);
        confirmButton = (FrameLayout) findViewById(R.id.confirmButtonContainer);
        cancelButton = (FrameLayout) findViewById(R.id.cancelButtonContainer);
        inputReason = (EditText) findViewById(R.id.inputReason);
    }

    private void bindClicks() {
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPostDelayListener != null) {
                    String reason = delayReasonSpinner.getSelectedItem().toString();
                    // Compared with the localized delay_other text, so the match works in whatever
                    // language the array and string are translated to.
                    if (reason.equals(DelayCompound.this.getContext().getString(R.string.delay_other))) {
                        reason = inputReason.getText().toString();

                        // An empty typed reason turns the hint red and returns before the
                        // listener, so no delay is posted until text is entered.
                        if (reason.length() < 1) {
                            inputReason.setHintTextColor(Color.parseColor("#FF0000"));
                            return;
                        }
                    }

                    // With the picker at 15 and "Traffic" selected, the listener receives
                    // onPostDelay(15, "Traffic").
                    onPostDelayListener.onPostDelay(numberPicker.getValue(), reason);
                }
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCanceledListener != null) {
                    onCanceledListener.onCanceled();
                }
            }
        });
    }

    /**
     * Public so callers can replace the reasons; the closed spinner uses spinner_item_cancel and
     * the open list custom_spinner.
     */
    public void initSpinner(List<String> delayReasons) {
        adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item_cancel, delayReasons);
        adapter.setDropDownViewResource(R.layout.custom_spinner);
        delayReasonSpinner.setAdapter(adapter);
        // The selection is read only when confirm is clicked, so these callbacks do nothing.
        delayReasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * Holds a single listener; setting another replaces the previous one, and null turns cancel
     * clicks into no-ops.
     */
    public void setOnCanceledListener(DelayCompound.OnCanceledListener listener) {
        onCanceledListener = listener;
    }

    public void setOnPostDelayListener(DelayCompound.OnPostDelayListener listener) {
        onPostDelayListener = listener;
    }

    public interface OnCanceledListener extends EventListener {
        public void onCanceled();
    }

    /**
     * Receives the picked minutes and the resolved reason text.
     */
    public interface OnPostDelayListener extends EventListener {
        public void onPostDelay(int minutes, String reason);
    }
}
