/*
 * Forwards each dialog button click, with the dialog and the which index, to the static
 * MainActivity.onDialogClick for the activity given at construction.
 */
package app.location;

import android.content.DialogInterface;

import com.selvaren.express.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public DialogClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity.onDialogClick(this.activity, dialogInterface, which);
    }
}
