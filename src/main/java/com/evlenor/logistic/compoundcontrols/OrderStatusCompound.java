/*
 * Lets the user step an order to its next state or cancel it through tap-to-reveal panels.
 * updateView sets the current and next state texts and colors and collapses every panel. Tapping
 * the current status reveals the next-state option, plus a cancel option for RECEIVED or CONFIRMED
 * orders. Each option opens confirm and reject panels, and confirming calls the OnNextListener or
 * OnCanceledListener. Both listeners must be set before a confirm tap, because the handlers call
 * them directly.
 */
package com.evlenor.logistic.compoundcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.evlenor.logistic.OrderState;
import com.evlenor.logistic.R;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public class OrderStatusCompound extends LinearLayout
{
	private FrameLayout orderStatusContainer;
	
	private FrameLayout nextStatusContainer;
	private TableLayout nextDetailsContainer;
	private FrameLayout confirmNextContainer;
	private FrameLayout rejectNextContainer;
	
	private FrameLayout canceledStatusContainer;
	private TableLayout cancelDetailsContainer;
	private FrameLayout confirmCancelContainer;
	private FrameLayout rejectCancelContainer;

	private TextView confirmNextLabel;
	
	private Spinner cancelReasonSpinner;
	
	/**
	 * Static, so all instances share one field. Each constructor replaces it with a new list,
	 * while an earlier instance's adapter keeps the list it was given.
	 */
	private static List<String> cancelReasons;

	/**
	 * Set by updateView. It decides whether the cancel option appears and which colors the
	 * containers get.
	 */
	private OrderState currentState;
	
	private TextView orderStatus;
	private TextView orderNextStatus;
	
	private OnCanceledListener mOnCanceledListener;
	private OnNextListener mOnNextListener;
	
	public static interface OnCanceledListener extends EventListener
	{
		public void onCanceled();
	}	
	
	public static interface OnNextListener extends EventListener
	{
		public void onNext();
	}
	
	/**
	 * For a view made in code: inflates and binds the same as the XML constructor.
	 */
	public OrderStatusCompound(Context context)
	{
		this(context, null);
	}
	
	public OrderStatusCompound(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.compound_order_status, this);

		// Order matters: the reasons must exist before initSpinner hands them to the adapter, and
		// the view references before bindClicks sets listeners on them.
		initReasons();
		initViewReferences();
		bindClicks();
		initSpinner();
	}
	
	private void initReasons()
	{
		cancelReasons = new ArrayList<String>();
		cancelReasons.add(getContext().getString(R.string.status_other_order));
		cancelReasons.add(getContext().getString(R.string.status_traffic));
		cancelReasons.add(getContext().getString(R.string.status_problem));
		cancelReasons.add(getContext().getString(R.string.status_other));
	}
	
	/**
	 * Resets to the collapsed state: every panel is hidden and the current status is tappable
	 * again, whatever was open before.
	 */
	public void updateView(OrderState status, OrderState nextStatus)
	{
		nextStatusContainer.setVisibility(View.GONE);
		canceledStatusContainer.setVisibility(View.GONE);
		cancelDetailsContainer.setVisibility(View.GONE);
		nextDetailsContainer.setVisibility(View.GONE);
		orderStatusContainer.setClickable(true);
		
		currentState = status;
		
		orderStatus.setText(getContext().getString(status.getValue()));
		orderNextStatus.setText(getContext().getString(nextStatus.getValue()));
		
		setStatusContainersColors();
		
		confirmNextLabel.setText(getContext().getString(R.string.status_change_question, 
				getContext().getString(nextStatus.getValue())));
		
	}
	
	private void setStatusContainersColors() 
	{
		// Both colors come from OrderState.getColorForState with the same extra arguments. The
		// next container uses OrderState.getNextState(currentState), not the nextStatus passed to
		// updateView.
		orderStatusContainer.setBackgroundColor(OrderState.getColorForState(currentState, 10, 10, false, null));

		OrderState nextState = OrderState.getNextState(currentState);
		nextStatusContainer.setBackgroundColor(OrderState.getColorForState(nextState, 10, 10, false, null));
		
	}

	private void initViewReferences()
	{
		orderStatusContainer = (FrameLayout) findViewById(R.id.currentStatusContainer);
		
		nextStatusContainer = (FrameLayout) findViewById(R.id.nextStatusContainer);
		nextDetailsContainer = (TableLayout) findViewById(R.id.nextDetailsContainer);
		confirmNextContainer = (FrameLayout) findViewById(R.id.confirmNextContainer);
		rejectNextContainer = (FrameLayout) findViewById(R.id.rejectNextContainer);
		
		canceledStatusContainer = (FrameLayout) findViewById(R.id.canceledStatusContainer);
		cancelDetailsContainer = (TableLayout) findViewById(R.id.cancelDetailsContainer);
		confirmCancelContainer = (FrameLayout) findViewById(R.id.confirmCancelContainer);
		rejectCancelContainer = (FrameLayout) findViewById(R.id.rejectCancelContainer);
		
		cancelReasonSpinner = (Spinner) findViewById(R.id.cancelReasonSpinner);
		
		orderStatus = (TextView) findViewById(R.id.orderStatus);
		orderNextStatus = (TextView) findViewById(R.id.orderNextStatus);
		confirmNextLabel = (TextView) findViewById(R.id.confirmNextLabel);
	}

	private void bindClicks()
	{
		// After opening the options, the current status stops taking taps until a confirm, a
		// reject or updateView makes it clickable again.
		orderStatusContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				nextStatusContainer.setVisibility(View.VISIBLE);
				if(currentState == OrderState.RECEIVED || currentState == OrderState.CONFIRMED)
				{
					canceledStatusContainer.setVisibility(View.VISIBLE);
				}

				orderStatusContainer.setClickable(false);
			}
		});
		
		// Opening the next-state confirmation hides the cancel option, so only one confirmation is
		// open at a time.
		nextStatusContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				nextDetailsContainer.setVisibility(View.VISIBLE);
				canceledStatusContainer.setVisibility(View.GONE);
			}
		});
		
		confirmNextContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				nextStatusContainer.setVisibility(View.GONE);
				nextDetailsContainer.setVisibility(View.GONE);
				// The panels are hidden before the listener runs, and the status is made clickable
				// again afterwards.
				mOnNextListener.onNext();
				orderStatusContainer.setClickable(true);
			}
		});
		
		rejectNextContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				nextStatusContainer.setVisibility(View.GONE);
				nextDetailsContainer.setVisibility(View.GONE);
				orderStatusContainer.setClickable(true);
			}
		});
		
		canceledStatusContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				nextStatusContainer.setVisibility(View.GONE);
				// The cancel option turns dark while its details are open; confirming or rejecting
				// restores the light color.
				canceledStatusContainer.setBackgroundColor(getResources().getColor(R.color.mainColorDark));
				cancelDetailsContainer.setVisibility(View.VISIBLE);
			}
		});
		
		confirmCancelContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				canceledStatusContainer.setVisibility(View.GONE);
				cancelDetailsContainer.setVisibility(View.GONE);
				canceledStatusContainer.setBackgroundColor(getResources().getColor(R.color.mainColorLight));
				
				mOnCanceledListener.onCanceled();
				orderStatusContainer.setClickable(true);
			}
		});
		
		rejectCancelContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				canceledStatusContainer.setVisibility(View.GONE);
				cancelDetailsContainer.setVisibility(View.GONE);
				canceledStatusContainer.setBackgroundColor(getResources().getColor(R.color.mainColorLight));
				
				orderStatusContainer.setClickable(true);
			}
		});
	}
	
	private void initSpinner()
	{
		// The spinner lists the reasons in the order initReasons adds them, using separate layouts
		// for the closed item and the dropdown rows.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item_cancel, 
				cancelReasons);
		
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_cancel);
		cancelReasonSpinner.setAdapter(adapter);
		
		cancelReasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id){}

			@Override
			public void onNothingSelected(AdapterView<?> parent){}
		});
	}
	
	/**
	 * Replaces any earlier listener; only one is held at a time.
	 */
	public void setOnCanceledListener(OnCanceledListener listener)
	{
		mOnCanceledListener = listener;
	}
	
	public void setOnNextListener(OnNextListener listener)
	{
		mOnNextListener = listener;
	}
}
