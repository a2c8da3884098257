/*
 * An AlertDialog.Builder that acts as its own button listener and hands the first text field's
 * content to the subclass's onOkClicked. The dialog closes only when that returns true. One
 * constructor inflates a layout with shares and average-price fields; the other two use a single
 * plain EditText and leave input2 null.
 */
package com.dorlatra.stocktr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.dorlatra.stocktracker.R;

public abstract class PromptDialog extends AlertDialog.Builder implements
		DialogInterface.OnClickListener
{
	private final EditText input;
	private final EditText input2;

	public PromptDialog(Context context, String title, String msg)
	{
		super(context);

		setTitle(title);
		setMessage(msg);

		input2 = null;
		input = new EditText(context);
		setView(input);

		setPositiveButton("Okay", this);
		setNegativeButton("Cancel", this);
	}

	/**
	 * The layout must contain R.id.shares and R.id.avgprice; only this constructor fills input2.
	 */
	public PromptDialog(Context context, String title, int viewLayout)
	{
		super(context);

		setTitle(title);

		View v = LayoutInflater.from(context).inflate(viewLayout, null);
		setView(v);

		input = (EditText) v.findViewById(R.id.shares);
		input2 = (EditText) v.findViewById(R.id.avgprice);

		setPositiveButton("Okay", this);
		setNegativeButton("Cancel", this);
	}
	
	public PromptDialog(Context context, int titleId, int msgId)
	{
		super(context);
		
		setTitle(titleId);
		setMessage(msgId);
		
		input = new EditText(context);
		input2 = null;
		setView(input);

		setPositiveButton("Okay", this);
		setNegativeButton("Cancel", this);
	}

	public abstract boolean onOkClicked(String input);

	/**
	 * The framework closes the dialog after any button's listener, so Okay is taken over once
	 * shown: the dialog then closes only when onOkClicked returns true.
	 */
	@Override
	public AlertDialog show()
	{
		final AlertDialog dialog = super.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				PromptDialog.this.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
			}
		});
		return dialog;
	}

	public void onCancelClicked(DialogInterface dialog)
	{
		dialog.dismiss();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == AlertDialog.BUTTON_POSITIVE)
		{
			// Only the first field reaches onOkClicked; a subclass built with the layout
			// constructor reads the second field through getInput2.
			if (onOkClicked(input.getText().toString()))
			{
				dialog.dismiss();
			}
		}
		else
		{
			// Cancel goes through onCancelClicked, which subclasses may override; the default just
			// dismisses.
			onCancelClicked(dialog);
		}
	}

	public void setInput1(String txt)
	{
		input.setText(txt);
	}

	public void setInput2(String txt)
	{
		// input2 is null unless the layout constructor was used, so setInput2 and getInput2 need
		// that constructor.
		input2.setText(txt);
	}

	public String getInput1()
	{
		return input.getText().toString();
	}

	public String getInput2()
	{
		return input2.getText().toString();
	}
}
