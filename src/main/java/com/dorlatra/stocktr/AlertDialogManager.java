package com.dorlatra.stocktr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogManager {

    /**
     * Function to display simple Alert Dialog
     * @param context - application context
     * @param title - alert dialog title
     * @param message - alert message
     * @param status - pass null if you don't want an OK button
     * */
    public void showAlertDialog(Context context, String title, String message,
            Boolean status) {
        // Only whether status is null matters; its true/false value is never read.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // Setting OK Button
        if (status != null) {
        // The listener does nothing, so tapping OK just dismisses the dialog.
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
        }

        // Showing Alert Message
        alertDialog.show();
    }
}
